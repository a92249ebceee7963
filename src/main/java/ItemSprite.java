/*
 * Draws an animated pickup that sits at a fixed place in the world and tests it for contact.
 * setAnimation must run before paint, because paint reads the sprite it stores. update holds each
 * frame for the sprite's stated duration and steps from frame 2 to frame 3 only. paint skips
 * drawing far ahead of the camera and sets state to -1 once the item falls behind.
 */
import javax.microedition.lcdui.Graphics;

/**
 *
 * This class extends the Actor class.
 */
public final class ItemSprite extends Actor {
	Sprite sprite;
    int frame;
    int frameDuration = 0;
    int timer = 0;

    /**
     * Both Y values sit 25 pixels above the given y.
     */
    public ItemSprite(int worldX, int y) {
        this.worldX = worldX;
        this.screenX = worldX;
        this.screenY = y - 25;
        this.worldY = y - 25;
    }

    public final void reset() {
    }

    public final void setAnimation(Sprite animation, int frame) {
        this.sprite = animation;
        this.frame = frame;
        frameDuration = sprite.durationOf(this.frame);
        timer = 0;
    }

    public final int handleKey(int event, int data1, int data2, int data3) {
        return 0;
    }

    public final void update() {
        timer++;
        if (timer >= frameDuration) {
            if (frame == 2) {
                frame++;
                frameDuration = sprite.durationOf(frame);
            }
            timer = 0;
        }
    }

	public final void paint(Graphics g, int camX, int camY) {
        // Nothing is drawn while the item lies more than 300 pixels right of the camera.
        if ((camX + 300) < this.worldX) {
        	return;
        }
        sprite.setFrameTimed(frame, timer);
        sprite.drawAnimation(g, frame, this.screenX - camX, this.screenY - camY);
        if (((camX - 100) > this.screenX)) {
        	this.state = -1;
        }
	}

	public final boolean hitTest(int hitX, int hitY) {
        // A 12 by 12 box around the hit point must overlap a 40 by 15 box around the item. A hit
        // at (100,200) on an item at (100,200) gives 94..106 by 197..209 against 80..120 by
        // 190..205, so it hits.
        int[] bounds = new int[] { hitX - 6, hitY - 3, hitX + 6, hitY + 9 };
        if ((bounds[0] < (this.screenX + 20)) && (bounds[2] > (this.screenX - 20))
                && (bounds[1] < (this.screenY + 5)) && (bounds[3] > (this.screenY - 10))) {
        	return true;
        }
        return false;
	}



}
