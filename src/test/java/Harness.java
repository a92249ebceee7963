import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet once in MicroEmulator's headless host, as the program starts it; the game runs
 * on its own loop and the test presses keys the way the host hands them to the canvas.
 */
final class Harness {
    static GameCanvas boot() throws Exception {
        return boot("game.jad");
    }

    /** Boots with the MIDlet's settings read from the given jad. */
    static synchronized GameCanvas boot(String jad) throws Exception {
        // The host is started once per JVM; later calls reuse the running instance. Synchronized
        // so two callers cannot start two hosts.
        if (GloftRRR3.instance == null) {
            // 240x320 matches the image sizes the tests draw into and compare.
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad,
                    "--resizableDevice", "240", "320", "GloftRRR3"});
            // Waits up to 200 * 50 ms = 10 s for the first screen.
            for (int i = 0; i < 200 && GameCanvas.currentScreen == null; i++)
                Thread.sleep(50);
        }
        return GloftRRR3.instance;
    }

    /** Runs r on the game's own thread, between two frames, and waits for it. */
    static void onGameThread(final Runnable r) throws InterruptedException {
        final boolean[] done = {false};
        // callSerially runs r on the game's thread between frames, so fields read or written there
        // never change mid-frame.
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        // Waits at most 500 * 10 ms = 5 s; after that it returns even if r has not run.
        for (int i = 0; i < 500 && !done[0]; i++)
            Thread.sleep(10);
    }

    /** Switches to screen id as the program does, on the game's thread. */
    static void setScreen(final int id) throws InterruptedException {
        onGameThread(new Runnable() {
            public void run() {
                GameCanvas.setScreen(id, false);
            }
        });
    }

    /** Waits until the game loop has drawn n more frames (games may reset its frame count). */
    static void frames(int n) throws InterruptedException {
        for (int k = 0; k < n; k++) {
            int start = GameCanvas.frameCount;
            // Any change of the count ends the wait, not only a rise, because a game may reset it.
            // Each frame waits at most 100 * 10 ms = 1 s.
            for (int i = 0; i < 100 && GameCanvas.frameCount == start; i++)
                Thread.sleep(10);
        }
    }

    /** A key pressed and released, then two frames. */
    static void press(int key) throws InterruptedException {
        GloftRRR3.instance.keyPressed(key);
        GloftRRR3.instance.keyReleased(key);
        // Two frames: one for the game to take the key, one for what it led to.
        frames(2);
    }

    /** The results' total stands in the table (its ten scores before the round) where it belongs. */
    static void assertEntered(int[] before, ResultScreen results) {
        int rank = 0;
        // rank is the first index whose old score is not above the total: with old scores 900,
        // 500, 300 and a total of 500, rank is 1.
        while (rank < 10 && results.totalScore < before[rank])
            rank++;
        org.junit.Assert.assertTrue("total " + results.totalScore, rank < 10);
        org.junit.Assert.assertEquals(rank, results.rank);
        org.junit.Assert.assertEquals(results.totalScore, SaveData.thresholds[rank]);
    }

    static int state() {
        BaseScreen screen = GameCanvas.currentScreen;
        // -100 matches no state, so until keeps waiting while no screen exists.
        return screen == null ? -100 : screen.state;
    }

    /** Waits until the current screen is in state s, at most n frames. */
    static boolean until(int s, int n) throws InterruptedException {
        for (int i = 0; i < n && state() != s; i++)
            frames(1);
        return state() == s;
    }
}
