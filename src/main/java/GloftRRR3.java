import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, makes it current, and pauses and ends with the host.
 */
public final class GloftRRR3 extends MIDlet {
    /** The game canvas. */
    static GameCanvas instance;
    /** The ad placement id handed to the ad dialog. */
    static String adId = "0";

    public GloftRRR3() {
    }

    protected void startApp() {
        // startApp can run again after a pause, so the canvas is built once and reused, keeping
        // the game state.
        if (instance == null) {
            instance = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Shutdown runs whether or not the end is unconditional.
        GameUtil.shutdown();
    }
}
