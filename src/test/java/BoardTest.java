/*
 * Drives the character board through Harness key presses and checks the board's state, cursors,
 * coins and save values after each one. Every test starts from openBoard, which gives a fresh save
 * with a chosen coin count and waits for the board's MenuScreen. The save slots read here are 6
 * plus the character for bought characters, 392 plus the stage for bought tiles, 18 plus the
 * character for a seen tutorial, and 0 for the tutorial option. Each purchase costs 50 coins: 120
 * becomes 70, then 20.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The character board (screen 14): purchases, the grids' cursor rules and the way into a minigame. */
public class BoardTest {
    /** A fresh save holding the given coins, and the board opened on it. */
    private static MenuScreen openBoard(int coins) throws Exception {
        // Sound goes off and the save is reset before the coins are set, so each test starts from
        // the same save apart from its coins.
        Harness.boot();
        GameUtil.setSoundOn(false);
        SaveData.reset();
        SaveData.setCoins(coins);
        Harness.setScreen(14);
        return board();
    }

    /** The board once it is the current screen (after a ScreenLoader, if any). */
    private static MenuScreen board() throws Exception {
        // Polls for up to 50 frames because the board can arrive through a ScreenLoader. If
        // another screen is still current after that, the cast throws; a null screen is returned
        // as null.
        for (int i = 0; i < 50 && !(GameCanvas.currentScreen instanceof MenuScreen); i++)
            Harness.frames(1);
        return (MenuScreen) GameCanvas.currentScreen;
    }

    private static void waitForScreen(int id) throws Exception {
        // Waits until the saved screen id matches and some screen is current, so the assert fails
        // only if the id never changed within 50 frames.
        for (int i = 0; i < 50 && (SaveData.screenId != id || GameCanvas.currentScreen == null); i++)
            Harness.frames(1);
        assertEquals(id, SaveData.screenId);
    }

    @Test
    public void buysACharacterAndATileThenPlaysThroughTheTutorial() throws Exception {
        MenuScreen board = openBoard(120);
        // The notice appears only from 50 coins up: with 40 coins the board opens straight in
        // state 0.
        assertEquals("notice: a character is locked and 50 coins are held", 5, board.state);
        Harness.press(-5);
        assertEquals(0, board.state);
        Harness.press(-4);                              // cell 1 holds character 10, locked
        Harness.press(-5);
        assertEquals("buy question", 1, board.state);
        Harness.press(-5);                              // yes
        assertEquals("unlock sequence", 7, board.state);
        // 120 minus the 50-coin price leaves 70; the tile below brings it to 20.
        assertEquals(70, SaveData.getCoins());
        assertEquals(1, SaveData.getValue(6 + 10));
        assertTrue(Harness.until(0, 60));

        Harness.press(-5);                              // character 10 is bought: its tiles
        assertEquals(6, board.state);
        Harness.press(-4);                              // tile 1 holds stage 11, locked
        Harness.press(-5);
        assertEquals(15, board.state);
        Harness.press(-5);
        assertEquals(6, board.state);
        assertEquals(20, SaveData.getCoins());
        assertEquals(1, SaveData.getValue(392 + 11));
        // Reloading reads the record store again, so these asserts pass only if both purchases
        // were written there, not just kept in memory.
        SaveData.load();                                // both purchases are in the record store
        assertEquals(20, SaveData.getCoins());
        assertEquals(1, SaveData.getValue(6 + 10));
        assertEquals(1, SaveData.getValue(392 + 11));

        Harness.press(-5);                              // a bought tile: the tutorial first
        waitForScreen(15);
        assertTrue(GameCanvas.currentScreen instanceof ModeScreen15);
        assertEquals(11, SaveData.stage);
        assertEquals(10, SaveData.character);
        Harness.press(-5);
        waitForScreen(10);
        assertEquals("tutorial 10 marked seen", 1, SaveData.getValue(18 + 10));
    }

    @Test
    public void purchasesNeedFiftyCoins() throws Exception {
        MenuScreen board = openBoard(40);
        assertEquals("no notice below 50 coins", 0, board.state);
        Harness.press(-4);
        Harness.press(-5);
        assertEquals("not enough coins", 2, board.state);
        Harness.press(-5);
        assertEquals(0, board.state);
        Harness.press(-3);
        Harness.press(-5);
        Harness.press(-4);
        Harness.press(-5);
        assertEquals("not enough coins for the tile", 16, board.state);
        Harness.press(-5);
        assertEquals(6, board.state);
        assertEquals(40, SaveData.getCoins());
        assertEquals(0, SaveData.getValue(6 + 10));
        assertEquals(0, SaveData.getValue(392 + 11));

        board = openBoard(50);
        Harness.press(-5);
        Harness.press(-4);
        Harness.press(-5);
        Harness.press(-4);                              // "no"
        Harness.press(-5);
        assertEquals(0, board.state);
        assertEquals(50, SaveData.getCoins());
        assertEquals(0, SaveData.getValue(6 + 10));
        Harness.press(-5);
        // With 50 coins the purchase still goes through and leaves 0: the check allows equality.
        Harness.press(-5);                              // yes: exactly the price
        assertEquals(7, board.state);
        assertEquals(0, SaveData.getCoins());
        assertEquals(1, SaveData.getValue(6 + 10));
    }

    @Test
    public void cursorsWrapOnBothGrids() throws Exception {
        MenuScreen board = openBoard(0);
        // Row-major 6x2 grid, wrapping both ways. From cell 0, key -1 gives 6 (the other row) and
        // key -3 gives 5 (the row's end). From 6, key -3 gives 11.
        int[][] boardMoves = {      // key, cursor after it, on the 6x2 board of 12
            {-1, 6}, {-2, 0}, {-3, 5}, {-4, 0}, {-1, 6}, {-3, 11}, {-4, 6}, {-2, 0},
        };
        for (int i = 0; i < boardMoves.length; i++) {
            Harness.press(boardMoves[i][0]);
            assertEquals("board move " + i, boardMoves[i][1], board.cursor);
        }
        Harness.press(-5);                              // character 0 (bought): its tiles
        assertEquals(6, board.state);
        // 16 tiles in rows of 4, shown 8 per page. From tile 0, key -1 wraps to 12, which lies on
        // the page starting at 8. Key -3 from 0 wraps to 3 on the same row and page.
        int[][] tileMoves = {       // key, tile after it, first tile of its page of 8
            {-1, 12, 8}, {-2, 0, 0}, {-3, 3, 0}, {-4, 0, 0}, {-3, 3, 0}, {-1, 15, 8}, {-4, 12, 8},
            {-3, 15, 8}, {-2, 3, 0},
        };
        for (int i = 0; i < tileMoves.length; i++) {
            Harness.press(tileMoves[i][0]);
            assertEquals("tile move " + i, tileMoves[i][1], board.selected);
            assertEquals("page of move " + i, tileMoves[i][2], board.firstVisible);
        }
    }

    @Test
    public void theTutorialShowsPerTheOptionAndBackLeads() throws Exception {
        openBoard(0);
        SaveData.setValue(18, 1);                       // tutorial 0 seen: straight to minigame 0
        Harness.press(-5);
        Harness.press(-5);
        waitForScreen(0);

        openBoard(0);
        SaveData.setValue(18, 1);
        SaveData.setValue(0, 1);                        // option "always"
        Harness.press(-5);
        Harness.press(-5);
        waitForScreen(15);
        Harness.press(-7);                              // back: the board, nothing marked
        waitForScreen(14);
        MenuScreen board = board();
        assertEquals(0, board.state);

        // With the option at 2 the tutorial is skipped even though slot 18 is 0, and the slot
        // stays 0 afterwards.
        SaveData.setValue(18, 0);
        SaveData.setValue(0, 2);                        // option "never"
        Harness.press(-5);
        Harness.press(-5);
        waitForScreen(0);
        assertEquals(0, SaveData.getValue(18));

        board = openBoard(0);
        // Key -7 leaves the board for screen 12 with TitleScreen.mode set to 1.
        Harness.press(-7);                              // back on the board: the title's menu
        waitForScreen(12);
        assertEquals(1, TitleScreen.mode);
    }
}
