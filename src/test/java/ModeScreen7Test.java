import static org.junit.Assert.*;

import org.junit.Test;

/** Minigame 7, collecting items along the city: a round from loading to the results, and its rules. */
public class ModeScreen7Test {
    /** Boots, and sets up what the board leaves behind when character 7 is picked. */
    private static void pickCharacter7(final boolean firstPlay) throws Exception {
        Harness.boot();
        // frames come quicker than on the phone; the test waits on frames, not on time
        GameCanvas.frameDelayMs = 30;
        // Set on the game thread, so these writes do not race the running frames.
        Harness.onGameThread(new Runnable() {
            public void run() {
                GameUtil.setSoundOn(false);
                SaveData.character = 7;
                SaveData.level = 0;
                GameUtil.preload(87);
                GameUtil.firstPlay = firstPlay;
            }
        });
    }

    /** The screen the program creates for id 7, loaded and started with fire. */
    private static ModeScreen7 loadGame() throws Exception {
        Harness.setScreen(7);
        ModeScreen7 game = (ModeScreen7) GameCanvas.currentScreen;
        assertEquals(1007, game.state);
        // Loading ends after LOAD_STEPS steps or 100 frames. The state is 1007 both while loading
        // and after it, until fire is pressed.
        for (int i = 0; i < 100 && game.loadStep < ModeScreen7.LOAD_STEPS; i++)
            Harness.frames(1);
        assertEquals(1007, game.state);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 20));
        return game;
    }

    /** The x and y of the first item still ahead of the hero's touch, read on the game thread. */
    private static int[] nextItem(final ModeScreen7 game) throws Exception {
        // An x of Integer.MAX_VALUE means no item is left ahead.
        final int[] next = {Integer.MAX_VALUE, 0};
        Harness.onGameThread(new Runnable() {
            public void run() {
                // This moves the list's own cursor, which is why it runs on the game thread.
                for (game.items.rewindToStart(); null != game.items.cursor; game.items.moveNext()) {
                    Actor item = game.items.cursor;
                    if (item.worldX + 26 > game.heroX && item.worldX < next[0]) {
                        next[0] = item.worldX;
                        next[1] = item.worldY;
                    }
                    // The walk ends at the tail too, not only on a null cursor.
                    if (item == game.items.tail)
                        break;
                }
            }
        });
        return next;
    }

    /** A new item of the game's own sort, lying at x on the line y. */
    private static ItemSprite item(ModeScreen7 game, int x, int y) {
        ItemSprite item = new ItemSprite(x, y);
        item.setAnimation(game.objectSprite, 0);
        game.items.add(item);
        return item;
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        pickCharacter7(true);
        final int[] before = new int[10];
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.saveName("ROOKIE");
                SaveData.setCoins(150);
                // Keys 30 + 7 * 10 + k, that is 100 to 109, are copied before the round so
                // assertEntered can tell what the results changed.
                for (int k = 0; k < 10; k++)
                    before[k] = SaveData.getValue(30 + 7 * 10 + k);
            }
        });
        final ModeScreen7 game = loadGame();
        assertEquals(1, game.levelNumber);
        // the first play shows the instructions until fire, and marks them seen
        Harness.frames(2);
        assertEquals(1000, game.state);
        Harness.press(-5);
        assertFalse(GameUtil.firstPlay);
        // Key 408 + 7, that is 415, holds the seen mark for character 7's instructions.
        assertEquals(1, SaveData.getValue(408 + 7));
        assertTrue("countdown, then play", Harness.until(1001, 100));

        // walk the whole course, jumping for the items up in the air
        for (int i = 0; i < 1000 && game.state == 1001; i++) {
            int[] next = nextItem(game);
            int ahead = next[0] - game.heroX;
            // Jump only for items higher than GROUND_Y - 25 (a smaller y is higher), only from the
            // ground (jumpTick 0), and only when the item is 24 to 40 ahead.
            if (next[1] < ModeScreen7.GROUND_Y - 25 && game.jumpTick == 0 && ahead <= 40 && ahead >= 24)
                Harness.press(-5);
            else
                Harness.frames(1);
        }
        // reaching the spot where the course ends ends the round
        assertTrue("results", Harness.until(1002, 20));
        // 16 items are taken on this course with this jump timing, and each is worth ITEM_POINTS.
        assertEquals(16, game.score);
        assertEquals(16 * ModeScreen7.ITEM_POINTS, game.points);
        for (int i = 0; i < 50 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        assertTrue(game.subScreen instanceof ResultScreen);
        ResultScreen results = (ResultScreen) game.subScreen;
        assertSame(game.hero, ResultScreen.mascot);
        assertEquals(7, results.stageId);
        // The base score is points times 100 / 100, so here it equals the points.
        assertEquals(game.points * 100 / 100, ResultScreen.baseScore);
        assertEquals(16, ResultScreen.bonusCount);
        // Each of the 16 bonuses adds 2 to the total.
        assertEquals(ResultScreen.baseScore + 16 * 2, results.totalScore);
        // every item taken enters the lower half of the first commit's table
        assertTrue(results.rank >= 5);
        Harness.assertEntered(before, results);
        assertEquals("ROOKIE", SaveData.entryNames[results.rank].trim());
        // One coin per item taken. Reloading the save shows the coins were written to the record
        // store, not only held in memory.
        assertEquals(150 + 16, SaveData.getCoins());
        SaveData.load();
        assertEquals(150 + 16, SaveData.getCoins());

        // restart from the results: a new round at the intro, with the items laid out again
        Harness.frames(12);
        Harness.press(-5);
        assertTrue(Harness.until(1000, 20));
        assertNull(game.openSubScreen());
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        assertEquals(0, game.heroX);
        assertEquals(ModeScreen7.COURSE_LENGTH, game.block.worldX);
        // Items lie every ITEM_GAP from FIRST_ITEM up to, but not at, COURSE_LENGTH, so the count
        // rounds up. With 1000, 100 and 60 it is (1000 - 100 + 59) / 60 = 15, at x 100 to 940.
        assertEquals((ModeScreen7.COURSE_LENGTH - ModeScreen7.FIRST_ITEM + ModeScreen7.ITEM_GAP - 1)
                / ModeScreen7.ITEM_GAP, game.items.count());
    }

    @Test
    public void itemsAreTakenByTouchLeftBehindOrJumpedFor() throws Exception {
        pickCharacter7(false);
        final ModeScreen7 game = loadGame();
        final int[] seen = new int[20];
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.changeState(1001);
                // Clears the laid-out items, so only the ones this test places can be hit.
                game.items.reset();
                // the hero walks right by himself and the camera keeps him at his screen x
                int x = game.heroX;
                game.update();
                seen[0] = game.heroX - x;
                seen[1] = game.heroX - game.camX;
                // an item on the ground the hero walks into scores and is removed
                item(game, game.heroX + ModeScreen7.SPEED, ModeScreen7.GROUND_Y);
                game.update();
                seen[2] = game.score;
                seen[3] = game.points;
                seen[4] = game.items.count();
                // one up in the air is passed under on the ground and stays
                item(game, game.heroX + ModeScreen7.SPEED,
                        ModeScreen7.GROUND_Y - ModeScreen7.HIGH_ITEM);
                game.update();
                seen[5] = game.score;
                seen[6] = game.items.count();
                // fire jumps; fire in the air does nothing; at the top of the jump the high item is
                // taken, and the hero lands after the arc
                game.items.reset();
                GameUtil.keyCode = -5;
                game.handleInput();
                game.update();
                seen[7] = game.jumpTick;
                seen[8] = ModeScreen7.GROUND_Y - game.heroY;
                game.handleInput();
                seen[9] = game.jumpTick;
                // 2 * SPEED ahead, so it is reached on the second of the two updates below.
                item(game, game.heroX + 2 * ModeScreen7.SPEED,
                        ModeScreen7.GROUND_Y - ModeScreen7.HIGH_ITEM);
                game.update();
                game.update();
                seen[10] = game.score;
                seen[11] = game.items.count();
                // JUMP_TICKS more updates bring the hero back to GROUND_Y with jumpTick 0.
                for (int i = 0; i < ModeScreen7.JUMP_TICKS; i++)
                    game.update();
                seen[12] = game.jumpTick;
                seen[13] = game.heroY;
                // an item on the ground the jump goes over stays
                game.handleInput();
                game.update();
                game.update();
                game.update();
                // Placed three updates into the new jump, so the hero is still in the air when he
                // reaches it.
                item(game, game.heroX + ModeScreen7.SPEED, ModeScreen7.GROUND_Y);
                game.update();
                seen[14] = game.score;
                seen[15] = game.items.count();
                // an item left behind the camera is marked done when drawn
                game.items.reset();
                item(game, game.camX - 150, ModeScreen7.GROUND_Y);
            }
        });
        assertEquals(ModeScreen7.SPEED, seen[0]);
        assertEquals(ModeScreen7.HERO_SCREEN_X, seen[1]);
        assertEquals(1, seen[2]);
        assertEquals(ModeScreen7.ITEM_POINTS, seen[3]);
        assertEquals(0, seen[4]);
        assertEquals(1, seen[5]);
        assertEquals(1, seen[6]);
        assertEquals(2, seen[7]);
        assertTrue("in the air", seen[8] > 0);
        assertEquals(2, seen[9]);
        assertEquals(2, seen[10]);
        assertEquals(0, seen[11]);
        assertEquals(0, seen[12]);
        assertEquals(ModeScreen7.GROUND_Y, seen[13]);
        assertEquals(2, seen[14]);
        assertEquals(1, seen[15]);
        // the frame draws it (it marks itself done, -1) and the next update drops it, unscored
        Harness.frames(3);
        assertEquals(0, game.items.count());
        assertEquals(2, game.score);

        // the pause menu (the soft key labelled pause, 1) stops the walk; back resumes
        Harness.press(GameUtil.leftSoftKey == 1 ? -6 : -7);
        assertTrue(game.openSubScreen() instanceof PauseMenu);
        int x = game.heroX;
        Harness.frames(3);
        assertEquals(x, game.heroX);
        Harness.press(-7);
        assertNull(game.openSubScreen());
        assertEquals(1001, game.state);

        // on the harder start an item counts double; reaching the end spot ends the run
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.level = 1;
                game.points = 0;
                // Back on the ground, so the ground item is touched.
                game.jumpTick = 0;
                game.items.reset();
                item(game, game.heroX + ModeScreen7.SPEED, ModeScreen7.GROUND_Y);
                // The end spot is two steps ahead. The first update takes the item and the second
                // reaches the spot, which ends the run with 1002.
                game.block.worldX = game.heroX + 2 * ModeScreen7.SPEED;
                game.update();
                seen[0] = game.points;
                seen[1] = game.state;
                game.update();
                seen[2] = game.state;
                // SaveData is static, so the level is put back for the tests that follow.
                SaveData.level = 0;
            }
        });
        assertEquals(2 * ModeScreen7.ITEM_POINTS, seen[0]);
        assertEquals(1001, seen[1]);
        assertEquals(1002, seen[2]);
    }
}
