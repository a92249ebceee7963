import javax.microedition.lcdui.Graphics;

/**
 * A puff of dust left behind a Projectile. It shows the projectile's trail frames 3, 4 and 5 of
 * the shared effect sprite, two updates each, and then goes out. active counts the updates left
 * (0: free). Projectile moves it along with itself, 13 pixels behind, before each update.
 */
final class Particle {
    static final int LIFE = 6;

    Sprite sprite;
    int active;
    int x;
    int y;

    Particle(Sprite sprite) {
        this.sprite = sprite;
        this.active = 0;
    }

    /**
     * Starts the puff behind a projectile at px, py; level 1 faces the other way, as Projectile
     * places it.
     */
    final void spawn(int level, int px, int py) {
        // Level 1 puts the puff 13 pixels right of px; every other level puts it 13 pixels left.
        this.x = (1 == level) ? px + 13 : px - 13;
        this.y = py;
        this.active = LIFE;
    }

    final void update() {
        // Stops at 0, so a free particle stays free.
        if (0 < this.active) {
            this.active--;
        }
    }

    final void paint(Graphics g, int viewX, int viewY) {
        // Spawn leaves active at 6, which gives frame 3. Active 4 gives 3 + 2/2 = 4, and active 1
        // gives 3 + 5/2 = 5.
        this.sprite.drawFrame(g, 3 + (LIFE - this.active) / 2, this.x - viewX, this.y - viewY, Graphics.TOP | Graphics.LEFT);
    }
}
