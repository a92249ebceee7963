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



}
