import javax.microedition.lcdui.Graphics;

/**
 * A cloud of GameScene scene 9 (ModeScreen9's backdrop). The clouds stack down the sky below the
 * road picture: each new cloud takes the row at spawnStep and a random x, and moves spawnStep down
 * by its height plus a gap. A cloud is dropped once the view has scrolled past it.
 */
final class Cloud {
    /**
     * The world y the next cloud is placed at.
     */
    static int spawnStep;
    static Sprite sprite;
    static int frame;

    int x;
    int y;

    /**
     * Starts a new column of clouds at world y startY, drawn with the given frame of the sprite.
     */
    static void setup(int startY, Sprite cloudSprite, int cloudFrame) {
        // setup must run before the first Cloud is made, because the constructor reads sprite and
        // spawnStep.
        spawnStep = startY;
        sprite = cloudSprite;
        frame = cloudFrame;
    }

    Cloud() {
        // x runs from -40 to screenWidth - 40, so a cloud can hang off the left edge.
        this.x = GameUtil.randomRange(-40, GameUtil.screenWidth - 40);
        this.y = spawnStep;
        // With a frame 30 high, the next cloud lands 50 to 90 pixels lower.
        spawnStep += sprite.getFrameHeight(frame) + GameUtil.randomRange(20, 60);
    }

    /**
     * Draws the cloud with the camera offset; false once it is above the top of the screen.
     */
    final boolean draw(Graphics g, int camX, int camY) {
        if (this.y + camY + sprite.getFrameHeight(frame) < 0) {
            return false;
        }
        sprite.drawFrame(g, frame, this.x + camX, this.y + camY);
        return true;
    }
}
