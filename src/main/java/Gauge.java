import javax.microedition.lcdui.Graphics;

/**
 * The character riding Pendulum: a Projectile (the character's own sprites and effects) kept
 * standing on the point of the carrier's frame given by setAim, height pixels above it. The
 * carrier's position comes from setPosition, its sprite from setSprite.
 */
final class Gauge {
    Projectile projectile;
    Sprite sprite;
    int x;
    int y;
    int height;
    int aimX;
    int aimY;

    Gauge(Graphics g, int x, int y, int height) {
        this.projectile = new Projectile(g, SaveData.stage);
        this.projectile.loadSprites();
        this.start(x, y, height);
    }

    /**
     * Puts the rider back on a carrier at x, y, standing still with no trail.
     */
    final void start(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
        // Until setAim is called, the rider stands straight above the carrier's position.
        this.aimX = 0;
        this.aimY = 0;
        this.projectile.reset();
        this.projectile.setVisible(false);
        this.projectile.setLevel(16);
        this.projectile.setMode(8);
    }

    /**
     * Only stored here; Gauge itself never reads the sprite.
     */
    final void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void update() {
        // The rider stands height pixels above the aim point, and y grows downward. For example,
        // carrier at 100, 200 with aim 3, -10 and height 20 puts the projectile at 103, 170.
        this.projectile.updatePosition(this.x + this.aimX, this.y + this.aimY - this.height);
    }

    /**
     * The standing point within the carrier's frame, as offsets from its position. (Pendulum reads
     * them with SpriteSheet.getSequencePartX/Y, which give a part's y and x, and passes them
     * swapped back, so x comes first.)
     */
    final void setAim(int offsetX, int offsetY) {
        this.aimY = offsetY;
        this.aimX = offsetX;
    }

    final void paint(Graphics g, int viewX, int viewY) {
        this.projectile.paint(g, viewX, viewY);
    }
}
