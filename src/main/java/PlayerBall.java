/*
 * Runs the player's jump arc and hands drawing and effects to a Projectile. The constructor must
 * create that Projectile and load its sprites before resetState uses it. State 0 keeps the ball on
 * the ground. launch puts it in state 1, where update computes its height from the ticks since
 * launch until it comes back down. Heights are negative upward offsets added to the ground line at
 * y 218.
 */
import javax.microedition.lcdui.Graphics;

/**
 *
 * This class extends the Actor class.
 */
public final class PlayerBall extends Actor {
	Projectile sprite;
    int jumpOffset;
    int groundOffset;
    int power;
    int velocity;
    int gravity;
    int elapsed;

    public PlayerBall(Graphics graphics) {
        sprite = new Projectile(graphics, SaveData.stage);
        sprite.loadSprites();
        resetState();
    }

    public final void reset() {
        sprite = null;
    }

    public final int handleKey(int event, int data1, int data2, int data3) {
        switch (event) {
        case 3:
            worldX = data1;
            worldY = data2;
            break;
        }
        return 0;
    }

    public final void update() {
        if (state == 1) { // launched / jumping
            elapsed++;
            // power moves 3 toward zero on each airborne tick while it is below -3, which weakens
            // the next launch; the current arc keeps its velocity.
            if (power < -3) {
                power += 3;
            }
            if (velocity < -20) {
                velocity = -20;
            }
            // The offset after t ticks is v*t + g*t*t/2. launch(-15) from the ground gives -14
            // after one tick and first turns positive at tick 11 (-165 + 181), which lands the
            // ball.
            jumpOffset = velocity * elapsed + (gravity * elapsed * elapsed) / 2;
            if (jumpOffset + groundOffset > 0) {
                groundOffset = 0;
                jumpOffset = 0;
                state = 0;
                sprite.setMode(8);
            }
        } else if (state == 0) { // on ground
            power = 0;
            jumpOffset = 0;
            groundOffset = 0;
        }
        screenY = 218 + jumpOffset + groundOffset;
    }

	public final void paint(Graphics g, int camX, int camY) {
        sprite.updatePosition(screenX + camX, screenY);
        sprite.paint(g, camX, camY);
	}

    public final void launch(int jumpPower) {
        // Folding the current height into groundOffset makes a mid-air launch start from where the
        // ball is, and adding to power lets repeated launches build on each other.
        groundOffset += jumpOffset;
        power += jumpPower;
        elapsed = 0;
        gravity = 3;
        velocity = power;
        state = 1;
        sprite.setMode(8);
    }

    public final void setSpriteOffset(int x, int y) {
        sprite.applyEffectValue(x, y);
    }

    public final void startHighlight() {
        sprite.setMode(256);
    }

    public final boolean isAnimationDone() {
        return sprite.isFinished();
    }

    public final void startCelebration() {
        sprite.applyEffectValue(256, 20);
    }

    public final void startWarning() {
        sprite.applyEffectValue(16, 20);
    }

    public final void resetState() {
        state = 0;
        worldX = 62;
        screenX = 62;
        worldY = 218;
        screenY = 218;
        sprite.reset();
        sprite.setVisible(true);
        sprite.setLevel(16);
        sprite.setMode(8);
    }



}
