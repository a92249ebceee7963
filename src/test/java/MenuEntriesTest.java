import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's entries as a player reaches them with the keys: options, help, about, the score
 * lists, the pause overlay and quit. Methods run in name order, as the quit test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuEntriesTest {
    /**
     * Static and shared across this class's tests: only the first one goes the start path.
     */
    static boolean started;

    /** The main menu: the first time through the start path, then as the board returns to it. */
    static TitleScreen menu() throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 10;
        if (!started) {
            TitleScreen title = (TitleScreen) GameCanvas.currentScreen;
            // Waits out state 25 until phase passes phaseLimit.
            while (title.state == 25 && title.phase <= title.phaseLimit)
                Harness.frames(1);
            press(-7);                          // sound off
            assertTrue(Harness.until(4, 300));
            press(-5);
            started = true;
        } else {
            // Mode 1 on screen 12 is the way the board's back key leads to this menu (BoardTest).
            TitleScreen.mode = 1;
            Harness.setScreen(12);
        }
        assertTrue("menu", Harness.until(5, 50));
        return (TitleScreen) GameCanvas.currentScreen;
    }

    /**
     * A key pressed and released as the host hands it on, as Harness.press, but waits only until
     * the game has taken it: letters typed in a row stay inside name entry's 15-frame timeout.
     */
    static void press(int key) throws Exception {
        GloftRRR3.instance.keyPressed(key);
        GloftRRR3.instance.keyReleased(key);
        // Waits at most 400 * 5 ms = 2 s for keyDown to clear.
        for (int i = 0; i < 400 && GameUtil.keyDown; i++)
            Thread.sleep(5);
    }

    /** Moves the menu's cursor the shorter way to the entry of menu code and selects it. */
    static void choose(int code) throws Exception {
        int n = TitleScreen.menuItems.length, to = 0;
        while (TitleScreen.menuItems[to] != code)
            to++;
        // Forward distance to the target: if it is at most half the entries go down (-2), else up.
        // With 8 entries, index 6 and target 1, (1 - 6 + 8) % 8 = 3 <= 4, so three downs.
        int key = (to - SaveData.menuIndex + n) % n <= n / 2 ? -2 : -1;
        while (SaveData.menuIndex != to)
            press(key);
        press(-5);
    }

    /** Draws the current screen once into a 240x320 image on the game's thread; fails on an error. */
    static Image draw() throws Exception {
        final Image image = Image.createImage(240, 320);
        final Throwable[] error = {null};
        Harness.onGameThread(new Runnable() {
            public void run() {
                Graphics saved = GameUtil.graphics;
                GameUtil.graphics = image.getGraphics();
                try {
                    GameCanvas.currentScreen.render();
                } catch (Throwable t) {
                    error[0] = t;
                }
                // Restored after the catch, so a failing render still leaves the game's own
                // graphics in place.
                GameUtil.graphics = saved;
            }
        });
        // An error on the game thread cannot fail the test by itself; it is rethrown here.
        if (error[0] != null)
            throw new AssertionError(error[0]);
        return image;
    }

    @Test
    public void aboutShowsTheVersionAndPages() throws Exception {
        TitleScreen title = menu();
        choose(7);
        assertEquals(18, title.state);
        assertEquals(18, title.animator.state);
        draw();
        assertEquals(GameCanvas.midlet.getAppProperty("MIDlet-Version"), OptionsMenu.appVersion);
        assertNotNull(OptionsMenu.appVersion);
        press(-3);                      // left from the first page wraps to the last
        // Here SaveData.exitRequested holds the page shown: left from page 0 gives 18.
        assertEquals(18, SaveData.exitRequested);
        press(-4);
        // Right from 18 wraps to 0, then 1.
        press(-4);
        assertEquals(1, SaveData.exitRequested);
        draw();
        press(-7);
        assertEquals(5, title.state);
    }

    @Test
    public void helpWalksBothPagesSkippingDisabledEntries() throws Exception {
        TitleScreen title = menu();
        choose(6);
        assertEquals(16, title.state);
        assertEquals(16, title.animator.state);
        assertEquals(0, SaveData.exitRequested);
        draw();
        press(-3);                              // before page 16's first: the last character
        assertEquals(17, title.animator.state);
        assertEquals(11, SaveData.exitRequested);
        draw();
        press(-4);                              // past the last character: page 16's first
        assertEquals(16, title.animator.state);
        assertEquals(0, SaveData.exitRequested);
        // Page 16 has six entries, 0 to 5; six rights go past its last into the character page's
        // first.
        for (int i = 0; i < 6; i++)
            press(-4);                          // past page 16's six: the first character
        assertEquals(17, title.animator.state);
        assertEquals(0, SaveData.exitRequested);
        // With entries 1 to 10 off, right from 0 reaches 11 and left from 11 returns to 0.
        for (int k = 1; k <= 10; k++)
            OptionsMenu.enabledOptions[k] = false;
        try {
            press(-4);
            assertEquals(11, SaveData.exitRequested);
            press(-3);
            assertEquals(0, SaveData.exitRequested);
        } finally {
            // Restored even on failure: the array is static and read by later tests.
            for (int k = 1; k <= 10; k++)
                OptionsMenu.enabledOptions[k] = true;
        }
        press(-3);                              // before the first character: page 16's last
        assertEquals(16, title.animator.state);
        assertEquals(5, SaveData.exitRequested);
        press(-7);
        assertEquals(5, title.state);
    }

    @Test
    public void leaderboardAsksAndResetsTheSave() throws Exception {
        TitleScreen title = menu();
        SaveData.setCoins(500);
        SaveData.saveName("ANNA");
        SaveData.setValue(2, 1);
        SaveData.save(false);
        choose(5);
        press(-1);                              // up from the first row: the leaderboard row
        press(-5);
        assertEquals(12, title.animator.state);
        draw();
        press(-5);                              // the question starts on "no"
        assertEquals(8, title.animator.state);
        assertEquals(500, SaveData.getCoins());
        // Reopen the question, then leave it with back.
        press(-1);
        press(-5);
        title.backgroundSprite = title.titleSprite;   // the background loaded too
        press(-7);                              // back leaves the question as "no" does
        title.backgroundSprite = null;
        assertEquals(8, title.animator.state);
        assertEquals(500, SaveData.getCoins());

        press(-1);
        press(-5);
        // Left moves the question to "yes".
        press(-3);
        press(-5);
        assertEquals(13, title.animator.state);
        draw();
        assertEquals(0, SaveData.getCoins());
        assertEquals(0, SaveData.getValue(2));
        assertNull(SaveData.savedName);
        // Change an in-memory value, then reload: coins read back as 0 show the reset reached the
        // record store.
        SaveData.saveValues[3] = 77;
        SaveData.load();
        assertEquals(0, SaveData.getCoins());
        press(-5);
        assertEquals(5, title.state);
    }

    @Test
    public void optionsChangeAndSaveAtOnce() throws Exception {
        TitleScreen title = menu();
        // The tutorial option starts from a known, saved 0.
        SaveData.setValue(0, 0);
        SaveData.save(false);
        choose(5);
        assertEquals(8, title.state);
        assertEquals(8, title.animator.state);
        draw();
        boolean sound = GameUtil.isSoundEnabled();
        press(-5);
        assertEquals(!sound, GameUtil.isSoundEnabled());
        // Right toggles as fire does, so sound is back where it began.
        press(-4);
        assertEquals(sound, GameUtil.isSoundEnabled());
        press(-2);
        boolean vibration = GameUtil.isVibrationEnabled();
        press(-5);
        assertEquals(!vibration, GameUtil.isVibrationEnabled());
        press(-2);
        press(-5);                      // the tutorial option: first time -> always
        assertEquals(1, SaveData.getValue(0));
        // Clearing memory before each load shows every option change was saved at once.
        SaveData.saveValues[0] = 0;
        SaveData.load();
        assertEquals(1, SaveData.getValue(0));
        press(-3);
        press(-3);                      // and back past "first time" to "never"
        SaveData.saveValues[0] = 0;
        SaveData.load();
        assertEquals(2, SaveData.getValue(0));
        draw();

        press(-2);                      // review: name entry, and back to the options
        press(-5);
        assertEquals(20, title.state);
        assertEquals(4, TitleScreen.mode);
        draw();
        press(-7);
        assertEquals(8, title.state);
        press(-7);
        assertEquals(5, title.state);
        press(-2);
        assertEquals(4, SaveData.menuIndex);    // the menu takes keys again
    }

    @Test
    public void pauseOverlayFreezesAndResumes() throws Exception {
        final TitleScreen title = menu();
        final GameCanvas canvas = GloftRRR3.instance;
        Harness.onGameThread(new Runnable() {
            public void run() {
                // hideNotify stops the loop: animTick must not move over three frames.
                canvas.hideNotify();
            }
        });
        int tick = title.animTick;
        Harness.frames(3);
        assertEquals("frozen while hidden", tick, title.animTick);
        Harness.onGameThread(new Runnable() {
            public void run() {
                canvas.showNotify();
            }
        });
        Harness.frames(8);
        assertTrue("runs again", title.animTick > tick);

        final Image covered = Image.createImage(240, 320);
        final int[] ticks = new int[2];
        final boolean[] paused = new boolean[1];
        Harness.onGameThread(new Runnable() {
            public void run() {
                Graphics g = covered.getGraphics();
                g.setClip(0, 0, 200, 230);      // a smaller clip: something covers the canvas
                canvas.paint(g);
                ticks[0] = title.animTick;
                // Two more covered paints leave animTick where it was.
                canvas.paint(g);
                canvas.paint(g);
                ticks[1] = title.animTick;
                paused[0] = GameCanvas.paused;
            }
        });
        assertTrue(paused[0]);
        assertEquals("frozen while covered", ticks[0], ticks[1]);
        int[] pixel = new int[1];
        covered.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // The overlay's top-left is black.
        assertEquals(0, pixel[0] & 0xffffff);
        boolean text = false;
        int[] row = new int[200];
        // Any non-black pixel in rows 85 to 119 counts as the overlay's text.
        for (int y = 85; y < 120 && !text; y++) {
            covered.getRGB(row, 0, 200, 0, y, 200, 1);
            for (int x = 0; x < 200; x++)
                text |= (row[x] & 0xffffff) != 0;
        }
        assertTrue("text 233 on black", text);

        Harness.frames(8);                      // the full clip of the next frames uncovers it
        assertFalse(GameCanvas.paused);
        assertTrue("runs again", title.animTick > ticks[1]);
        press(-2);
        assertEquals(1, SaveData.menuIndex);
    }

    @Test
    public void scoresListReadsTheChosenCharactersTable() throws Exception {
        menu();
        SaveData.insertEntry(10, 99999, "ZED");  // character 10 is the board's second cell
        choose(12);
        for (int i = 0; i < 50 && !(GameCanvas.currentScreen instanceof MenuScreen); i++)
            Harness.frames(1);
        MenuScreen scores = (MenuScreen) GameCanvas.currentScreen;
        assertEquals(4, scores.state);
        // The list opens on the first character, whose top score is slot 30.
        assertEquals(SaveData.getValue(30), SaveData.thresholds[0]);
        press(-3);
        assertEquals("ZED", SaveData.entryNames[0]);
        assertEquals(99999, SaveData.thresholds[0]);
        press(-4);
        press(-4);                      // right past the first: the last character's
        // Slots run 30 + character * 10 + row: the last character's row 9 is 30 + 11 * 10 + 9 =
        // 149.
        assertEquals(SaveData.getValue(30 + 11 * 10 + 9), SaveData.thresholds[9]);
        for (int i = 0; i < 6; i++)
            press(-2);
        // Six downs stop at scroll offset 5, showing rows 5 to 9 of ten.
        assertEquals("the last five rows", 5, scores.scrollOffset);
        draw();
        press(-1);
        assertEquals(4, scores.scrollOffset);

        press(-7);
        for (int i = 0; i < 50 && !(GameCanvas.currentScreen instanceof TitleScreen); i++)
            Harness.frames(1);
        assertTrue(Harness.until(5, 50));
        assertEquals("the scores entry", 12, TitleScreen.menuItems[SaveData.menuIndex]);
    }

    @Test
    public void yesToQuitLeavesThroughTheExitLink() throws Exception {
        final StringBuffer messages = new StringBuffer();
        // The host reports the opened link as a message; the text is collected to find it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.append(text);
            }
        });
        TitleScreen title = menu();
        String link = TitleScreen.portalUrl;
        choose(8);
        assertEquals(11, title.state);
        draw();
        press(-5);                      // the question starts on "no"
        assertEquals(5, title.state);
        press(-5);
        press(-7);
        assertEquals(5, title.state);
        press(-5);
        press(-3);
        press(-5);
        assertEquals(27, title.state);
        draw();
        press(-5);                      // fire: the exit link
        // Waits up to 100 * 20 ms = 2 s for a message and for the MIDlet to be replaced.
        for (int i = 0; i < 100 && (messages.length() == 0 || MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet); i++)
            Thread.sleep(20);
        // The link is cleared once opened.
        assertNull("opened once", TitleScreen.portalUrl);
        assertTrue(messages.toString(), messages.toString().indexOf(link) >= 0);
        assertNotSame("the MIDlet ended", GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
