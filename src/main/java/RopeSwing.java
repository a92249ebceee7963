/*
 * Animates a swinging object whose coordinates are kept in thousandths of a pixel and divided by
 * 1000 when drawn. initSegments must run before the first update, because update reads the angle;
 * the object then waits in state 0 until setSprites has given it a head sprite. State 1 moves it
 * by riseSpeed and wraps it once it is above y -150. handleKey event 1 drops it into a timed state
 * 7, and when that countdown runs out, state 14 plays a closing animation for 12 ticks before
 * state becomes -1. A chain of five links hangs from the head, and each link bends more than the
 * one before.
 */
import javax.microedition.lcdui.Graphics;

/**
 *
 * This class extends the Actor class.
 */
public final class RopeSwing extends Actor {
	int frameIndex;
    int baseFrame;
    int timer;
    int power;
    int riseSpeed;
    int fallSpeed;
    int frameOffset;
    int drawOffsetX;
    int drawOffsetY;
    int swingStep;
    int gravityPull;
    int midX;
    int midY;
    int savedX;
    int savedY;
    Sprite headSprite;
    Sprite bodySprite;
    /**
     * Its angle picks the head frame and sets how much the links bend.
     */
    Vector2D angleVector;
    /**
     * Five links drawn end to end from the head; updateSegments sets their dx and dy.
     */
    Vector2D[] segments; 


	/**
	 * gravityPull is later passed to setColor as the colour of the link lines.
	 */
	RopeSwing(int worldX, int worldY, int gravityPull) {
        this.worldX = worldX;
        this.worldY = worldY;
        this.gravityPull = gravityPull;
        // frameOffset starts at 100, well above the value of 6 below which paint draws a body
        // frame.
        this.frameOffset = 100;
        this.state = 0;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void initSegments(int dx, int swing, int speed) {
        this.swingStep = swing;
        this.angleVector = new Vector2D(270, dx, speed);
        this.segments = new Vector2D[5];
        for (int idx = 0; idx < 5; idx++) {
            // Each link gets a fifth of dx, and its third argument grows by 20 per link.
            this.segments[idx] = new Vector2D(270, dx / 5, (idx * 20));
        }
    }

    public final void setPower(int power) {
        this.power = power;
    }

    public final void setRiseSpeed(int riseSpeed) {
        // Multiplying then dividing by 320 gives back the same value whenever the product fits in
        // an int.
        this.riseSpeed = riseSpeed * 320 / 320;
    }

    public final void setFallSpeed(int fallSpeed) {
        this.fallSpeed = fallSpeed * 320 / 320;
    }

    final void setSprites(Sprite headSprite, Sprite bodySprite, int baseFrame) {
        this.baseFrame = baseFrame;
        this.headSprite = headSprite;
        this.bodySprite = bodySprite;
    }

    final void reset() {
        this.angleVector = null;
    }

	public final int handleKey(int event, int data1, int data2, int data3) {
        switch (event) {
            case 2:
                // A finished swing in state 14 ignores event 2. Otherwise the swing moves 7 pixels
                // up and goes back to state 1 with timer set to 40.
                if (state != 14) {
                    worldY -= 7000;
                    timer = 40;
                    state = 1;
                }
                break;
            case 1:
                worldY += 7000;
                // timer = power sets how long state 7 lasts. timer falls by one per tick and state
                // 14 starts once it drops below 0, so a power of 3 gives 4 ticks.
                timer = this.power;
                // The push applies only while the angle vector is at rest at 270. The sign of
                // data1 picks the direction, and each link turns by a larger angleOffset than the
                // one before.
                if (0 == angleVector.speed) {
                    if (270 == angleVector.angle) {
                        if (0 < data1) {
                            angleVector.rotate(this.swingStep);
                            for (int idx = 0; idx < 5; idx++)
                                segments[idx].rotate(Vector2D.angleOffset(idx * 10));

                        } else {
                            angleVector.rotate(-this.swingStep);
                            for (int idx = 0; idx < 5; idx++)
                                segments[idx].rotate(-Vector2D.angleOffset(idx * 10));

                        }
                    }
                }
                state = 7;
                break;
            case 16:
                worldY += 9000;
                break;
        }
        return 0;
    }

    public final void update() {
        switch (state) {

            case 0: 
                timer = 0;
                // Without a head sprite the swing stays in state 0.
                if (null == headSprite) {
                    return;
                }
                frameIndex = computeFrameForAngle(angleVector.angle);
                timer = 300;
                state = 1;
                return;

            case 1: 
                worldY += riseSpeed;
                // Above y -150 the swing wraps to 350 plus GameEngine.random(50) pixels, below the
                // screen's top.
                if (worldY < -150000) {
                    worldY = (350 + GameEngine.random(50)) * 1000;
                }
                angleVector.step();
                frameIndex = computeFrameForAngle(angleVector.angle);
                updateSegments();
                savedX = worldX;
                // savedX and savedY keep a point 20 pixels above the head, taken on the last
                // rising tick.
                savedY = worldY - 20000;
                return;

            case 7:
                worldY += this.fallSpeed;
                angleVector.step();
                timer--;
                // frameOffset is timer / 8: a power of 60 gives 7, so the body frame first appears
                // once timer is below 48.
                frameOffset = timer / 8;
                frameIndex = computeFrameForAngle(angleVector.angle);
                if (0 > timer) {
                    timer = 0;
                    state = 14;
                }
                updateSegments();
                break;

            case 14:
                timer++;
                headSprite.updateAnimation(0);
                // timer counts up from 0, and state turns -1 on the 12th tick.
                if (11 < timer) {
                    state = -1;
                }
                break;

            default:
                break;
        }
    }

	public final void paint(Graphics g, int camX, int camY) {
		switch (state) {
		case 7:
		case 6:
			headSprite.drawFrame(g, this.baseFrame + frameIndex,(worldX - camX) / 1000, (worldY - camY) / 1000, 0x14);
			// The body frame, numbered 22 to 27, is shown only while frameOffset is below 6 and
			// timer % 8 is below 5, so it blinks on 5 of every 8 ticks. Anchor 0x14 is
			// Graphics.TOP | Graphics.LEFT.
			if ((6 > frameOffset) && (5 > timer % 8)) {
				bodySprite.drawFrame(g, 22 + frameOffset, ((this.worldX - camX) / 1000) + this.drawOffsetX, (this.worldY - camY) / 1000 + this.drawOffsetY, 0x14);
			}
			g.setColor(this.gravityPull);
			this.drawSegments(g, camX, camY);
			break;
		case 1:
			headSprite.drawFrame(g, this.baseFrame + frameIndex, (this.worldX - camX) / 1000, (this.worldY - camY) / 1000, 0x14);
			g.setColor(this.gravityPull);
			this.drawSegments(g, camX, camY);
			break;
		case 14:
			headSprite.drawAnimation(g, 0, ((this.worldX - camX) / 1000) + this.drawOffsetX, (this.worldY - camY) / 1000 + this.drawOffsetY);
			break;
		}
	}

    private int computeFrameForAngle(int angle) {
        // Adds 180 and splits the angle into 60-degree bands: an angle of 270 gives 90, band 1;
        // 200 gives 20, band 0; 330 gives 150, band 2. The band also sets the body frame's draw
        // offset, and bands 2 and up share one offset.
        int refinedAngle = (angle + 180) % 360;
        int result = refinedAngle / 60;
        if (0 == result) {
            this.drawOffsetX = 6;
            this.drawOffsetY = -28;
        } else if (1 == result) {
            this.drawOffsetX = -5;
            this.drawOffsetY = -32;
        } else {
            this.drawOffsetX = -16;
            this.drawOffsetY = -28;
        }
        return result;
    }

    private void updateSegments() {
        int idx;
        for (idx = 0; idx < 5; idx++) {
            this.segments[idx].step();
        }
        // Link k (0 to 4) points at 270 - scaledAngle*(5+k)/10, so link 0 follows the angle vector
        // and later links bend further: an angle of 250 gives 250, 246, 242, 238 and 234. Every
        // link uses segments[0].length, times the table value, divided by 1000.
        int scaledAngle = (270 - angleVector.angle) * 2;
        segments[0].dx = (GameEngine.cosTable[(270 - ((scaledAngle * 5) / 10)) % 360] * segments[0].length) / 1000;
        segments[0].dy = (GameEngine.sinTable[(270 - ((scaledAngle * 5) / 10)) % 360] * segments[0].length) / 1000;
        segments[1].dx = (GameEngine.cosTable[(270 - ((scaledAngle * 6) / 10)) % 360] * segments[0].length) / 1000;
        segments[1].dy = (GameEngine.sinTable[(270 - ((scaledAngle * 6) / 10)) % 360] * segments[0].length) / 1000;
        segments[2].dx = (GameEngine.cosTable[(270 - ((scaledAngle * 7) / 10)) % 360] * segments[0].length) / 1000;
        segments[2].dy = (GameEngine.sinTable[(270 - ((scaledAngle * 7) / 10)) % 360] * segments[0].length) / 1000;
        segments[3].dx = (GameEngine.cosTable[(270 - ((scaledAngle * 8) / 10)) % 360] * segments[0].length) / 1000;
        segments[3].dy = (GameEngine.sinTable[(270 - ((scaledAngle * 8) / 10)) % 360] * segments[0].length) / 1000;
        segments[4].dx = (GameEngine.cosTable[(270 - ((scaledAngle * 9) / 10)) % 360] * segments[0].length) / 1000;
        segments[4].dy = (GameEngine.sinTable[(270 - ((scaledAngle * 9) / 10)) % 360] * segments[0].length) / 1000;
        // midX and midY mark the end of the fourth link, and screenX and screenY the tip of the
        // fifth, both in the same thousandth units as worldX rather than in pixels.
        this.midX = (this.worldX + segments[0].dx) + segments[1].dx + segments[2].dx + segments[3].dx;
        this.midY = (this.worldY + segments[0].dy) + segments[1].dy + segments[2].dy + segments[3].dy;
        this.screenX = this.midX + segments[4].dx;
        this.screenY = this.midY + segments[4].dy;
    }

    private void drawSegments(Graphics g, int camX, int camY) {
        // Lines start at the head, and each one continues from the previous end by the link's dx
        // and dy divided by 1000.
        int x0 = (this.worldX - camX) / 1000;
        int y0 = (this.worldY - camY) / 1000;
        for (int idx = 0; idx < 5; idx++) {
            int x1 = x0;
            int y1 = y0;
            x0 = x1 + (this.segments[idx].dx / 1000);
            y0 = y1 + (this.segments[idx].dy / 1000);
            g.drawLine(x1, y1, x0, y0);
        }
    }



}
