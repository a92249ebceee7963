import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start path: splash, the sound question, loading, the title, the slide-in and the main menu. */
public class StartPathTest {
    @Test
    public void startsToTheMainMenu() throws Exception {
        Harness.boot();
        assertTrue(GameCanvas.currentScreen instanceof TitleScreen);
        TitleScreen title = (TitleScreen) GameCanvas.currentScreen;
        // Keys are pressed only once the splash phases are through.
        while (title.state == 25 && title.phase <= title.phaseLimit)
            Harness.frames(1);
        Harness.press(-7);                      // sound off
        assertFalse(GameUtil.isSoundEnabled());
        assertTrue("loading", Harness.until(0, 200));
        assertTrue("title", Harness.until(4, 50));
        Harness.press(-5);
        assertTrue("menu", Harness.until(5, 50));
        assertEquals(7, TitleScreen.menuItems.length);
        assertEquals(0, SaveData.menuIndex);
        Harness.press(-2);
        assertEquals(1, SaveData.menuIndex);
        // Up twice from 1 goes to 0, then wraps to 6, the last of the seven items.
        Harness.press(-1);
        Harness.press(-1);
        assertEquals(6, SaveData.menuIndex);
        // A press is handled once, by the first frame that sees it, though its release comes a
        // few frames later; a key held on repeats, though the release of the key before it, or of
        // another key, comes after it is pressed.
        GloftRRR3.instance.keyPressed(-2);
        Harness.frames(3);
        GloftRRR3.instance.keyReleased(-2);
        Harness.frames(2);
        // Held for three frames from 6, down moved only once, wrapping to 0.
        assertEquals(0, SaveData.menuIndex);
        GloftRRR3.instance.keyPressed(-1);
        GloftRRR3.instance.keyReleased(-1);
        GloftRRR3.instance.keyPressed(-2);
        GloftRRR3.instance.keyReleased(-1);
        Harness.frames(8);
        GloftRRR3.instance.keyReleased(-2);
        // Down held for 8 frames repeats past 1, even though -1 was released after it was pressed.
        assertTrue(SaveData.menuIndex > 1);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("R33"));
    }
}
