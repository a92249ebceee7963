/*
 * Swings an actor left and right: update ramps velocity by one per call toward -5 or +5 according
 * to direction, moves worldX by it, picks one of five frames from the velocity and keeps the Gauge
 * at the same position. paint draws the sprite, then aims the Gauge from the frame's part offset
 * and draws it. The power methods pass effect flags on to the Gauge's projectile.
 */
import javax.microedition.lcdui.Graphics;

public final class Pendulum extends Actor {

	int frame;
	Sprite sprites;
	int direction;
	int velocity;
	Gauge body;

	public final void reset() {
		worldX = screenX = 120;
		worldY = screenY = 220;
		velocity = 0;
		frame = 2;
		// Starting direction is random; frame 2 matches velocity 0 in update's mapping.
		direction = (GameUtil.random(2) == 0) ? 0 : 1;
		body.start(worldX, worldY, 40);
	}

	public Pendulum(Graphics g) {
		worldX = screenX = 120;
		worldY = screenY = 220;
		velocity = 0;
		frame = 2;
		direction = (GameUtil.random(2) == 0) ? 0 : 1;
		body = new Gauge(g, worldX, worldY, 40);
	}

	public final void release() {
		body = null;
	}

	public final void setSprites(Sprite p) {
		sprites = p;
		body.setSprite(p);
	}

	public final int setPosition(int cmd, int p1, int p2, int p3) {
		switch (cmd) {
		case 3:
			screenX = worldX = p1;
			screenY = worldY = p2;
			break;
		default:
			return 0;
		}
		return 0;
	}

	public final void update() {

		if (0 == direction) {
			if (velocity > -5) {
				velocity--;
			}
		} else {
			if (1 == direction) {
				if (velocity < 5) {
					velocity++;
				}
			}
		}

		worldX += velocity;

		{
			// Shifts velocity from -5..5 to 0..10; for example velocity 0 gives 5, so frame 2, and
			// velocity -5 gives 0, so frame 0.
			int strain = velocity + 5;

			if (8 < strain) {
				frame = 4;
			} else if (6 < strain) {
				frame = 3;
			} else if (4 < strain) {
				frame = 2;
			} else if (2 < strain) {
				frame = 1;
			} else {
				frame = 0;
			}
		}

		sprites.updateAnimation(frame);

		body.setPosition(worldX, worldY);
		body.update();

		screenX = worldX;
		screenY = worldY;

	}

	public final void paint(Graphics g, int vx, int vy) {
		
		sprites.drawAnimation(g, frame, toAngle(screenX - vx, screenY), screenY);

		int dx = sprites.data.getSequencePartX(frame, 0, 0);
		int dy = sprites.data.getSequencePartY(frame, 0, 0);
		
		body.setAim(dy, dx);
		body.paint(g, vx, vy);
		
	}

	public final boolean handleKey(int key, int p2) {
		return false;
	}

	public final void toggleDirection() {
		
		// At rest the direction is set to 1 rather than flipped.
		if (0 == velocity) {
			direction = 1;
			return;
		}
		
		direction = (direction + 1) % 2; // 0 ~ 1
		
	}

	private static int toAngle(int x, int y) {
		return GameUtil.angleOf(x, y);
	}

	public final void increasePower() {
		// In Projectile.applyEffectValue, flag 256 starts the effect overlay and decreasePower's
		// 16 starts the text overlay, both with a timer of 20.
		body.projectile.applyEffectValue(256, 20);
	}

	public final void decreasePower() {
		body.projectile.applyEffectValue(16, 20);
	}

	public final void applyAction(int level, int action) {
		body.projectile.applyEffectValue(level, action);
	}

}
