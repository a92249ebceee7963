import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared static game state and helpers: the screen, the key, the frame's Graphics, the fonts,
 * resources by number, sound, random numbers and small drawing helpers. Engine and GameEngine are
 * other names for it.
 */
public class GameUtil {
    static Graphics graphics;
    static int screenWidth, screenHeight, centerX, centerY;
    /** Degrees 0..359, value * 1000. */
    static int[] sinTable = new int[360], cosTable = new int[360];
    /** The key just pressed, written by GameCanvas each frame. */
    static int keyCode;
    static boolean keyDown, keyUp;
    /** Whether a paint has handled the key pressed last, and the frames it has been held since. */
    static boolean keyHandled;
    static int heldFrames;
    /** The soft key's action for this key: 2 select (left soft key), 1 back (right soft key). */
    static int pointerAction;
    /** Soft-key labels; 4 is none. */
    static int leftSoftKey = 4, rightSoftKey = 4;
    static boolean softKeysShown = true;

    /** The title font and the body-text font. */
    static TextRenderer primaryFont, textRenderer;
    /** Sprites of digits and icons drawn frame by frame. */
    static Sprite iconFont, numberFont;
    static Sprite cursorSprite, glowSprite;
    static Sprite arrowSprites, characterSprite, digitSprites, fxSprite, iconSprite, iconSprites,
            stageSprite, titleSprites, uiSprite;

    /** Read position of readInt, readByte and readCount. */
    static int dataOffset;
    static boolean shaking, shakeLeft, showFps;
    static int shakeTick, shakeDuration;
    static boolean firstPlay, resumeFlag, pauseBlocked, soundMuted, musicEnabled;
    static boolean invulnerable;
    static int inputDelay, horizon, originX;

    static boolean soundOn = true, vibrationOn = true;
    static Player music;
    static int musicId = -1;
    static Random rng = new Random();

    static void initScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = width >> 1;
        centerY = height >> 1;
        horizon = height;
        for (int a = 0; a < 360; a++) {
            // Adding 0.5 before floor rounds to nearest: sin 30 stores 500 and sin 45 stores 707.
            sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 1000 + 0.5);
            cosTable[a] = (int) Math.floor(Math.cos(Math.toRadians(a)) * 1000 + 0.5);
        }
    }

    // ---- keys and soft keys ----

    static void onKeyPressed() {
        int key = GameCanvas.pendingKey;
        keyHandled = false;
        heldFrames = 0;
        // a release that came before this press has no press left to end
        keyUp = false;
        pointerAction = 0;
        // A soft key acts only while it shows a label. With label 4, none, it gives action 0.
        if (key == -6 && leftSoftKey != 4)
            pointerAction = 2;
        else if (key == -7 && rightSoftKey != 4)
            pointerAction = 1;
    }

    static int getKeyState() {
        return pointerAction;
    }

    static void resetInput() {
        keyCode = 0;
        pointerAction = 0;
    }

    /**
     * The first label is the right soft key's (back: 2, exit: 8, pause: 1), the second the left
     * soft key's (select: 3); the screens' keys read them so (TitleScreen state 27, name entry).
     */
    static void setSoftKeys(int right, int left) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    /** Draws the soft-key labels over the frame: frames of the soft-key sprite. */
    static void drawSoftKeys() {
        // Nothing is drawn until the soft-key sprite and the frame's Graphics exist. Anchor 36 is
        // BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in the lower corners, 2 pixels in.
        if (glowSprite == null || graphics == null || !softKeysShown)
            return;
        if (leftSoftKey != 4)
            glowSprite.drawFrame(graphics, leftSoftKey, 2, screenHeight - 2, 36);
        if (rightSoftKey != 4)
            glowSprite.drawFrame(graphics, rightSoftKey, screenWidth - 2, screenHeight - 2, 40);
    }

    // ---- numbers ----

    static int random(int n) {
        // The mask clears the sign bit so the remainder falls in 0..n-1. An n of 0 or less gives
        // 0.
        return n <= 0 ? 0 : (rng.nextInt() & 0x7fffffff) % n;
    }

    /** From a to b, both included. */
    static int randomRange(int a, int b) {
        // randomRange(20, 60) gives 41 values. A b below a always gives a.
        return a + random(b - a + 1);
    }

    static boolean chance(int percent) {
        return random(100) < percent;
    }

    static int nextIndex(int i, int count) {
        return (i + 1) % count;
    }

    static int prevIndex(int i, int count) {
        // Adding count before the remainder wraps 0 to count - 1, since Java's % keeps the sign. i
        // must lie in 0..count-1.
        return (i + count - 1) % count;
    }

    /** Frame t of a loop of n frames. */
    static int cycle(int n, int t) {
        return t % n;
    }

    /** Rises from 0 to n and falls back, one step a frame. */
    static int wave(int n, int t) {
        int i = t % (2 * n);
        // With n of 3 the values run 0 1 2 3 2 1 0 1 and on. t must not be negative.
        return i <= n ? i : 2 * n - i;
    }

    /**
     * One up while below limit - 1: the score list's only call, incrementTo(offset, 6), scrolls
     * five shown rows over ten entries, offsets 0..5.
     */
    static int incrementTo(int value, int limit) {
        return value + 1 < limit ? value + 1 : value;
    }

    static int decrementTo(int value, int min) {
        return value > min ? value - 1 : min;
    }

    /** Step t of n from a to b, in a straight line. */
    static int lerp(int t, int n, int a, int b) {
        if (t >= n)
            return b;
        // Step 1 of 4 from 0 to 100 gives 25. A t at or past n returns b.
        return a + (b - a) * t / n;
    }

    /** Step t of n from a to b, slowing down towards b. */
    static int easeOut(int t, int n, int a, int b) {
        if (t >= n)
            return b;
        int r = n - t;
        // With r steps left, the distance to b shrinks as r squared. 0 to 100 over 4 steps gives
        // 44, 75, 94, then 100.
        return b - (b - a) * r * r / (n * n);
    }

    static int normalizeAngle(int angle) {
        angle %= 360;
        // Java's % keeps the sign, so -90 stays -90 and is turned into 270 here.
        return angle < 0 ? angle + 360 : angle;
    }

    static int rotateX(int x, int angle, int radius) {
        return x + cosTable[normalizeAngle(angle)] * radius / 1000;
    }

    static int rotateY(int y, int angle, int radius) {
        return y + sinTable[normalizeAngle(angle)] * radius / 1000;
    }

    static int ringX(int[] table, int angle, int radius) {
        return table[normalizeAngle(angle)] * radius / 1000;
    }

    static int ringY(int[] table, int angle, int radius) {
        return table[normalizeAngle(angle)] * radius / 1000;
    }

    /** The angle of the vector (x, y) in degrees, 0..359, from the trig tables. */
    static int angleOf(int x, int y) {
        if (x == 0 && y == 0)
            return 0;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a++) {
            // The dot product with a table angle's unit vector peaks at the nearest tabled angle.
            // Longs keep x * 1000 from overflowing. On a tie the lower angle stays.
            long dot = (long) x * cosTable[a] + (long) y * sinTable[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** Whether two points lie closer than distance. */
    static boolean overlaps(int x1, int y1, int x2, int y2, int distance) {
        int dx = x1 - x2, dy = y1 - y2;
        // Comparing squares avoids a root. dx, dy and distance within 32767 keep the sums inside
        // an int.
        return dx * dx + dy * dy < distance * distance;
    }

    static void shuffle(String[] items, int times) {
        for (int t = 0; t < times; t++)
            for (int i = items.length - 1; i > 0; i--) {
                // Each pass is a Fisher-Yates shuffle over the whole array. A times of 0 leaves
                // the order as it is.
                int j = random(i + 1);
                String s = items[i];
                items[i] = items[j];
                items[j] = s;
            }
    }

    // ---- bytes ----

    /** Four bytes, most significant first. */
    static int writeInt(int value, byte[] data, int offset) {
        // Needs four free bytes from offset. Returns the offset after them, ready for the next
        // write.
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
        return offset + 4;
    }

    /**
     * Reads most significant byte first, as writeInt writes. The byte-array readInt below reads
     * the other order, so the two do not mix. A stream that ends early throws rather than giving a
     * short value.
     */
    static int readInt(ByteArrayInputStream in) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0)
                throw new IllegalStateException("short record");
            value = value << 8 | b;
        }
        return value;
    }

    /** Four bytes at dataOffset, least significant first. */
    static int readInt(byte[] data) {
        int value = (data[dataOffset] & 255) | (data[dataOffset + 1] & 255) << 8
                | (data[dataOffset + 2] & 255) << 16 | data[dataOffset + 3] << 24;
        dataOffset += 4;
        return value;
    }

    static int readCount(byte[] data) {
        int value = (data[dataOffset] & 255) | (data[dataOffset + 1] & 255) << 8;
        dataOffset += 2;
        return value;
    }

    static int readByte(byte[] data) {
        return data[dataOffset++] & 255;
    }

    /** Up to four bytes of a name packed into one int, first byte highest. */
    static int packBytes(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = value << 8 | (i < bytes.length ? bytes[i] & 255 : 0);
        return value;
    }

    /** The bytes packed by packBytes, without the zero padding. */
    static byte[] bytesFromInt(int value) {
        int n = 0;
        // Stops at the first zero byte, so a name with a zero byte inside comes back cut short
        // there.
        while (n < 4 && (value >>> (24 - 8 * n) & 255) != 0)
            n++;
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++)
            bytes[i] = (byte) (value >>> (24 - 8 * i));
        return bytes;
    }

    static byte[] decodeName(int[] packed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packed.length; i++) {
            byte[] b = bytesFromInt(packed[i]);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static String decodeName(String name) {
        return name;
    }

    static String formatName(String name) {
        return name.trim();
    }

    // ---- text ----

    static String getText(int id) {
        return TextRenderer.getText(id);
    }

    static String localize(int id) {
        return getText(id);
    }

    static String localize(String s) {
        return s;
    }

    static String formatNumber(String s) {
        return s;
    }

    static int getTextId(int id) {
        return id;
    }

    static int labelWidth(int id) {
        return textRenderer.stringWidth(getText(id));
    }

    // ---- resources by number: resource id n is the file /d/n ----

    static byte[] loadBytes(int id, boolean keep) {
        try {
            InputStream in = GameUtil.class.getResourceAsStream("/d/" + id);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure gives null, as a missing file does, so callers test for null.
            return null;
        }
    }

    static SpriteSheet loadSprite(int id, boolean keep) {
        byte[] data = loadBytes(id, keep);
        return data == null ? null : new SpriteSheet(data, 0);
    }

    /** A sprite whose palette pages in pageMask are cached as images. */
    static SpriteSheet loadSpriteSheet(int id, int pageMask, boolean keep) {
        SpriteSheet sheet = loadSprite(id, keep);
        if (sheet != null)
            sheet.cachePages(pageMask);
        return sheet;
    }

    static Image loadImage(String name) {
        try {
            // Names are resolved from the root of the jar, so a leading slash is added when
            // missing.
            return Image.createImage(name.startsWith("/") ? name : "/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- sound: id n plays the resource /d/n; a music keeps playing until another starts ----

    static void playSound(int id, boolean loop) {
        if (!soundOn)
            return;
        try {
            InputStream in = GameUtil.class.getResourceAsStream("/d/" + id);
            if (in == null)
                return;
            Player player = Manager.createPlayer(in, "audio/midi");
            if (player == null)
                return;
            if (loop) {
                // Only looping sounds become the music, and the old music is closed first. Other
                // sounds are started and not kept.
                stopSound();
                music = player;
                musicId = id;
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // no sound device: the game goes on silently
        }
    }

    /** Starts the last music again. */
    static void playSound() {
        if (musicId >= 0)
            playSound(musicId, true);
    }

    static void stopSound() {
        if (music != null) {
            try {
                music.close();
            } catch (Exception e) {
            }
            music = null;
        }
    }

    /** The minigame's music: sounds 682 to 693 belong to games 0 to 11. */
    static void playMusic(int game) {
        playSound(682 + game, true);
    }

    static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on)
            stopSound();
    }

    static boolean isSoundEnabled() {
        return soundOn;
    }

    static void setVibrationEnabled(boolean on) {
        vibrationOn = on;
    }

    static boolean isVibrationEnabled() {
        return vibrationOn;
    }

    static void setPlaying(boolean playing) {
        if (!playing)
            stopSound();
        else
            playSound();
    }

    static void setLooping(boolean looping) {
        // Forgetting the id keeps playSound() and restoreScreen from starting that music again.
        if (!looping)
            musicId = -1;
    }

    static void onGamePaused() {
        setSoftKeys(2, 3);
    }

    static void shutdown() {
        stopSound();
        SaveData.save(false);
    }

    // ---- drawing ----

    /** A framed panel; style 0 is plain, 2 is the popup's. */
    static void drawPanel(int x, int y, int w, int h, int style) {
        graphics.setColor(style == 2 ? 0x1c2f6e : 0x10183a);
        graphics.fillRoundRect(x, y, w, h, 12, 12);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(x, y, w - 1, h - 1, 12, 12);
    }

    /** The screen background behind menus and popups. */
    static void drawBackground(int x, int y, int w, int h, boolean unused, boolean fill) {
        // The clip stays set to this rectangle afterwards, so drawing outside it needs a new
        // setClip.
        graphics.setClip(x, y, w, h);
        graphics.setColor(0x081030);
        graphics.fillRect(x, y, w, h);
    }

    /** A row of argb colour, blended over what is drawn. */
    static void drawBar(Graphics g, int argb, int x, int y, int w, int h) {
        // Parts off screen are cut away: y -5 with h 20 becomes y 0 with h 15.
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        w = Math.min(w, screenWidth - x);
        h = Math.min(h, screenHeight - y);
        if (w <= 0 || h <= 0)
            return;
        // A buffer of w * h pixels is made on every call. drawRGB with processAlpha true blends
        // the alpha of argb over the frame.
        int[] row = new int[w * h];
        for (int i = 0; i < row.length; i++)
            row[i] = argb;
        g.drawRGB(row, 0, w, x, y, w, h, true);
    }

    /** The two choices of a yes/no question, side by side in width w; selection 0 is yes. */
    static void drawYesNo(int x, int y, int w, int selection) {
        // Each choice gets half of w, less 2 pixels on each side. A w of 50 gives boxes 21 wide at
        // x + 2 and x + 27.
        int half = w >> 1;
        for (int i = 0; i < 2; i++) {
            graphics.setColor(i == selection ? 0xffcc00 : 0x405080);
            graphics.fillRect(x + i * half + 2, y, half - 4, 16);
            graphics.setColor(0xffffff);
            graphics.drawRect(x + i * half + 2, y, half - 5, 15);
        }
    }

    /** Digits of value from frame firstFrame on (frame firstFrame + d is digit d); returns the width. */
    static int drawNumber(Sprite sprite, int value, int firstFrame, int x, int y, int anchor) {
        String s = "" + value;
        int w = 0;
        // The width is summed first, so anchor 8 (RIGHT) or 1 (HCENTER) can shift x before any
        // digit is drawn.
        for (int i = 0; i < s.length(); i++)
            w += sprite.getFrameWidth(firstFrame + s.charAt(i) - '0');
        if ((anchor & 8) != 0)
            x -= w;
        else if ((anchor & 1) != 0)
            x -= w >> 1;
        for (int i = 0; i < s.length(); i++) {
            int frame = firstFrame + s.charAt(i) - '0';
            sprite.drawFrame(graphics, frame, x, y, 20);
            x += sprite.getFrameWidth(frame);
        }
        return w;
    }

    /** A blinking arrow telling that a key goes on. */
    static void drawNextArrow(int x, int y) {
        // Hidden while bit 2 of frameCount is set, so the arrow shows for 4 frames and hides for
        // 4.
        if ((GameCanvas.frameCount & 4) != 0)
            return;
        graphics.setColor(0xffffff);
        graphics.fillTriangle(x, y, x + 10, y, x + 5, y + 6);
    }

    static void drawHint(int x, int y) {
        // Moving left by 5 centres the 10-wide arrow on x.
        drawNextArrow(x - 5, y);
    }

    /** The selection cursor left of a row. */
    static void drawCursor(int x, int y) {
        graphics.setColor(0xffcc00);
        graphics.fillTriangle(x - 8, y - 5, x - 8, y + 5, x - 2, y);
    }

    /** The cursor on both sides of a text. */
    static void drawCursor(int x, int y, int textId, TextRenderer font, boolean centered) {
        drawHighlight(x, y, font.stringWidth(getText(textId)), font, centered);
    }

    static void drawHighlight(int x, int y, int w, TextRenderer font, boolean centered) {
        int left = centered ? x - (w >> 1) : x;
        drawCursor(left - 2, y + 6);
        graphics.setColor(0xffcc00);
        // The right marker mirrors the left cursor, from 4 to 10 pixels past the end of the text.
        graphics.fillTriangle(left + w + 10, y + 1, left + w + 10, y + 11, left + w + 4, y + 6);
    }

    static void drawTextHighlight(int x, int y, String text, TextRenderer font, boolean centered) {
        drawHighlight(x, y, font.stringWidth(text), font, centered);
    }

    static void drawUnderline(int x, int y, int w, TextRenderer font, boolean thick) {
        graphics.setColor(0xffffff);
        graphics.drawLine(x, y, x + w, y);
    }

    static void drawLabel(int x, int y, String text, TextRenderer font, boolean selected) {
        font.drawText(graphics, text, x, y, 20);
        if (selected)
            drawHighlight(x, y, font.stringWidth(text), font, false);
    }

    /** The white flash of a crash. */
    static void flash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // ---- shared loading and the board ----

    /** The fonts and the HUD sprite every screen draws with. */
    static void loadResources() {
        TextRenderer.prepare();
        if (primaryFont == null)
            primaryFont = new TextRenderer(85, 92);
        if (textRenderer == null)
            textRenderer = new TextRenderer(84, 92);
        // The coin icon (frame 33) and the unlock effect (sequences 28 and 30) the board draws;
        // their numbers are free ones of the placeholder range.
        if (iconSprite == null)
            iconSprite = new Sprite(loadSprite(72, true));
        if (fxSprite == null)
            fxSprite = new Sprite(loadSprite(73, true));
    }

    static void showBanner(boolean b) {
        loadResources();
    }

    /** The HUD's icon and digit sprite, loaded before a minigame. */
    static void preload(int id) {
        if (iconFont == null)
            iconFont = numberFont = new Sprite(loadSprite(id, true));
    }

    static void releaseResources() {
        cursorSprite = null;
        System.gc();
    }

    static boolean isUnlocked(int slot) {
        return SaveData.getValue(slot) != 0;
    }

    /** The tutorial option of save slot 0: 0 first time, 1 always, 2 never. */
    static void cycleOption(int key) {
        int value = SaveData.getValue(0);
        // 52 is KEY_NUM4. It and -3 step back and any other key steps forward, wrapping over 0..2.
        // The choice is saved at once.
        if (key == -3 || key == 52)
            value = prevIndex(value, 3);
        else
            value = nextIndex(value, 3);
        SaveData.setValue(0, value);
        SaveData.save(false);
    }

    static boolean canAfford(int price, int coins) {
        return coins >= price;
    }

    static void showSoftKeys(boolean shown) {
        softKeysShown = shown;
    }

    // ---- the title's load steps ----

    static void drawHelp() {
        TextRenderer.prepare();
        // the option and help pages' sprites (OptionsMenu); numbers free in the placeholder range
        if (arrowSprites == null) {
            arrowSprites = new Sprite(loadSprite(75, true));
            digitSprites = new Sprite(loadSprite(77, true));
            titleSprites = new Sprite(loadSprite(80, true));
            iconSprites = new Sprite(loadSprite(69, true));
        }
    }

    static void showScores() {
        SaveData.loadName();
    }

    static void showInfo() {
        loadResources();
    }

    static void setTextVisible(boolean visible) {
        if (textRenderer != null)
            textRenderer.reset();
    }

    // ---- leaving and coming back ----

    /** After the canvas was covered, the music goes on. */
    static void restoreScreen() {
        if (soundOn)
            playSound();
    }
}
