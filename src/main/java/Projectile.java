/*
 * Animates a moving object with a trail, particles and four timed overlays: effect, flash, burst
 * and floating text. Each position update goes through pushPosition, which records the old
 * position into the trail every trailLength calls; playEffects then advances the active animation
 * and counts the overlay timers down. setMode picks how the body is drawn and its start frame from
 * level, and applyEffectValue starts overlays from bit flags. loadSprites must run before setMode,
 * playEffects or painting, which use mainSprite, auxSprite and fxSprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends GameUtil {

	int[] trailX;
	int[] trailY;
	Sprite auxSprite;
	Sprite mainSprite;
	/**
	 * Shared by every instance: built by the first init and cleared for all of them by release or
	 * clearCaches.
	 */
	static Sprite effectSprite;
	Graphics graphics;
	/**
	 * Also shared; loadSprites replaces it on each call, and setMode builds it for wall mode if it
	 * is missing.
	 */
	static Sprite fxSprite;

	/**
	 * Only 1 and 16 select frame sets in setMode and applyEffectValue; other values leave frame
	 * and flashFrame unchanged.
	 */
	int level;
	int posX;
	int posY;
	int mode;
	int angle;
	int frame;

	boolean visible;

	static final int MODE_SWING2 = 1;
	static final int MODE_SWING1 = 2;
	static final int MODE_SWING3 = 4;
	static final int MODE_SWING4 = 8;
	static final int MODE_ROLL1 = 16;
	static final int MODE_ROLL2 = 32;
	static final int MODE_ROLL3 = 64;
	static final int MODE_ROLL4 = 128;
	static final int MODE_WALL = 256;

	/**
	 * For each overlay a nonzero state means active; playEffects decrements the timer and clears
	 * the state once it drops below 0, so a timer of 5 keeps it for six calls.
	 */
	int effectState;
	int effectTimer;
	int effectFrame;

	int flashState;
	int flashTimer;
	int flashFrame;

	int burstState;
	int burstTimer;
	int burstFrame;

	int textState;
	int textTimer;
	int textId;

	int trailCounter;
	int trailSize;
	int trailLength;
	boolean particlesVisible;
	Particle[] particles;
	static final int PARTICLE_COUNT = 4;

	int burstX;
	int burstY;

	int type;

	/**
	 * Static, so an animation index already advanced this tick is not advanced again by another
	 * instance; only clearFlags resets them.
	 */
	static boolean[] playedFlags = new boolean[24];
	static boolean[] playedFlagsB = new boolean[8];

	public Projectile(Graphics g, int type, int trailSize) {

		final int modeSeq1[] = { MODE_SWING2, MODE_SWING1, MODE_SWING4, };
		final int modeSeq2[] = { MODE_SWING2, MODE_ROLL1, };

		graphics = g;

		init(type, trailSize);

	}

	public Projectile(Graphics g, int type) {

		final int modeSeq1[] = { MODE_SWING2, MODE_SWING1, MODE_SWING4, };
		final int modeSeq2[] = { MODE_SWING2, MODE_ROLL1, };

		graphics = g;

		init(type, 3);

	}

	private void init(int type, int trailSize) {

		this.type = type;

		level = 16;

		posX = -100;
		posY = -100;

		angle = 270;

		mode = MODE_SWING2;

		effectTimer = 0;
		trailCounter = 0;

		visible = true;
		particlesVisible = false;

		this.trailSize = trailSize;
		trailLength = 2;

		if (null == effectSprite) {
			effectSprite = new Sprite(GameUtil.loadSprite(23, true));
			effectSprite.play(9, 0, true);
		}

		particles = new Particle[PARTICLE_COUNT];

		for (int i = 0; i < PARTICLE_COUNT; i++) {
			particles[i] = null;
			particles[i] = new Particle(effectSprite);
		}

		trailX = new int[this.trailSize];
		trailY = new int[this.trailSize];

		// Must follow the array allocations, since reset writes the trail and deactivates each
		// particle.
		reset();

	}

	/**
	 * effectSprite and fxSprite are static, so releasing them affects every instance; a later init
	 * rebuilds effectSprite.
	 */
	public final void release() {
		trailX = null;
		trailY = null;
		if (null != effectSprite) {
			effectSprite.release();
			effectSprite = null;
		}
		
		if (null != auxSprite) {
			auxSprite.release();
			auxSprite = null;
		}
		
		if (null != mainSprite) {
			mainSprite.release();
			mainSprite = null;
		}
		
		if (fxSprite != null) {
			fxSprite.release();
			fxSprite = null;
		}
		
		particles = null;
	}

	public final void loadSprites() {

		final int defaultIndex = 1;

		byte[] seq = null;

		int file = defaultIndex;

		// Types 7 to 14 pick their own main file, and their auxiliary file is that file plus one;
		// other types use files 1 and 10.
		switch (type) {
		case 7:
			file = 24;
			break;
		case 8:
			file = 30;
			break;
		case 9:
			file = 19;
			break;
		case 10:
			file = 28;
			break;
		case 11:
			file = 21;
			break;
		case 12:
			file = 34;
			break;
		case 13:
			file = 32;
			break;
		case 14:
			file = 26;
			break;
		}

		mainSprite = new Sprite(GameUtil.loadSprite(file, false));
		mainSprite.play(24, 0, true);

		seq = null;

		// Types 0 to 6 and 15 also load a sequence resource and set palette 0 on the default file;
		// other types skip this step.
		switch (type) {
		case 0:
			seq = GameUtil.loadBytes(2, false);
			break;
		case 1:
			seq = GameUtil.loadBytes(3, false);
			break;
		case 2:
			seq = GameUtil.loadBytes(4, false);
			break;
		case 3:
			seq = GameUtil.loadBytes(5, false);
			break;
		case 4:
			seq = GameUtil.loadBytes(6, false);
			break;
		case 5:
			seq = GameUtil.loadBytes(7, false);
			break;
		case 6:
			seq = GameUtil.loadBytes(8, false);
			break;
		case 15:
			seq = GameUtil.loadBytes(9, false);
			break;
		}

		if (null != seq) {
			mainSprite.setSequence(seq);
			mainSprite.setPalette(0);
		}

		final int auxInitFile = 10;

		file = auxInitFile;

		switch (type) {
		case 7:
			file = 24 + 1;
			break;
		case 8:
			file = 30 + 1;
			break;
		case 9:
			file = 19 + 1;
			break;
		case 10:
			file = 28 + 1;
			break;
		case 11:
			file = 21 + 1;
			break;
		case 12:
			file = 34 + 1;
			break;
		case 13:
			file = 32 + 1;
			break;
		case 14:
			file = 26 + 1;
			break;
		}

		auxSprite = new Sprite(GameUtil.loadSprite(file, false));

		seq = null;

		switch (type) {
		case 0:
			seq = GameUtil.loadBytes(0 + 11, false);
			break;
		case 1:
			seq = GameUtil.loadBytes(1 + 11, false);
			break;
		case 2:
			seq = GameUtil.loadBytes(2 + 11, false);
			break;
		case 3:
			seq = GameUtil.loadBytes(3 + 11, false);
			break;
		case 4:
			seq = GameUtil.loadBytes(4 + 11, false);
			break;
		case 5:
			seq = GameUtil.loadBytes(5 + 11, false);
			break;
		case 6:
			seq = GameUtil.loadBytes(6 + 11, false);
			break;
		case 15:
			seq = GameUtil.loadBytes(7 + 11, false);
			break;
		}

		if (null != seq) {
			auxSprite.setSequence(seq);
			auxSprite.setPalette(0);
		}

		fxSprite = new Sprite(GameUtil.loadSprite(36, true));

	}

	/**
	 * Only wall mode waits, for fxSprite's sequence 0 to finish; every other mode reports finished
	 * at once.
	 */
	public final boolean isFinished() {

		if (mode == MODE_WALL) {
			return fxSprite.isDone(0);
		}

		return true;
	}

	public final void copyFrom(Projectile otherProjectile) {
		// Shares the other projectile's sprite objects by reference, so their animation state is
		// shared too.
		mainSprite = otherProjectile.mainSprite;
		auxSprite = otherProjectile.auxSprite;
		effectSprite = effectSprite;
	}

	public static void clearFlags() {
		for (int i = 0; i < 24; i++)
			playedFlags[i] = false;
		for (int i = 0; i < 7; i++)
			playedFlagsB[i] = false;
	}

	private void pushPosition(int newX, int newY) {

		// With trailLength 2, every second call shifts the trail and spawns a particle;
		// trailLength must not be 0, or the modulo throws ArithmeticException.
		trailCounter = (trailCounter + 1) % trailLength;

		if (0 == trailCounter) {

			spawnParticle();

			// Shifts from the end so each entry is copied before it is overwritten; the oldest
			// entry falls off.
			for (int i = trailSize - 1; i > 0; i--) {
				trailX[i] = trailX[i - 1];
				trailY[i] = trailY[i - 1];
			}

			trailX[0] = posX;
			trailY[0] = posY;

		}

		posX = newX;
		posY = newY;
	}

	public final void updateWithAngle(int newAngle, int newX, int newY) {

		// Clearing the static flags lets this call advance animations for a new tick; advance and
		// advanceWithAngle keep the flags, so calls within one tick advance a frame only once.
		clearFlags();

		angle = newAngle;

		pushPosition(newX, newY);

		playEffects();

	}

	public final void updatePosition(int newX, int newY) {

		clearFlags();

		pushPosition(newX, newY);

		playEffects();

	}

	public final void advance(int newX, int newY) {

		pushPosition(newX, newY);

		playEffects();

	}

	public final void advanceWithAngle(int newAngle, int newX, int newY) {

		angle = newAngle;

		pushPosition(newX, newY);

		playEffects();

	}

	public final void setAngle(int newAngle) {
		angle = newAngle;

		playEffects();
	}

	public final void playEffects() {

		// These four modes draw fixed aux frames chosen in paintSprites, so no body animation is
		// advanced for them.
		if (MODE_ROLL2 != mode && MODE_ROLL4 != mode && MODE_SWING3 != mode
				&& MODE_ROLL3 != mode) {
			if (MODE_WALL == mode) {

				// Wall mode plays aux sequence 2 to its end, then plays fxSprite.
				if (!auxSprite.isDone(2)) {
					auxSprite.updateAnimation(2);
				} else {
					if (!fxSprite.isDone(frame)) {
						fxSprite.updateAnimation(frame);
					}
				}

			} else {
				if (0 != effectState) {

					// Flags are indexed by animation index, so two instances on the same index
					// advance it only once per cleared tick.
					if (false == playedFlags[effectFrame]) {
						playedFlags[effectFrame] = true;
						mainSprite.updateAnimation(effectFrame);
					}

					effectTimer--;

					if (0 > effectTimer) {

						effectState = 0;

					}

				} else {
					if (false == playedFlags[frame]) {
						playedFlags[frame] = true;
						mainSprite.updateAnimation(frame);
					}
				}
			}
		}

		if (0 != textState) {
			textTimer--;

			if (0 > textTimer) {
				textState = 0;
			}
		}

		if (0 != flashState) {

			// Flash and burst share playedFlagsB, so when both use the same index only the first
			// advances it.
			if (false == playedFlagsB[flashFrame]) {
				playedFlagsB[flashFrame] = true;
				effectSprite.updateAnimation(flashFrame);
			}

			flashTimer--;

			if (0 > flashTimer) {

				flashState = 0;

			}

		}

		if (0 != burstState) {

			if (false == playedFlagsB[burstFrame]) {
				playedFlagsB[burstFrame] = true;
				effectSprite.updateAnimation(burstFrame);
			}

			burstTimer--;

			if (0 > burstTimer) {
				burstState = 0;
			}

		}

		updateParticles();

	}

	public final void paint(Graphics g, int viewX, int viewY) {

		paintSprites(g, viewX, viewY);
		paintText(g, viewX, viewY);

	}

	public final void paintSprites(Graphics g, int viewX, int viewY) {

		if (true == visible) {
			// Drawn from oldest to newest so the newest dot lies on top; entries 0 and 1 use
			// frames 3 and 4, and every older entry uses frame 5.
			for (int i = trailSize - 1; i >= 0; i--) {
				int shape = (2 < i) ? 2 : i;
				effectSprite.drawFrame(g, 3 + shape, trailX[i] - viewX,
						trailY[i] - viewY,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		if (true == particlesVisible) {
			paintParticles(g, viewX, viewY);
		}

		if (MODE_ROLL2 == mode || MODE_ROLL4 == mode) {
			int displayFrame = frame + angle;
			auxSprite.drawFrame(g, displayFrame, posX - viewX, posY - viewY,
					Graphics.TOP | Graphics.LEFT);
		} else if (MODE_SWING3 == mode || MODE_ROLL3 == mode) {
			// Maps the angle to one of 20 steps of 18 degrees; for angle 270, (270+171)%360 = 81
			// and 81/18 = 4, so frame + 4 is drawn.
			int displayFrame = frame + (angle + 180 - 9) % 360 / 18;
			auxSprite.drawFrame(g, displayFrame, posX - viewX, posY - viewY,
					Graphics.TOP | Graphics.LEFT);

		} else if (MODE_WALL == mode) {

			auxSprite.drawAnimation(g, 2, posX - viewX, posY - viewY);

			// The fx animation appears only once aux sequence 2 has finished, as in playEffects.
			if (auxSprite.isDone(2)) {
				fxSprite.drawAnimation(g, frame, posX - viewX, posY - viewY);
			}

		} else {
			if (0 != effectState) {
				mainSprite.drawAnimation(g, effectFrame, posX - viewX, posY
						- viewY);
			} else {
				mainSprite.drawAnimation(g, frame, posX - viewX, posY - viewY);

			}
		}

		if (0 != flashState) {
			effectSprite.drawAnimation(g, flashFrame, posX - viewX, posY - viewY);
		}

		if (0 != burstState) {
			// Burst stays at the position captured when it started, not at the current posX and
			// posY.
			effectSprite.drawAnimation(g, burstFrame, burstX - viewX, burstY
					- viewY);
		}

	}

	public final void paintText(Graphics g, int viewX, int viewY) {

		if (textState != 0) {
			String text = getText(textId);
			int len;

			// Follows the timer's parity, so the text rises 3 pixels on every other tick.
			int fadeLevel = textTimer % 2;

			int width = primaryFont.stringWidth(text) >> 1;
			int xOffset = 0;

			// Keeps the text inside a 240-pixel-wide area: a centre 10 pixels from the left with a
			// 60-pixel string would start at -20, so xOffset becomes 20 and the text starts at 0.
			if (((posX - viewX) - width + xOffset) < 0) {
				xOffset = (((posX - viewX) - width + xOffset)) * -1;
			} else if (((posX - viewX) - width + xOffset + primaryFont.stringWidth(text)) > 240) {
				xOffset = (((posX - viewX) - width + xOffset + primaryFont.stringWidth(text)) - 240) * -1;
			}

			// '^' splits the text into parts drawn with alternating vertical offsets
			while ((len = text.indexOf('^', 1)) > -1) {

				// The search starts at index 1 because each remainder begins with the '^' that
				// ended the previous part, and that '^' stays in the text passed to drawText.
				primaryFont.drawText(g, text.substring(0, len), (posX - viewX) - width
						+ xOffset, (posY - viewY) - 40 - fadeLevel * 3,
						Graphics.TOP | Graphics.LEFT);

				fadeLevel = (fadeLevel + 1) % 2;

				xOffset += primaryFont.stringWidth(text.substring(0, len));

				text = text.substring(len);
			}

			primaryFont.drawText(g, text, (posX - viewX) - width + xOffset,
					(posY - viewY) - 40 - fadeLevel * 3, Graphics.TOP
							| Graphics.LEFT);

		}

	}

	public final void setMode(int newMode) {

		// Bits are tested in a fixed order and the first set one wins, so a mask holding several
		// modes selects the earliest in this chain.
		if (0 != (MODE_SWING2 & newMode)) {
			mode = MODE_SWING2;

			// Frames are only chosen for levels 1 and 16; any other level keeps the previous
			// frame.
			if (1 == level) {
				frame = 6;
			}

			if (16 == level) {
				frame = 9;
			}

			mainSprite.play(frame, true);
			updateEffects();

		} else if (0 != (MODE_SWING1 & newMode)) {
			mode = MODE_SWING1;

			if (1 == level) {
				frame = 0;
			}

			if (16 == level) {
				frame = 3;
			}

			mainSprite.play(frame, true);

			updateEffects();
		} else if (0 != (MODE_ROLL2 & newMode)) {
			mode = MODE_ROLL2;

			if (1 == level) {
				frame = 18;
			}

			if (16 == level) {
				frame = 21;
			}

		} else if (0 != (MODE_SWING3 & newMode)) {
			mode = MODE_SWING3;

			if (1 == level) {
				frame = 0;
			}

			if (16 == level) {
				frame = 9;
			}

		} else if (0 != (MODE_ROLL3 & newMode)) {
			mode = MODE_ROLL3;

			if (1 == level) {
				frame = 24;
			}

			if (16 == level) {
				frame = 33;
			}

		} else if (0 != (MODE_SWING4 & newMode)) {

			mode = MODE_SWING4;

			if (1 == level) {
				frame = 18;
			}

			if (16 == level) {
				frame = 21;
			}

			mainSprite.play(frame, true);
			updateEffects();
		} else if (0 != (MODE_ROLL1 & newMode)) {
			mode = MODE_ROLL1;

			if (1 == level) {
				frame = 12;
			}

			if (16 == level) {
				frame = 15;
			}

			mainSprite.play(frame, false);

			updateEffects();
		} else if (0 != (MODE_ROLL4 & newMode)) {
			mode = MODE_ROLL4;

			if (1 == level) {
				frame = 75;
			}

			if (16 == level) {
				frame = 43;
			}

		} else if (0 != (MODE_WALL & newMode)) {

			mode = MODE_WALL;
			frame = 0;

			if (fxSprite == null) {
				fxSprite = new Sprite(GameUtil.loadSprite(36, true));
			}

			fxSprite.play(frame, false);

			auxSprite.play(2, false);

		}

	}

	public final void reset() {

		effectState = 0;
		flashState = 0;
		burstState = 0;
		textState = 0;

		for (int i = 0; i < trailSize; i++) {
			trailX[i] = -20;
			trailY[i] = -20;
		}

		resetParticles();

	}

	public final void setLevel(int newLevel) {

		if (level == newLevel) {
			return;
		}

		level = newLevel;

		// Replays the current mode to pick the new level's frame, then updateEffects recomputes
		// the effect and flash frames from it.
		setMode(mode);

		updateEffects();
	}

	public final int getLevel() {
		return level;
	}

	private void updateEffects() {

		// Feeds each overlay's state back in as a flag with its remaining timer; an inactive state
		// of 0 matches no bit. Reapplying the burst recaptures its position at the current posX
		// and posY.
		applyEffectValue(effectState, effectTimer);
		applyEffectValue(flashState, flashTimer);
		applyEffectValue(burstState, burstTimer);
		applyEffectValue(textState, textTimer);

	}

	public final void applyEffect(int level) {

		// Default duration is a timer of 5.
		applyEffectValue(level, 5);

	}

	/**
	 * The parameter named level is a flag mask, distinct from this.level; only the first matching
	 * bit starts its overlay, so one call starts at most one.
	 */
	public final void applyEffectValue(int level, int val) {

		if (0 != (MODE_ROLL3 & level)) {

			// Effect frames sit next to the current frame: frame + 2 here, frame + 1 for flag 256.
			effectState = MODE_ROLL3;
			effectTimer = val;
			effectFrame = frame + 2;

			return;

		}

		if (0 != (MODE_WALL & level)) {

			effectState = MODE_WALL;
			effectTimer = val;
			effectFrame = frame + 1;

			return;

		}

		if (0 != (MODE_ROLL4 & level)) {

			flashState = MODE_ROLL4;
			flashTimer = val;

			// Flash frame follows this.level: 1 for level 1, 2 for level 16, otherwise unchanged.
			if (1 == this.level) {
				flashFrame = 1;
			}

			if (16 == this.level) {
				flashFrame = 2;
			}

			return;

		}

		if (0 != (MODE_ROLL2 & level)) {

			flashState = MODE_ROLL2;
			flashTimer = val;
			flashFrame = 0;

			return;

		}

		if (0 != (512 & level)) {

			burstX = posX;
			burstY = posY;

			burstState = 512;
			burstTimer = val;
			burstFrame = 3;

			return;

		}

		// The remaining bits set the floating text; flag 16 shows text 210, for example, and 4096
		// is tested after 16384.
		if (0 != (2 & level)) {

			textState = 2;
			textTimer = val;
			textId = 211;

			return;

		}

		if (0 != (4 & level)) {

			textState = 4;
			textTimer = val;
			textId = 213;

			return;

		}

		if (0 != (8 & level)) {

			textState = 8;
			textTimer = val;
			textId = 212;

			return;

		}

		if (0 != (16 & level)) {

			textState = 16;
			textTimer = val;
			textId = 210;

			return;

		}

		if (0 != (1024 & level)) {

			textState = 1024;
			textTimer = val;
			textId = 214;

			return;

		}

		if (0 != (2048 & level)) {

			textState = 2048;
			textTimer = val;
			textId = 217;

			return;

		}

		if (0 != (8192 & level)) {

			textState = 8192;
			textTimer = val;
			textId = 216;

			return;

		}

		if (0 != (16384 & level)) {

			textState = 16384;
			textTimer = val;
			textId = 218;

			return;

		}

		if (0 != (4096 & level)) {

			textState = 4096;
			textTimer = val;
			textId = 215;

			return;

		}

		if (0 != (32768 & level)) {

			textState = 32768;
			textTimer = val;
			textId = 219;

			return;

		}

	}

	public final void setVisible(boolean val) {
		visible = val;
	}

	public final void setParticlesVisible(boolean val) {
		particlesVisible = val;
	}

	public final void setTrailLength(int val) {
		trailLength = val;
	}

	private void resetParticles() {
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			particles[i].active = 0;
		}
	}

	private void spawnParticle() {
		// PARTICLE_COUNT / 4 is 1, so only the first slot is spawned here, and only while it is
		// inactive.
		for (int i = 0; i < PARTICLE_COUNT / 4; i++) {
			if (0 == particles[i].active) {
				particles[i].spawn(level, posX, posY);
				break;
			}
		}
	}

	private void updateParticles() {
		for (int i = 0; i < PARTICLE_COUNT / 4; i++) {

			if (0 != particles[i].active) {

				// An active particle is held 13 pixels right of the projectile at level 1 and 13
				// pixels left at any other level.
				if (1 == level) {
					particles[i].x = posX + 13;
					particles[i].y = posY;
				} else {
					particles[i].x = posX - 13;
					particles[i].y = posY;
				}

				particles[i].update();
			}

		}
	}

	private void paintParticles(Graphics g, int viewX, int viewY) {
		for (int i = 0; i < PARTICLE_COUNT; i++) {
			if (0 != particles[i].active) {

				particles[i].paint(g, viewX, viewY);

			}
		}
	}

	static void clearCaches() {
		// Drops the shared references without releasing them; init, loadSprites and setMode build
		// new ones when needed.
		if (effectSprite != null && effectSprite.data != null)
			effectSprite = null;
		if (fxSprite != null && fxSprite.data != null)
			fxSprite = null;
	}

}
