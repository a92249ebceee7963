import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Minigame 10 (ModeScreen10): gathering the pieces on the tiled ground, from the board's start to the results. */
public class ModeScreen10Test {
    @After
    public void normalPace() {
        GameCanvas.frameDelayMs = 100;
    }

    /**
     * Opens screen 10 as the board does for character 10 with its instructions seen (the board,
     * screen 14, loads the HUD first), waits for the load steps and presses the start key.
     */
    static ModeScreen10 open() throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 10;
        // each sound asks the host for a player, slowly where it has no sound device
        GameUtil.setSoundOn(false);
        Harness.setScreen(14);
        Harness.frames(3);
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.character = 10;
                SaveData.level = 0;                     // the first start level
                SaveData.saveName("PLAYER");            // as the name entry does
                GameUtil.firstPlay = false;          // the instructions seen
                GameUtil.rng.setSeed(10);               // the same field each time
                GameCanvas.setScreen(10, false);
            }
        });
        ModeScreen10 game = (ModeScreen10) GameCanvas.currentScreen;
        assertEquals(1007, game.state);
        // Bounded wait for the load steps; a load that stalls fails at the intro check below.
        for (int i = 0; i < 50 && game.loadStep < ModeScreen10.LOAD_STEPS; i++)
            Harness.frames(1);
        Harness.press(-5);
        assertTrue("stage intro", Harness.until(1000, 50));
        return game;
    }

    /** In play with the time held, the hero in the middle of the field and the pieces in a corner. */
    static ModeScreen10 playing() throws Exception {
        GameCanvas.frameDelayMs = 10;
        // Also reopens when the round is neither in the intro, 1000, nor in play, 1001, as after
        // the crash or results of an earlier test.
        if (!(GameCanvas.currentScreen instanceof ModeScreen10) || (Harness.state() != 1000 && Harness.state() != 1001))
            open();
        assertTrue("play", Harness.until(1001, 100));
        final ModeScreen10 game = (ModeScreen10) GameCanvas.currentScreen;
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Time held, hero in the field's middle and every piece at 20, 20, then one update
                // so the hero sprite and camera follow.
                game.timeLeft = 100000;
                game.heroX = ModeScreen10.FIELD_WIDTH / 2;
                game.heroY = ModeScreen10.FIELD_HEIGHT / 2;
                for (int i = 0; i < ModeScreen10.PIECE_COUNT; i++)
                    put(game.pieces[i], 20, 20);
                game.updateGame();
            }
        });
        return game;
    }

    /** Puts the piece at x, y of the field, in pixels. */
    static void put(FrameSprite piece, int x, int y) {
        piece.worldX = x * 1000;
        piece.worldY = y * 1000;
    }

    /** A key as GameCanvas hands it to the screen, run on the game's thread between frames. */
    static void key(ModeScreen10 game, int code) {
        GameUtil.keyCode = code;
        game.handleInput();
    }

    static boolean inField(FrameSprite piece) {
        return piece.worldX >= 0 && piece.worldX <= ModeScreen10.FIELD_WIDTH * 1000
                && piece.worldY >= 0 && piece.worldY <= ModeScreen10.FIELD_HEIGHT * 1000;
    }

    /** The distance from the hero to the piece, in pixels, squared. */
    static int distance2(ModeScreen10 game, FrameSprite piece) {
        // Integer division drops the thousandths: worldX 20999 is pixel 20.
        int dx = piece.worldX / 1000 - game.heroX, dy = piece.worldY / 1000 - game.heroY;
        return dx * dx + dy * dy;
    }

    /** A frame that keeps where the images and clips drawn on it went (first and extreme). */
    static final class Recorder extends Graphics {
        int draws, firstX, firstY;
        /**
         * The extremes start at plus and minus 2^20, so the first draw sets them.
         */
        int minX = 1 << 20, minY = 1 << 20, maxX = -(1 << 20), maxY = -(1 << 20);
        int clipX, clipY, clipW = 240, clipH = 320;
        int barWidth = -1;

        /**
         * Anchor and transform are not looked at: x, y count as the top-left corner and w, h as
         * the size, so maxX and maxY are the far edges.
         */
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            if (draws++ == 0) {
                firstX = x;
                firstY = y;
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + w);
            maxY = Math.max(maxY, y + h);
        }

        public void setClip(int x, int y, int w, int h) {
            // the progress bar's fill (MinigameScreen.drawProgressBar at 4, 25)
            if (x == 5 && y == 26 && h == 2)
                barWidth = w;
            // The getters below report the clip last set, starting from the full 240 × 320 screen.
            clipX = x;
            clipY = y;
            clipW = w;
            clipH = h;
        }

        // what else the frame draws (colours, the flash, text) leaves no trace here
        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void drawString(String s, int x, int y, int anchor) {
        }

        public int getClipX() {
            return clipX;
        }

        public int getClipY() {
            return clipY;
        }

        public int getClipWidth() {
            return clipW;
        }

        public int getClipHeight() {
            return clipH;
        }
    }

    @Test
    public void playsARoundToTheResults() throws Exception {
        final ModeScreen10 game = open();
        assertEquals(1, game.levelNumber);
        assertEquals(ModeScreen10.ROUND_TICKS, game.timeLeft);
        assertTrue("play after the countdown", Harness.until(1001, 100));
        int coins = SaveData.getCoins();
        int[] before = new int[10];
        for (int k = 0; k < 10; k++)
            before[k] = SaveData.getValue(30 + 100 + k);

        int x = game.heroX, y = game.heroY;
        // -4 steps right and '4' left; '8' steps down, with y growing, and -1 up.
        Harness.press(-4);
        assertEquals(x + ModeScreen10.HERO_STEP, game.heroX);
        Harness.press('4');
        assertEquals(x, game.heroX);
        Harness.press('8');
        assertEquals(y + ModeScreen10.HERO_STEP, game.heroY);
        Harness.press(-1);
        assertEquals(y, game.heroY);
        // a piece next to the hero is gathered and put down elsewhere
        Harness.onGameThread(new Runnable() {
            public void run() {
                // 5 pixels right of and below the hero, inside the reach; two frames gather it and
                // put it down again.
                put(game.pieces[0], game.heroX + 5, game.heroY + 5);
            }
        });
        Harness.frames(2);
        assertEquals(1, game.score);
        assertEquals(ModeScreen10.PIECE_POINTS, game.points);
        assertTrue(distance2(game, game.pieces[0]) >= ModeScreen10.AWAY * ModeScreen10.AWAY);

        // covering the canvas opens the pause menu; its first entry resumes
        Harness.onGameThread(new Runnable() {
            public void run() {
                game.pause();
            }
        });
        assertTrue(game.subScreen instanceof PauseMenu);
        Harness.frames(2);
        Harness.press(-5);
        assertNull(game.openSubScreen());
        assertEquals(1001, game.state);

        // the rest of the round: an arrow held towards the nearest piece walks the hero there,
        // and on to the next nearest once it is gathered
        int held = 0, gathered = -1;
        FrameSprite near = null;
        for (int i = 0; i < 2000 && game.state == 1001; i++) {
            if (game.score != gathered) {
                gathered = game.score;
                near = game.pieces[0];
                for (int k = 1; k < ModeScreen10.PIECE_COUNT; k++)
                    if (distance2(game, game.pieces[k]) < distance2(game, near))
                        near = game.pieces[k];
            }
            int dx = near.worldX / 1000 - game.heroX, dy = near.worldY / 1000 - game.heroY;
            // Across first until within 8 pixels, then up or down; no fire is needed, as walking
            // onto a piece gathers it.
            int key = Math.abs(dx) > 8 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            // Release, one frame, then press, so only one arrow is ever held.
            if (key != held) {
                GloftRRR3.instance.keyReleased(held);
                Harness.frames(1);
                GloftRRR3.instance.keyPressed(key);
                held = key;
            }
            Harness.frames(1);
        }
        GloftRRR3.instance.keyReleased(held);
        // the time runs out: the crash effect, then the results
        assertTrue("fail animation", Harness.until(1008, 30));
        assertTrue("results", Harness.until(1002, 60));
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        ResultScreen results = (ResultScreen) game.subScreen;
        // The percent is taken after the product, in integers: 7 pieces at 50 points give 7 × 50 ×
        // 6 / 100 = 21.
        int base = game.score * ModeScreen10.PIECE_POINTS * 6 / 100;     // scoreScale[10] is 6 percent
        assertEquals(10, results.stageId);
        assertSame(game.hero, ResultScreen.mascot);
        assertEquals(base, ResultScreen.baseScore);
        assertEquals(game.score, ResultScreen.bonusCount);
        // Each piece also adds a bonus of 2: with the same 7 pieces the total is 21 + 14 = 35.
        assertEquals(base + game.score * 2, results.totalScore);
        // the round enters the first commit's table where its total belongs
        Harness.assertEntered(before, results);
        // One coin per piece.
        assertEquals(coins + game.score, SaveData.getCoins());

        // one round only: the results offer restart, which starts the round again
        assertFalse(results.bonusAvailable);
        Harness.frames(12);
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertEquals(0, game.score);
        assertEquals(0, game.points);
        assertEquals(ModeScreen10.ROUND_TICKS, game.timeLeft);
        // Restart also puts the hero back in the field's middle.
        assertEquals(ModeScreen10.FIELD_WIDTH / 2, game.heroX);
        assertEquals(ModeScreen10.FIELD_HEIGHT / 2, game.heroY);
    }

    @Test
    public void heroWalksFourWaysInTheFieldAndTheGroundScrollsUnderTheCamera() throws Exception {
        final ModeScreen10 game = playing();
        final int[] seen = new int[24];
        Harness.onGameThread(new Runnable() {
            public void run() {
                int step = ModeScreen10.HERO_STEP;
                int x = game.heroX, y = game.heroY;
                // Each key's expected offset from the start, taken after it: '6' also steps right,
                // '2' up, and fire, '5' and '1' leave the hero where it is.
                int[] keys = {-4, '6', -3, '4', -2, '8', -1, '2', -5, '5', '1'};
                int[][] moves = {{step, 0}, {2 * step, 0}, {step, 0}, {0, 0}, {0, step}, {0, 2 * step},
                        {0, step}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
                // Stays 1 only if every key gave its offset.
                seen[0] = 1;
                for (int i = 0; i < keys.length; i++) {
                    key(game, keys[i]);
                    if (game.heroX - x != moves[i][0] || game.heroY - y != moves[i][1])
                        seen[0] = 0;
                }
                // the hero and the camera follow on the next update, the hero in the middle
                key(game, -4);
                game.updateGame();
                seen[1] = game.hero.posX - game.heroX + game.hero.posY - game.heroY;
                seen[2] = game.heroX - game.cameraX;
                seen[3] = game.heroY - game.cameraY;
                // the ground shifts by the camera's move the other way (tiles repeat), and covers
                // the screen
                Recorder before = new Recorder();
                game.scene.renderScene(before, game.cameraX, game.cameraY);
                Recorder after = new Recorder();
                game.scene.renderScene(after, game.cameraX + 5, game.cameraY + 3);
                int w = game.scene.tileWidth, h = game.scene.tileHeight;
                // The tiles repeat, so the first tile drawn may be the next one along; the shift
                // is taken modulo the tile size and made non-negative. With 32-pixel tiles, a
                // first tile at -30 moved 5 left is drawn next at -3, and (-27 % 32 + 32) % 32 =
                // 5.
                seen[4] = ((before.firstX - after.firstX) % w + w) % w;
                seen[5] = ((before.firstY - after.firstY) % h + h) % h;
                // The ground must still reach from 0, 0 to 240, 320 after the move.
                seen[6] = after.minX <= 0 && after.minY <= 0 && after.maxX >= 240 && after.maxY >= 320 ? 1 : 0;
                // a piece is drawn where it lies, less the camera
                put(game.pieces[0], game.heroX + 50, game.heroY - 30);
                Recorder piece = new Recorder();
                // Pieces take the camera in thousandths, like their world position.
                game.pieces[0].paint(piece, game.cameraX * 1000, game.cameraY * 1000);
                seen[7] = piece.firstX - (game.heroX + 50 - game.cameraX);
                seen[8] = piece.firstY - (game.heroY - 30 - game.cameraY);
                put(game.pieces[0], 20, 20);
                // the hero stops at the field's edges, and the view shows nothing beyond them
                game.heroX = ModeScreen10.EDGE + 3;
                game.heroY = ModeScreen10.EDGE + 3;
                key(game, -3);
                key(game, '2');
                game.updateGame();
                seen[9] = game.heroX;
                seen[10] = game.heroY;
                seen[11] = game.cameraX;
                seen[12] = game.cameraY;
                // Likewise at the bottom-right: the hero stops at the size less EDGE and the
                // camera at FIELD_WIDTH - 240, FIELD_HEIGHT - 320, so the view ends at the field's
                // edge.
                game.heroX = ModeScreen10.FIELD_WIDTH - ModeScreen10.EDGE - 3;
                game.heroY = ModeScreen10.FIELD_HEIGHT - ModeScreen10.EDGE - 3;
                key(game, '6');
                key(game, -2);
                game.updateGame();
                seen[13] = game.heroX;
                seen[14] = game.heroY;
                seen[15] = game.cameraX;
                seen[16] = game.cameraY;
                Recorder corner = new Recorder();
                game.scene.renderScene(corner, game.cameraX, game.cameraY);
                seen[17] = corner.minX <= 0 && corner.minY <= 0 && corner.maxX >= 240 && corner.maxY >= 320 ? 1 : 0;
                // Back in the middle for the tests that follow.
                game.heroX = ModeScreen10.FIELD_WIDTH / 2;
                game.heroY = ModeScreen10.FIELD_HEIGHT / 2;
            }
        });
        assertEquals("keys move the hero", 1, seen[0]);
        assertEquals(0, seen[1]);
        assertEquals(GameUtil.centerX, seen[2]);
        assertEquals(GameUtil.centerY, seen[3]);
        assertEquals(5, seen[4]);
        assertEquals(3, seen[5]);
        assertEquals(1, seen[6]);
        assertEquals(0, seen[7]);
        assertEquals(0, seen[8]);
        assertEquals(ModeScreen10.EDGE, seen[9]);
        assertEquals(ModeScreen10.EDGE, seen[10]);
        assertEquals(0, seen[11]);
        assertEquals(0, seen[12]);
        assertEquals(ModeScreen10.FIELD_WIDTH - ModeScreen10.EDGE, seen[13]);
        assertEquals(ModeScreen10.FIELD_HEIGHT - ModeScreen10.EDGE, seen[14]);
        assertEquals(ModeScreen10.FIELD_WIDTH - 240, seen[15]);
        assertEquals(ModeScreen10.FIELD_HEIGHT - 320, seen[16]);
        assertEquals(1, seen[17]);
    }

    @Test
    public void piecesLieAboutAndOneReachedIsGatheredAndPutDownElsewhere() throws Exception {
        final ModeScreen10 game = playing();
        final int[] seen = new int[16];
        Harness.onGameThread(new Runnable() {
            public void run() {
                // a new round puts every piece down in the field, out of the hero's reach
                game.startGame();
                game.changeState(1001);
                game.timeLeft = 100000;
                seen[0] = 1;
                for (int i = 0; i < ModeScreen10.PIECE_COUNT; i++) {
                    FrameSprite p = game.pieces[i];
                    // Every piece lies inside the field, at least AWAY from the hero, showing
                    // pieceSprite with a frame from 0 to PIECE_KINDS - 1.
                    if (!inField(p) || distance2(game, p) < ModeScreen10.AWAY * ModeScreen10.AWAY
                            || p.animation != game.pieceSprite || p.frameIndex < 0 || p.frameIndex >= ModeScreen10.PIECE_KINDS)
                        seen[0] = 0;
                }
                for (int i = 0; i < ModeScreen10.PIECE_COUNT; i++)
                    put(game.pieces[i], 20, 20);
                int x = game.heroX, y = game.heroY;
                // just within reach: gathered, scores, and lies elsewhere, far from the hero
                put(game.pieces[0], x + ModeScreen10.REACH - 1, y);
                // just out of reach (12, 16 is 20 away): stays
                put(game.pieces[1], x + 12, y + 16);
                game.updateGame();
                seen[1] = game.score;
                seen[2] = game.points;
                seen[3] = inField(game.pieces[0]) && distance2(game, game.pieces[0]) >= ModeScreen10.AWAY * ModeScreen10.AWAY ? 1 : 0;
                // 0 only if piece 1 has not moved.
                seen[4] = game.pieces[1].worldX - (x + 12) * 1000 + game.pieces[1].worldY - (y + 16) * 1000;
                // two pieces at the hero in one update: both gathered
                put(game.pieces[1], 20, 20);
                put(game.pieces[2], x, y);
                put(game.pieces[3], x - 5, y + 10);
                game.updateGame();
                seen[5] = game.score;
                seen[6] = game.points;
                seen[7] = distance2(game, game.pieces[2]) >= ModeScreen10.AWAY * ModeScreen10.AWAY
                        && distance2(game, game.pieces[3]) >= ModeScreen10.AWAY * ModeScreen10.AWAY ? 1 : 0;
                // a gathered piece comes back as any kind
                int kinds = 0;
                // Forty gathers at the hero, each kind setting its bit. A kind out of range makes
                // the mask negative; it stays negative through the ORs, counts as 0 kinds and
                // fails the check. Math.max keeps the shift from going negative.
                for (int i = 0; i < 40; i++) {
                    put(game.pieces[0], x, y);
                    game.updateGame();
                    int k = game.pieces[0].frameIndex;
                    if (k < 0 || k >= ModeScreen10.PIECE_KINDS)
                        kinds = -100;
                    kinds |= 1 << Math.max(0, k);
                }
                seen[8] = Integer.bitCount(Math.max(0, kinds));
                seen[9] = game.score;
            }
        });
        assertEquals("new round's pieces", 1, seen[0]);
        assertEquals(1, seen[1]);
        assertEquals(ModeScreen10.PIECE_POINTS, seen[2]);
        assertEquals(1, seen[3]);
        assertEquals(0, seen[4]);
        assertEquals(3, seen[5]);
        assertEquals(3 * ModeScreen10.PIECE_POINTS, seen[6]);
        assertEquals(1, seen[7]);
        assertTrue("kinds seen: " + seen[8], seen[8] > 1);
        // The 3 pieces before plus one for each of the forty gathers: 43.
        assertEquals(43, seen[9]);
    }

    @Test
    public void theRoundLastsAFixedTimeShownByTheBarAndEndsInTheCrash() throws Exception {
        final ModeScreen10 game = playing();
        final int[] seen = new int[12];
        Harness.onGameThread(new Runnable() {
            public void run() {
                // A fresh round in play with the pieces out of reach, so only the time moves.
                game.startGame();
                game.changeState(1001);
                for (int i = 0; i < ModeScreen10.PIECE_COUNT; i++)
                    put(game.pieces[i], 20, 20);
                seen[0] = game.timeLeft;
                // Each update takes one tick off the time.
                for (int i = 0; i < 100; i++)
                    game.updateGame();
                seen[1] = game.timeLeft;
                // the bar shows the time left: 32 pixels at full
                Graphics frame = GameUtil.graphics;
                Recorder hud = new Recorder();
                GameUtil.graphics = hud;
                game.paintGame();
                // 32 pixels at full time, scaled down and truncated: with ROUND_TICKS of 1000, 900
                // left would give 32 × 900 / 1000 = 28.
                seen[2] = hud.barWidth;
                // The last tick: one update ends the round in the crash state, 1008.
                game.timeLeft = 1;
                game.updateGame();
                seen[3] = game.state;
                seen[4] = game.hero.textState;
                // during the crash the hero stands and the time is over
                int x = game.heroX;
                // Checked over one more update: no step, the time held at 0 rather than below, and
                // the state still 1008.
                key(game, -4);
                game.updateGame();
                seen[5] = game.heroX - x;
                seen[6] = game.timeLeft;
                seen[7] = game.state;
                hud = new Recorder();
                GameUtil.graphics = hud;
                game.paintGame();
                seen[8] = hud.barWidth;
                // The real Graphics back for the frames after.
                GameUtil.graphics = frame;
            }
        });
        assertEquals(ModeScreen10.ROUND_TICKS, seen[0]);
        assertEquals(ModeScreen10.ROUND_TICKS - 100, seen[1]);
        assertEquals(32 * (ModeScreen10.ROUND_TICKS - 100) / ModeScreen10.ROUND_TICKS, seen[2]);
        assertEquals(1008, seen[3]);
        assertEquals(2048, seen[4]);
        assertEquals(0, seen[5]);
        assertEquals(0, seen[6]);
        assertEquals(1008, seen[7]);
        assertEquals(0, seen[8]);
        // The results, 1002, come only once the crash sprite has finished.
        assertTrue("results once the crash is over", Harness.until(1002, 100));
        assertTrue(game.crashSprite.isDone(0));
        // the results' restart starts the round again
        for (int i = 0; i < 60 && !(game.subScreen instanceof ResultScreen); i++)
            Harness.frames(1);
        Harness.frames(12);
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertEquals(ModeScreen10.ROUND_TICKS, game.timeLeft);
    }
}
