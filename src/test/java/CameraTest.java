/*
 * These tests drive the game's camera path through the headless harness. open sets up the save
 * data and loads a minigame, and startCamera picks the camera in its menu and waits until the
 * prompt is drawn. Each test then presses keys and checks the screen's state codes (1010 the
 * camera menu, 1011 capturing, 1012 the mask, 1001 play), the static fields of CameraScreen and
 * MediaManager, and the drawn pixels. Those statics and GameCanvas.frameDelayMs outlive a test, so
 * normalPace puts the pace back and stops the capture after each one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The camera photo through the game's screens and the stand-in camera: the face in the hole
 * (screen 8), the photo backdrop (screen 5), cancel, the capture suspended while the canvas is
 * covered, and the board dropping the photo.
 */
public class CameraTest {
    @After
    public void normalPace() throws Exception {
        GameCanvas.frameDelayMs = 100;
        // stopCapture runs as a task on the game's thread, between two frames, rather than from
        // the test thread while a frame is running.
        Harness.onGameThread(new Runnable() {
            public void run() {
                try {
                    MediaManager.stopCapture();         // a failed test leaves no camera running
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Opens minigame id (loaded, its instructions seen) with no photo, and ends its loading. */
    private static MinigameScreen open(final int id, int loadSteps) throws Exception {
        Harness.boot();
        GameCanvas.frameDelayMs = 1;                    // the game at full speed
        Harness.onGameThread(new Runnable() {
            public void run() {
                SaveData.character = id;                    // as the board does
                SaveData.level = 0;
                SaveData.saveName("PLAYER");
                GameUtil.firstPlay = false;
                // Each test starts from no photo, so one left by an earlier test cannot reach the
                // backdrop or the mask.
                CameraScreen.photo = null;
                GameUtil.preload(87);
                GameCanvas.setScreen(id, false);
            }
        });
        // Read only after onGameThread has waited for the task, so setScreen has already run.
        MinigameScreen game = (MinigameScreen) GameCanvas.currentScreen;
        // Polls up to 50 frames until loading has reached loadSteps: 7 steps for screen 8 and 8
        // for screen 5 in these tests.
        for (int i = 0; i < 50 && game.loadStep < loadSteps; i++)
            Harness.frames(1);
        assertEquals(loadSteps, game.loadStep);
        // Fire, pressed once loading has ended.
        Harness.press(-5);
        return game;
    }

    /** From the camera menu: the camera chosen, the wait text until it is ready, then its prompt. */
    private static void startCamera(MinigameScreen game) throws Exception {
        assertTrue("camera menu", Harness.until(1010, 20));
        // The cursor starts on option 1, so the test must move it before choosing.
        assertEquals("play without is offered first", 1, CameraScreen.selectedOption);
        // Left moves the cursor to option 0, the camera.
        Harness.press(-3);
        assertEquals(0, CameraScreen.selectedOption);
        // keyPressed and keyReleased are called directly rather than through Harness.press, so the
        // key stays down over two frames.
        GloftRRR3.instance.keyPressed(-5);
        Harness.frames(2);                              // released after the frame that took it
        GloftRRR3.instance.keyReleased(-5);
        assertEquals(1011, game.state);
        assertTrue("capturing", MediaManager.isStarted());
        // Waits up to 20 frames for the prompt. promptDrawn is set only once MediaManager reports
        // the camera ready, as the next two asserts check.
        for (int i = 0; i < 20 && !CameraScreen.promptDrawn; i++)
            Harness.frames(1);
        assertTrue("ready", MediaManager.isReady());
        assertTrue("the prompt is drawn once the camera is ready", CameraScreen.promptDrawn);
    }

    /** One frame of the game drawn into an image, as the canvas draws it. */
    private static int[] frame() throws Exception {
        // 240x320 is the device size that Harness boots the emulator with.
        final Image image = Image.createImage(240, 320);
        Harness.onGameThread(new Runnable() {
            public void run() {
                // The image's graphics have a full clip, so this paint counts as uncovered. A
                // smaller clip pauses the game, as the covering test shows.
                GloftRRR3.instance.paint(image.getGraphics());
            }
        });
        // getRGB fills the array row by row with scanlength 240, so pixel x, y is at index y * 240
        // + x.
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void screen8CutsThePhotoToTheMaskAndDrawsItOverThePlayer() throws Exception {
        GameScreen game = (GameScreen) open(8, 7);
        startCamera(game);
        // Fire takes the snapshot at full screen size and stops the capture.
        Harness.press(-5);
        assertEquals("the mask", 1012, game.state);
        assertFalse(MediaManager.isStarted());
        final Image snapshot = CameraScreen.photo;
        assertEquals(240, snapshot.getWidth());
        assertEquals(320, snapshot.getHeight());

        // arrows move the mask by 5 and keep it 5 inside the screen
        Harness.onGameThread(new Runnable() {
            public void run() {
                // From 0, 0, up (-1) and left (-3) must leave the mask where it is. Down (-2)
                // twice and right (-4) once then give 5, 10.
                GameScreen.maskX = 0;
                GameScreen.maskY = 0;
            }
        });
        Harness.press(-1);
        Harness.press(-3);
        assertEquals(0, GameScreen.maskX);
        assertEquals(0, GameScreen.maskY);
        Harness.press(-2);
        Harness.press(-2);
        Harness.press(-4);
        assertEquals(5, GameScreen.maskX);
        assertEquals(10, GameScreen.maskY);
        Harness.onGameThread(new Runnable() {
            public void run() {
                // Right and down must not pass 115, 165, the point where the 120x150 mask ends 5
                // pixels inside the right and bottom edges.
                GameScreen.maskX = 240 - 120 - 5;
                GameScreen.maskY = 320 - 150 - 5;
            }
        });
        Harness.press(-4);
        Harness.press(-2);
        assertEquals(115, GameScreen.maskX);
        assertEquals(165, GameScreen.maskY);
        // From 115, 165, up and left put the mask at 110, 160. That is the offset used to index
        // the snapshot below.
        Harness.press(-1);
        Harness.press(-3);

        // a face hole: opaque black around an ellipse cuts the photo away there
        final int w = 120, h = 150;
        int[] mask = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int dx = x - 60, dy = y - 75;
                // A pixel is transparent where dx²/50² + dy²/65² ≤ 1, an ellipse 100 wide and 130
                // tall. The centre, 60, 75, gives 0 and stays in the hole. The corner 0, 0 gives
                // dx = -60 and 3600·4225 > 2500·4225, so it is opaque black.
                mask[y * w + x] = dx * dx * 65 * 65 + dy * dy * 50 * 50 <= 50 * 50 * 65 * 65 ? 0 : 0xFF000000;
            }
        // processAlpha true keeps the hole's zero alpha.
        final Image hole = Image.createRGBImage(mask, w, h, true);
        Harness.onGameThread(new Runnable() {
            public void run() {
                CameraScreen.maskImage = hole;
            }
        });
        // Fire with a mask set cuts the photo to the mask's size and goes on to state 1000.
        Harness.press(-5);
        assertEquals(1000, game.state);
        Image photo = CameraScreen.photo;
        assertEquals(w, photo.getWidth());
        assertEquals(h, photo.getHeight());
        int[] cut = pixels(photo);
        int[] full = pixels(snapshot);
        // Each pixel under the black border must have alpha 0. Each pixel in the hole must equal
        // the snapshot pixel at x + 110, y + 160, under the mask's position.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = cut[y * w + x];
                if (mask[y * w + x] == 0xFF000000)
                    assertEquals("cut away at " + x + "," + y, 0, p >>> 24);
                else
                    assertEquals("kept at " + x + "," + y, full[(y + 160) * 240 + x + 110], p);
            }

        // in play the photo is drawn over the player: its kept pixels show, its cut ones do not
        assertTrue("play", Harness.until(1001, 200));
        int[] screen = frame();
        // The expected top-left of the photo in play: px = 120 - 60 + 4 + 1 = 65 and py = 15360 /
        // 100 + 2 = 153 + 2 = 155.
        int px = 120 - w / 2 + 240 * 2 / 100 + 1;
        int py = 320 * 48 / 100 + 2;
        int kept = 0, keptShown = 0, gone = 0, goneShown = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int s = screen[(py + y) * 240 + px + x];
                if (mask[y * w + x] == 0xFF000000) {
                    gone++;
                    // A cut pixel counts as shown when the screen still has the snapshot's own
                    // colour there.
                    if (s == full[(y + 160) * 240 + x + 110])
                        goneShown++;
                } else {
                    kept++;
                    if (s == cut[y * w + x])
                        keptShown++;
                }
            }
        // The checks pass when more than 80% of the kept pixels match and fewer than 10% of the
        // cut ones do.
        assertTrue("kept pixels shown: " + keptShown + " of " + kept, keptShown > kept * 8 / 10);
        assertTrue("cut pixels shown: " + goneShown + " of " + gone, goneShown < gone / 10);
    }

    @Test
    public void screen5PlaysInFrontOfThePhoto() throws Exception {
        MinigameScreen game = open(5, 8);
        startCamera(game);
        Harness.press(-6);                              // the left soft key takes it too
        // Screen 5 goes straight from the snapshot to state 1000, with no mask state 1012.
        assertEquals("no mask on screen 5", 1000, game.state);
        assertFalse(MediaManager.isStarted());
        int[] photo = pixels(CameraScreen.photo);
        assertEquals(240 * 320, photo.length);
        assertTrue("play", Harness.until(1001, 300));
        int[] screen = frame();
        int shown = 0;
        // Pixels are compared at the same index, so the backdrop must cover the whole screen from
        // its top-left corner.
        for (int i = 0; i < photo.length; i++)
            if (screen[i] == photo[i])
                shown++;
        assertTrue("backdrop pixels shown: " + shown, shown > photo.length * 8 / 10);
    }

    @Test
    public void aCameraThatFailsToStartIsLetGoAndPlayGoesOnWithoutAPhoto() throws Exception {
        GameScreen game = (GameScreen) open(8, 7);
        final boolean[] closed = {false};
        Field player = MediaManager.class.getDeclaredField("player");
        player.setAccessible(true);
        // The static player field is replaced through reflection with a proxy Player. realize
        // throws a MediaException, any call to close is recorded, and every other call returns
        // null.
        player.set(null, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("realize"))
                            throw new MediaException("camera access denied");
                        closed[0] |= m.getName().equals("close");
                        return null;
                    }
                }));
        assertTrue("camera menu", Harness.until(1010, 20));
        // Left and fire choose the camera. The failed realize must leave state 1000 with no
        // capture, a closed player and a null field.
        Harness.press(-3);
        Harness.press(-5);
        assertEquals(1000, game.state);
        assertFalse(MediaManager.isStarted());
        assertTrue("the camera is let go", closed[0]);
        assertNull(player.get(null));
        assertTrue("play", Harness.until(1001, 300));
    }

    @Test
    public void cancelPlaysWithoutAPhoto() throws Exception {
        MinigameScreen game = open(5, 8);
        startCamera(game);
        // Key -7 cancels the camera prompt.
        Harness.press(-7);
        assertEquals(1000, game.state);
        assertNull(CameraScreen.photo);
        assertFalse("the camera is released", MediaManager.isStarted());
        assertFalse(MediaManager.isReady());
        assertTrue("play", Harness.until(1001, 300));
        int[] screen = frame();
        // With no photo, the pixel at 120, 20 must be the backdrop's own colour.
        assertEquals("the drive backdrop's own sky", 0xFF00FAFF, screen[20 * 240 + 120]);
    }

    @Test
    public void coveringTheCanvasSuspendsTheCaptureAndUncoveringResumesIt() throws Exception {
        GameScreen game = (GameScreen) open(8, 7);
        startCamera(game);
        // The four flags are read inside the same game-thread task as the clipped paint, before
        // any further frame can change them.
        final boolean[] covered = new boolean[4];
        final Image image = Image.createImage(240, 320);
        Harness.onGameThread(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                g.setClip(0, 0, 100, 100);              // a phone's popup over the canvas
                GloftRRR3.instance.paint(g);
                covered[0] = MediaManager.isStarted();
                covered[1] = GameCanvas.paused;
                covered[2] = CameraScreen.snapshotConfirmed;
                covered[3] = CameraScreen.promptDrawn;
            }
        });
        assertFalse("capture stopped", covered[0]);
        assertTrue("paused", covered[1]);
        assertFalse("no photo was taken", covered[2]);
        assertFalse(covered[3]);
        assertEquals(1011, game.state);
        assertNull(CameraScreen.photo);

        Harness.onGameThread(new Runnable() {
            public void run() {
                // A paint with the full clip uncovers the canvas, which must restart the capture
                // and clear the pause.
                GloftRRR3.instance.paint(image.getGraphics());
                covered[0] = MediaManager.isStarted();
                covered[1] = GameCanvas.paused;
            }
        });
        assertTrue("capture started again", covered[0]);
        assertFalse(covered[1]);
        for (int i = 0; i < 20 && !CameraScreen.promptDrawn; i++)
            Harness.frames(1);
        assertTrue("ready again", CameraScreen.promptDrawn);
        // After resuming, the camera can still take the snapshot and reach the mask.
        Harness.press(-5);
        assertEquals(1012, game.state);
        assertNotNull(CameraScreen.photo);
    }

    @Test
    public void theBoardDropsThePhoto() throws Exception {
        MinigameScreen game = open(5, 8);
        startCamera(game);
        Harness.press(-5);
        assertNotNull(CameraScreen.photo);
        // Screen 14, the board, must clear the photo when it opens.
        Harness.setScreen(14);
        assertTrue(GameCanvas.currentScreen instanceof MenuScreen);
        assertNull(CameraScreen.photo);
        // Opening the minigame again must offer the camera menu, as no photo is left.
        game = open(5, 8);
        assertTrue("the camera is offered again", Harness.until(1010, 20));
    }
}
