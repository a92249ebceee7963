import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play from the main menu before any name exists: name entry (multi-tap letters), the intro text
 * with its welcome coins, and the board; with a name and the intro seen, play opens the board.
 * The first play's ad dialog is the ad issue's: skipIntro stands for it having been shown.
 */
public class NameEntryTest {
    static TitleScreen nameEntry() throws Exception {
        TitleScreen title = MenuEntriesTest.menu();
        // With no name and the intro not seen, play opens name entry (state 20).
        SaveData.reset();
        TitleScreen.skipIntro = true;
        MenuEntriesTest.choose(4);
        assertEquals(20, title.state);
        GameCanvas.frameDelayMs = 100;          // typing well inside the 15-frame timeout
        return title;
    }

    static void waitForScreen(Class screen) throws Exception {
        for (int i = 0; i < 100 && !screen.isInstance(GameCanvas.currentScreen); i++)
            Harness.frames(1);
        assertTrue(screen.isInstance(GameCanvas.currentScreen));
    }

    @Test
    public void firstPlayAsksTheNameThenTheIntroThenOpensTheBoard() throws Exception {
        TitleScreen title = nameEntry();
        MenuEntriesTest.draw();
        // Multi-tap: 2 twice is B, 6 three times is O, and 2 twice is B.
        int[] keys = {'2', '2', '6', '6', '6', '2', '2'};
        for (int i = 0; i < keys.length; i++)
            MenuEntriesTest.press(keys[i]);
        assertEquals("BOB", TitleScreen.inputText);
        MenuEntriesTest.press(-5);
        assertEquals(21, title.state);
        assertEquals("BOB", SaveData.savedName);
        MenuEntriesTest.draw();
        MenuEntriesTest.press(-5);
        waitForScreen(MenuScreen.class);
        // Zeroed in memory, so load has to read them back from the record store.
        SaveData.saveValues[1] = SaveData.saveValues[2] = SaveData.saveValues[3] = 0;
        SaveData.load();
        assertEquals("intro seen", 1, SaveData.getValue(1));
        assertEquals("name saved", 1, SaveData.getValue(2));
        assertEquals("welcome coins", 150, SaveData.getCoins());
        // Cleared, so loadName has to read the stored name.
        SaveData.savedName = null;
        SaveData.loadName();
        assertEquals("BOB", SaveData.savedName);

        // Now that a name exists and the intro is seen, play opens the board at once.
        MenuEntriesTest.menu();
        MenuEntriesTest.choose(4);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void multiTapLettersTimeoutDeleteAndTheConfirmRow() throws Exception {
        TitleScreen title = nameEntry();
        MenuEntriesTest.press(-2);              // no name yet: focus and fire stay put
        MenuEntriesTest.press(-5);
        // pauseRequested is the focus row here: 0 for the letters and 1 for the confirm row.
        assertEquals(0, SaveData.pauseRequested);
        assertEquals(20, title.state);
        MenuEntriesTest.press('2');
        MenuEntriesTest.press(-7);              // back drops the letters and leaves
        assertEquals(5, title.state);
        MenuEntriesTest.choose(4);
        // Leaving with back left no letters behind.
        assertEquals("", TitleScreen.inputText);

        for (int i = 0; i < 5; i++)
            MenuEntriesTest.press('7');         // P Q R S P
        assertEquals("P", TitleScreen.inputText);
        assertEquals("", TitleScreen.committedText);
        MenuEntriesTest.press('2');             // another key keeps the pending letter
        assertEquals("P", TitleScreen.committedText);
        assertEquals("PA", TitleScreen.inputText);
        // Quicker frames only shorten the wait. The timeout counts frames.
        GameCanvas.frameDelayMs = 10;
        for (int i = 0; i < 100 && TitleScreen.keyTimeout > 0; i++)
            Harness.frames(1);
        assertEquals("the timeout keeps it", "PA", TitleScreen.committedText);
        GameCanvas.frameDelayMs = 100;
        MenuEntriesTest.press('2');             // the same key after the timeout: a new letter
        assertEquals("PAA", TitleScreen.inputText);
        MenuEntriesTest.press(-3);              // delete drops the pending letter first
        assertEquals("PA", TitleScreen.inputText);
        MenuEntriesTest.press(-3);
        assertEquals("P", TitleScreen.inputText);

        // After P these give A, D, G, J and M, then P, then 8 twice for U. The 9 is dropped
        // because eight letters are already typed.
        int[] keys = {'2', '3', '4', '5', '6', '7', '8', '8', '9'};
        for (int i = 0; i < keys.length; i++)
            MenuEntriesTest.press(keys[i]);
        assertEquals("eight letters at most", "PADGJMPU", TitleScreen.inputText);
        GameCanvas.frameDelayMs = 10;
        MenuEntriesTest.press(-2);              // the confirm row
        assertEquals(1, SaveData.pauseRequested);
        MenuEntriesTest.press('2');             // 2 is up there
        assertEquals(0, SaveData.pauseRequested);
        MenuEntriesTest.press(-1);
        MenuEntriesTest.press('5');             // and 5 is fire
        assertEquals(21, title.state);
        assertEquals("PADGJMPU", SaveData.savedName);
    }
}
