import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.sun.net.httpserver.HttpServer;

import adserver.AdServer;

/**
 * The ad dialog on the first Play from the main menu (TitleScreen state 30), against the stand-in
 * ad server on a free loopback port. Keys reach the dialog the way the host hands them over; what
 * it shows is read by letting it paint into a Graphics that keeps the strings and icons drawn.
 */
public class AdDialogTest {
    static HttpServer server;
    static int port;
    static final String ERROR = "The ad server could not be reached.";
    static final String LATER = "Please try again later.";
    static final String TEXT = "An ad\nIts text comes from the stand-in ad server.";

    @BeforeClass
    public static void bootWithTheServer() throws Exception {
        // Port 0 takes a free port; it is kept so the server can be restarted where the jad
        // points.
        server = AdServer.start(0, TEXT);
        port = server.getAddress().getPort();
        // game.jad with Ad-Server-URL pointing at this server; booted as Harness.boot() boots
        // game.jad.
        File jad = File.createTempFile("AdDialogTest", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder();
        // Copies game.jad line by line, changing only the Ad-Server-URL line.
        for (String line : Files.readAllLines(new File("game.jad").toPath(), StandardCharsets.UTF_8))
            text.append(line.startsWith("Ad-Server-URL:")
                    ? "Ad-Server-URL: http://127.0.0.1:" + port + "/ad" : line).append('\n');
        Files.write(jad.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Harness.boot(jad.getPath());
        assertEquals("http://127.0.0.1:" + port + "/ad", GameCanvas.midlet.getAppProperty("Ad-Server-URL"));
        TitleScreen title = (TitleScreen) GameCanvas.currentScreen;
        // Waits out the intro's phases before pressing keys.
        while (title.state == 25 && title.phase <= title.phaseLimit)
            Harness.frames(1);
        Harness.press(-7);                      // sound off
        assertTrue("title", Harness.until(4, 250));
        Harness.press(-5);
        assertTrue("menu", Harness.until(5, 50));
    }

    @AfterClass
    public static void stopTheServer() {
        server.stop(0);
    }

    @Test
    public void firstPlayShowsTheServersTextAndClosesBackToTheMenu() throws Exception {
        openAd();
        TitleScreen menu = (TitleScreen) GameCanvas.currentScreen;
        int play = TitleScreen.savedIndex;
        // The dialog draws each line separately and text() joins them with nothing between, so the
        // newline is dropped here as well.
        Painted p = waitFor(TEXT.replace("\n", ""), 1);
        assertEquals("An ad", p.lines.get(0));

        dialogKey(-6);                          // left soft key: back to the game
        assertTrue("the game has the display again", waitForGame());
        assertSame(menu, GameCanvas.currentScreen);
        assertNull(menu.adManager);
        assertTrue(TitleScreen.skipIntro);
        assertEquals(play, SaveData.menuIndex);
        assertEquals(4, TitleScreen.menuItems[SaveData.menuIndex]);
        assertTrue(playWentOn(menu));
    }

    @Test
    public void serverStoppedShowsTheErrorTextAndRetries() throws Exception {
        // With the server stopped, every attempt gets a refused connection.
        server.stop(0);
        boolean up = false;
        try {
            openAd();
            Painted p = waitFor(ERROR, 2);      // attempt 1: error text, retry and close icons
            assertFalse(p.text().contains(LATER));
            assertTrue(p.text().contains("Connection refused"));
            dialogKey(-6);                      // attempt 2
            assertFalse(waitFor(ERROR, 2).text().contains(LATER));
            dialogKey(-6);                      // attempt 3 says to try later
            waitFor(LATER, 2);
            dialogKey(-6);                      // attempt 4 fails in the thread; the error comes back
            assertFalse(waitFor(ERROR, 2).text().contains(LATER));

            // Same port, because the dialog's URL was fixed when it opened.
            server = AdServer.start(port, TEXT);
            up = true;
            dialogKey(-6);                      // attempt 5 reaches the server
            waitFor("An ad", 1);
        } finally {
            // Later tests need a running server even if an assertion failed.
            if (!up)
                server = AdServer.start(port, TEXT);
        }
        dialogKey(-6);
        assertTrue(waitForGame());
        assertTrue(TitleScreen.skipIntro);
    }

    @Test
    public void softKeysByState() throws Exception {
        // While fetching (state 2) the soft keys do nothing and no icon is drawn.
        final CountDownLatch release = new CountDownLatch(1);
        // Replaces the handler with one that holds the reply back until release, which keeps the
        // dialog in state 2.
        server.removeContext("/");
        server.createContext("/", ex -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            // -1 sends no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            openAd();
            assertTrue(waitForDialog());
            assertEquals(0, paint().icons.size());
            dialogKey(-6);
            dialogKey(-7);
            assertEquals(0, paint().icons.size());
            assertFalse(current() instanceof GameCanvas);
            release.countDown();
            // The error (state 6): the right soft key closes.
            assertTrue(waitFor("HTTP 500", 2).text().contains(ERROR));
        } finally {
            // A second countDown does nothing when the first has run; it is here so the handler
            // never blocks if the test failed before that.
            release.countDown();
            server.removeContext("/");
            // A fresh server brings back AdServer's own handler for "/".
            server.stop(0);
            server = AdServer.start(port, TEXT);
        }
        dialogKey(-7);
        assertTrue(waitForGame());

        // The message (state 4): the right soft key does nothing, fire closes.
        openAd();
        waitFor("An ad", 1);
        dialogKey(-7);
        Harness.frames(1);
        assertFalse(current() instanceof GameCanvas);
        dialogKey(-5);
        assertTrue(waitForGame());
    }

    @Test
    public void textIsWrappedIntoPagesAndScrolls() throws Exception {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++)
            text.append('W');
        text.append("\n\nend of paragraph\n");
        for (int i = 1; i <= 30; i++)
            text.append("line ").append(i).append('\n');
        server.removeContext("/");
        server.createContext("/", ex -> {
            byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            openAd();
            Painted p = waitFor("end of paragraph", 1);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // The text band's height over the line height: a 12-pixel font gives (320 - 24 - 20) /
            // 12 = 23 lines.
            int page = (320 - 24 - 20) / font.getHeight();
            assertEquals("a page of lines", page, p.lines.size());
            // 40 W's wrap at 228 pixels without losing a letter; '\n' ends a line, two make an
            // empty one.
            int split = p.lines.indexOf("");
            // 40 W's need at least two lines before the empty one.
            assertTrue(split >= 2);
            StringBuilder ws = new StringBuilder();
            for (int i = 0; i < split; i++) {
                assertTrue(font.stringWidth(p.lines.get(i)) <= 228);
                ws.append(p.lines.get(i));
            }
            // The first line is full: one more W would not fit in 228 pixels.
            assertTrue(font.stringWidth(p.lines.get(0) + "W") > 228);
            assertEquals(text.substring(0, 40), ws.toString());
            assertEquals("end of paragraph", p.lines.get(split + 1));
            // At the top only the down arrow is drawn.
            assertEquals(1, p.arrows.size());    // more below

            // The W lines, the empty line, "end of paragraph" and the 30 numbered lines.
            int total = split + 2 + 30;
            dialogKey(-2);                       // down one line
            p = paint();
            assertEquals(page, p.lines.size());
            assertEquals(2, p.arrows.size());
            // More presses than lines, so the scrolling must stop by itself at the end.
            for (int i = 0; i < total; i++)
                dialogKey(-2);                   // stops once the last line shows
            p = paint();
            assertEquals("line 30", p.lines.get(p.lines.size() - 1));
            assertEquals(page, p.lines.size());
            assertEquals(1, p.arrows.size());    // more above
            for (int i = 0; i < total; i++)
                dialogKey(-1);                   // and back to the top, no further
            p = paint();
            assertEquals(text.substring(0, p.lines.get(0).length()), p.lines.get(0));
        } finally {
            server.removeContext("/");
            server.stop(0);
            server = AdServer.start(port, TEXT);
        }
        dialogKey(-6);
        assertTrue(waitForGame());
    }

    @Test
    public void noServerAddressSkipsTheAd() throws Exception {
        // The host's settings as read from the jad, without Ad-Server-URL.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        Attributes jad = ((java.util.jar.Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        Object url = jad.remove(new Attributes.Name("Ad-Server-URL"));
        try {
            assertNull(GameCanvas.midlet.getAppProperty("Ad-Server-URL"));
            openAd();
            assertTrue(current() instanceof GameCanvas);
            TitleScreen menu = (TitleScreen) GameCanvas.currentScreen;
            assertNull(menu.adManager);
            assertTrue(com.jaldania.AdManager.isDisabled());
            assertTrue(TitleScreen.skipIntro);
            assertEquals(4, TitleScreen.menuItems[SaveData.menuIndex]);
            assertTrue(playWentOn(menu));
        } finally {
            jad.put(new Attributes.Name("Ad-Server-URL"), url);
        }
    }

    // ---- helpers

    /**
     * Chooses Play in the main menu: the one the start path reached if the ad was not seen yet,
     * else a fresh one (as other screens return to it) with the ad not seen.
     */
    static void openAd() throws Exception {
        // Opens the menu again when the ad was already seen or the menu (state 5) is not showing.
        if (TitleScreen.skipIntro || Harness.state() != 5) {
            Harness.onGameThread(() -> {
                TitleScreen.mode = 1;
                TitleScreen.skipIntro = false;
                GameCanvas.setScreen(12, false);
            });
            assertTrue(Harness.until(5, 50));
        }
        Harness.onGameThread(() -> {
            for (int i = 0; i < TitleScreen.menuItems.length; i++)
                if (TitleScreen.menuItems[i] == 4)
                    SaveData.menuIndex = i;
        });
        int play = SaveData.menuIndex;
        Harness.press(-5);
        // savedIndex keeps the menu entry the ad came between.
        assertEquals(play, TitleScreen.savedIndex);
    }

    /**
     * The menu came back with Play chosen, and GameCanvas hands the press that chose Play to it
     * once more (repaintRequested): Play goes on to its next step as if no ad had come between.
     */
    static boolean playWentOn(TitleScreen menu) throws Exception {
        // Gives the menu up to 20 frames to move on from Play.
        for (int i = 0; i < 20 && menu.state == 5 && GameCanvas.currentScreen == menu; i++)
            Harness.frames(1);
        return menu.state == 20 || menu.state == 21 || GameCanvas.currentScreen != menu
                || ScreenLoader.active;
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(GameCanvas.midlet).getCurrent();
    }

    /**
     * A key pressed and released on whatever is on the display, as the host does; returns once
     * the host's event queue has handed them over.
     */
    static void dialogKey(int code) throws Exception {
        host().keyPressed(code);
        host().keyReleased(code);
        Harness.onGameThread(() -> { });
    }

    static boolean waitForDialog() throws Exception {
        for (int i = 0; i < 100 && current() instanceof GameCanvas; i++)
            Harness.frames(1);
        return !(current() instanceof GameCanvas);
    }

    static boolean waitForGame() throws Exception {
        // Both must hold: the game has the display and the ad counts as seen.
        for (int i = 0; i < 100 && !(current() instanceof GameCanvas && TitleScreen.skipIntro); i++)
            Harness.frames(1);
        return current() instanceof GameCanvas && TitleScreen.skipIntro;
    }

    /** Waits until the dialog shows text and the given number of soft-key icons. */
    static Painted waitFor(String text, int icons) throws Exception {
        assertTrue("dialog shown", waitForDialog());
        Painted p = paint();
        for (int i = 0; i < 100 && !(p.text().contains(text) && p.icons.size() == icons); i++) {
            Harness.frames(1);
            p = paint();
        }
        assertTrue(p.lines.toString(), p.text().contains(text));
        assertEquals(icons, p.icons.size());
        return p;
    }

    static Painted paint() {
        Painted p = new Painted();
        host().paint(p);
        return p;
    }

    /** Keeps the text lines, the soft-key icons and the scroll arrows the dialog draws. */
    static final class Painted extends Graphics {
        final List<String> lines = new ArrayList<>();
        final List<Image> icons = new ArrayList<>();
        final List<Boolean> arrows = new ArrayList<>();
        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void translate(int x, int y) {
        }

        public int getTranslateX() {
            return 0;
        }

        public int getTranslateY() {
            return 0;
        }

        public void drawString(String s, int x, int y, int anchor) {
            lines.add(s);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            // Only images drawn below y 300 count, which are the soft-key icons in the bottom
            // corners; the background and title are left out.
            if (y > 300)
                icons.add(img);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            // True when the base is below the tip, that is, an up arrow, as drawArrow draws it.
            arrows.add(y2 > y1);
        }

        String text() {
            return String.join("", lines);
        }
    }
}
