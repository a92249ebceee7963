package com.jaldania;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The ad dialog's state, reached by DialogCanvas, RetryThread and UpdateThread through the static
 * accessors below. One dialog is open at a time: its state and its server connection are static.
 *
 * States: 2 and 3 fetching (first attempt, retry), 4 the server's message, 6 the error text
 * (left soft key retries, right soft key closes). AdManager.show opens the dialog in state 2.
 */
final class AdDialog {

    /** JAD/manifest property holding the ad server's URL. */
    static final String SERVER_PROPERTY = "Ad-Server-URL";

    /**
     * Volatile: RetryThread and the key handling write it while UpdateThread's pump loop reads it.
     */
    private static volatile byte state;
    /** The ad server's URL, read from SERVER_PROPERTY when the dialog opens (AdManager.show
     * opens none when it is unset). */
    private static String serverUrl;
    private static String adId;
    /** The connection opened by connect() and used by the next sendRequest. */
    private static HttpConnection connection;
    /** Why the last connect or request failed, for the error text. */
    private static String failure;

    private final MIDlet midlet;
    private final Callback callback;
    /** What was on the display before the dialog took it; given back when it closes. */
    private Displayable previous;
    final DialogCanvas dialog;
    final UpdateThread updater;
    private Display display;
    private volatile boolean running = true;
    /** The fetch in progress (started by openFirst/openSecond). */
    private volatile Thread worker;
    private int retryCount;
    private boolean retrying;
    private String message;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Room for at most 100 wrapped lines.
     */
    private final String[] lines = new String[100];
    private int lineCount;
    private int firstVisible;
    private int pageSize;
    private int screenWidth;
    private int screenHeight;
    /** x, y, width, height of the dialog; paint keeps width and height up to date. */
    private final int[] bounds = new int[4];

    // Unless the soft keys are swapped, paint draws the "right" image on the left corner, the one
    // whose key (126) goes on, and the "left" image on the right corner (127, close).
    private final Image backgroundImage = loadImage("/ad/bg.png");
    private final Image titleImage = loadImage("/ad/title.png");
    private final Image leftImage = loadImage("/ad/close.png");
    private final Image rightImage = loadImage("/ad/ok.png");

    /** The dialog first takes the display once this many ms have passed since lastRepaint. */
    private final long repaintDelay;
    private final long lastRepaint;

    AdDialog(String id, MIDlet m, long delay, Callback cb) {
        // These statics belong to whichever dialog was made last, so a new dialog replaces the
        // previous one's id and server.
        adId = id;
        serverUrl = m.getAppProperty(SERVER_PROPERTY);
        failure = null;
        midlet = m;
        callback = cb;
        repaintDelay = delay;
        // The delay before the dialog takes the display counts from when the dialog was made.
        lastRepaint = System.currentTimeMillis();
        updater = new UpdateThread(this);
        dialog = new DialogCanvas(this, updater);
    }

    /**
     * A missing image resource gives null here instead of an exception.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- state and flow

    static byte getState() {
        return state;
    }

    /** Entering a fetching state (2, 3) forgets the previous fetch until the next one starts. */
    static void setState(AdDialog g, byte s) {
        if (s == 2 || s == 3) {
            // Without this, pump could still see the earlier fetch's finished thread and show the
            // error before the new fetch starts.
            g.worker = null;
        }
        state = s;
    }

    static boolean isRunning(AdDialog g) {
        return g.running;
    }

    static DialogCanvas getDialog(AdDialog g) {
        return g.dialog;
    }

    static MIDlet getMidlet(AdDialog g) {
        return g.midlet;
    }

    static Display getDisplay(AdDialog g) {
        return g.display;
    }

    /** Called as the dialog takes the display d: keeps what d showed until then. */
    static void setDisplay(AdDialog g, Display d) {
        // May be null when nothing was shown; pump then gives nothing back.
        g.previous = d.getCurrent();
        g.display = d;
    }

    /** Starts the first fetch. */
    static void openFirst(AdDialog g) {
        // Counts attempts from 1; openSecond makes the second 2, the third 3 and so on.
        g.retryCount = 1;
        startFetch(g);
    }

    /** Starts one more fetch after an error. */
    static void openSecond(AdDialog g) {
        g.retryCount++;
        startFetch(g);
    }

    private static void startFetch(AdDialog g) {
        Thread t = new RetryThread(g);
        t.start();
        // Stored after start, so the thread may already have ended; pump still judges it, but only
        // while the state is 2 or 3.
        g.worker = t;
    }

    /** Closes the dialog: true after the message was read, false when the player leaves it. */
    static void navigate(AdDialog g, boolean read) {
        // Ending running is all it takes: pump leaves its loop, gives the display back and calls
        // onHide.
        g.running = false;
    }

    static void activateOption(AdDialog g) {
        navigate(g, true);
    }

    /**
     * The dialog's update loop (UpdateThread): tells the callback once the dialog is shown, shows
     * the error text if a fetch ended without a result, and once the dialog is closed gives the
     * display back and tells the callback.
     */
    static void pump(AdDialog g) {
        boolean shown = false;
        while (g.running) {
            if (!shown && g.display != null) {
                shown = true;
                g.callback.onShow();
            }
            Thread w = g.worker;
            // Checking g.worker again makes sure a retry that replaced the worker after it was
            // read is not taken for a failure.
            if ((state == 2 || state == 3) && w != null && !w.isAlive() && g.worker == w) {
                DialogCanvas.layoutText(g.dialog, getErrorMessage(g));
                // Set directly: going through setState is only needed for the fetching states.
                state = 6;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        if (g.display != null && g.previous != null) {
            g.display.setCurrent(g.previous);
        }
        // Always called once the loop ends, whether or not the display was given back.
        g.callback.onHide();
    }

    // ---- the server

    static int getRetryCount(AdDialog g) {
        return g.retryCount;
    }

    /** Set on the third attempt: the error text then says to try later. */
    static void setRetrying(AdDialog g, boolean b) {
        g.retrying = b;
    }

    /** Opens the connection to the ad server that the next sendRequest uses. */
    static synchronized void connect() {
        try {
            connection = (HttpConnection) Connector.open(serverUrl
                    + (serverUrl.indexOf('?') < 0 ? '?' : '&') + "id=" + adId);
        } catch (IOException e) {
            // Kept before throwing so the error text can show why.
            failure = e.toString();
            throw new RuntimeException(failure);
        }
    }

    /**
     * GET <url>?id=<ad id>; a 200 reply's body (UTF-8 text, '\n' between lines) becomes the
     * message. Connects first if connect() has not. Any failure is thrown as a RuntimeException
     * and kept for the error text. Synchronized with connect(), as a retry may overlap a request
     * still out.
     */
    static synchronized void sendRequest(AdDialog g) {
        try {
            if (connection == null) {
                connect();
            }
            // Held in a local because the finally block clears the static.
            HttpConnection c = connection;
            InputStream in = null;
            try {
                c.setRequestMethod(HttpConnection.GET);
                int code = c.getResponseCode();
                if (code != HttpConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                in = c.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                int n;
                // Reads until the end of the stream, however many chunks the body takes.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                g.message = new String(out.toByteArray(), "UTF-8");
            } finally {
                // Cleared whether or not the request worked, so every request gets a fresh
                // connection.
                connection = null;
                if (in != null) {
                    in.close();
                }
                c.close();
            }
        } catch (IOException e) {
            failure = e.toString();
            throw new RuntimeException(failure);
        }
    }

    static String getMessage(AdDialog g) {
        return g.message;
    }

    static String getErrorMessage(AdDialog g) {
        // Takes the failure from the last connect or request, and the try-later line only once
        // setRetrying was called.
        return "The ad server could not be reached.\n"
                + (failure != null ? failure + "\n" : "")
                + (g.retrying ? "Please try again later.\n" : "")
                + "Left soft key: try again.\nRight soft key: back.";
    }

    // ---- text lines

    static String[] getLines(AdDialog g) {
        return g.lines;
    }

    static void clearLines(AdDialog g) {
        g.lineCount = 0;
        g.firstVisible = 0;
    }

    static int getLineCount(AdDialog g) {
        return g.lineCount;
    }

    static void setLineCount(AdDialog g, int n) {
        g.lineCount = n;
    }

    static void setPageSize(AdDialog g, int n) {
        g.pageSize = n;
    }

    static int getVisibleCount(AdDialog g) {
        return g.pageSize;
    }

    static int getFirstVisible(AdDialog g) {
        return g.firstVisible;
    }

    static void scrollUp(AdDialog g) {
        g.firstVisible--;
    }

    static void scrollDown(AdDialog g) {
        g.firstVisible++;
    }

    static Font getFont(AdDialog g) {
        return g.font;
    }

    static int getLineHeight(AdDialog g) {
        return g.font.getHeight();
    }

    // ---- screen and drawing

    static void setScreenWidth(AdDialog g, int w) {
        g.screenWidth = w;
    }

    static void setScreenHeight(AdDialog g, int h) {
        g.screenHeight = h;
    }

    static int getWidth(AdDialog g) {
        return g.screenWidth;
    }

    static int getHeight(AdDialog g) {
        return g.screenHeight;
    }

    static int[] getBounds(AdDialog g) {
        return g.bounds;
    }

    static long getLastRepaint(AdDialog g) {
        return g.lastRepaint;
    }

    static long getRepaintDelay(AdDialog g) {
        return g.repaintDelay;
    }

    /** The soft keys' icons are not swapped on the hosts this game runs on. */
    static boolean isSoftKeysSwapped(AdDialog g) {
        return false;
    }

    static Image getBackgroundImage(AdDialog g) {
        return g.backgroundImage;
    }

    static Image getTitleImage(AdDialog g) {
        return g.titleImage;
    }

    /** The close key's (127) icon; shown only in the states where that key closes the dialog. */
    static Image getLeftImage(AdDialog g) {
        // States 0, 1, 5 and 6 are the ones where the close key does anything.
        return state == 0 || state == 1 || state == 5 || state == 6 ? g.leftImage : null;
    }

    /** The go-on key's (126) icon; none while fetching, when the key does nothing. */
    static Image getRightImage(AdDialog g) {
        return state == 2 || state == 3 ? null : g.rightImage;
    }

    // Offsets added to where the title, the soft-key icons and the text lines are drawn.
    static int getTitleDx(AdDialog g) {
        return 0;
    }

    static int getTitleDy(AdDialog g) {
        return 0;
    }

    static int getIconDx(AdDialog g) {
        return 0;
    }

    static int getIconDy(AdDialog g) {
        return 0;
    }

    static int getLineDx(AdDialog g) {
        return 0;
    }

    static int getLineDy(AdDialog g) {
        return 0;
    }

    static void drawIcon(AdDialog g, Graphics gr, Image img, int x, int y, int anchor, int dx, int dy) {
        gr.drawImage(img, x + dx, y + dy, anchor);
    }

    static void drawLine(AdDialog g, Graphics gr, String s, int x, int y, int anchor, int dx, int dy) {
        gr.drawString(s, x + dx, y + dy, anchor);
    }

    /** A small triangle at the right edge of the text band: up at its top, down at its bottom. */
    static void drawArrow(AdDialog g, Graphics gr, boolean up, int dx, int dy) {
        // 8 pixels in from the dialog's right edge. The text band starts 24 below the top and ends
        // 20 above the bottom, and the tips sit 2 inside it: with y 0 and height 320 the tips are
        // at 26 and 298.
        int x = g.bounds[0] + g.bounds[2] - 8 + dx;
        if (up) {
            int y = g.bounds[1] + 24 + 2 + dy;
            // The tip points up and the base is 5 pixels below it.
            gr.fillTriangle(x, y, x - 4, y + 5, x + 4, y + 5);
        } else {
            int y = g.bounds[1] + g.bounds[3] - 20 - 2 + dy;
            // The tip points down and the base is 5 pixels above it.
            gr.fillTriangle(x, y, x - 4, y - 5, x + 4, y - 5);
        }
    }
}
