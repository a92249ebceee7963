import javax.microedition.lcdui.Graphics;

/**
 *
 * Base class of the game's moving objects.
 */
public class Actor {
	int layer;
    int worldX;
    int worldY;
    int screenX;
    int screenY;
    /**
     * Subclasses set state to -1 when finished.
     */
    int state;
    Actor prev;
    Actor next;
    /**
     * A resting position the actor moves about (FixedBlock, ChargeBar).
     */
    int baseX;
    int baseY;
    /**
     * Which sort of object the actor is, for actors of several sorts (SceneItem in GameScene).
     */
    int kind;

    public final int getState() {
        return this.state;
    }

    void reset() {
    }

    public void update() {
    }

    public void paint(Graphics g, int camX, int camY) {
    }

    public int handleKey(int event, int data1, int data2, int data3) {
        return 0;
    }

    public boolean hitTest(int hitX, int hitY) {
        return false;
    }

    /**
     * Lets go of what the actor holds. NodeList calls it on each actor it unlinks; actors that let
     * go in reset() do it there.
     */
    public void release() {
        reset();
    }



}
