import javax.microedition.lcdui.Graphics;

/**
 * A score popup of ObjectLayer: frame `type` of the layer's shared sprite, rising from where a
 * bonus was scored. handleKey(100, type, x, y) starts it (state 1); after LIFE updates its state
 * is -1 and the layer unlinks it. A new popup is idle (state 0) until started.
 */
public final class PointerActor extends Actor {
    static final int LIFE = 20;

    Sprite sprite;
    int frame;
    int timer;

    PointerActor(Sprite sprite) {
        this.sprite = sprite;
        this.state = 0;
    }

    public final int handleKey(int event, int data1, int data2, int data3) {
        if (100 == event) {
            // Any other event is ignored, and the result is always 0. Event 100 on a running popup
            // restarts it at the new place.
            this.frame = data1;
            this.worldX = data2;
            this.worldY = data3;
            this.timer = 0;
            this.state = 1;
        }
        return 0;
    }

    public final void update() {
        if (1 != this.state) {
            return;
        }
        this.timer++;
        // Rises 2 pixels per update, 40 in all
        this.worldY -= 2;
        if (this.timer >= LIFE) {
            // Neither update nor paint acts once state is -1.
            this.state = -1;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (1 != this.state) {
            return;
        }
        this.screenX = this.worldX - camX;
        this.screenY = this.worldY - camY;
        this.sprite.drawFrame(g, this.frame, this.screenX, this.screenY);
    }
}
