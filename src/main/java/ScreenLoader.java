import javax.microedition.lcdui.Graphics;

/**
 * Shown by GameCanvas.setScreen(i, true): draws one loading frame, then builds screen i.
 */
final class ScreenLoader extends BaseScreen {
    /** True while a loader stands in for the next screen. */
    static boolean active;
    int target;

    ScreenLoader(boolean interactive, int target) {
        this.interactive = interactive;
        this.target = target;
        active = true;
    }

    void update() {
        // the first frame is drawn before the next screen is built
        if (animTick++ == 0)
            return;
        active = false;
        // False builds the target directly instead of showing another loader.
        GameCanvas.setScreen(target, false);
    }

    void render() {
        Graphics g = GameUtil.graphics;
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(0x666666);
        // This draws a 40 by 5 bar, centred, 40 pixels above the bottom edge.
        g.fillRect(GameUtil.centerX - 20, GameUtil.screenHeight - 40, 40, 5);
    }
}
