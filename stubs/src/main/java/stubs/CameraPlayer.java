/*
 * Stands in for the phone's camera device: the player that Manager.createPlayer("capture://video")
 * returns (see the stand-in javax.microedition.media.Manager). Its VideoControl, in
 * USE_DIRECT_VIDEO mode, shows a generated moving picture over the given Canvas while the player
 * is started and visible, and getSnapshot returns a generated picture encoded with javax.imageio
 * ("encoding=jpeg" or "encoding=png", optional "width=" and "height="). The camera reports
 * STARTED after a short warm-up, as a phone's camera does. Runs in the host JVM: plain Java SE.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public final class CameraPlayer implements Player {

    public static final String LOCATOR = "capture://video";

    /** The camera's own picture size (4:3, landscape), used where no other size is asked for. */
    static final int SOURCE_WIDTH = 320;
    static final int SOURCE_HEIGHT = 240;

    /** Time from start() until the camera delivers pictures and reports STARTED. */
    static final long WARM_UP_MS = 400;

    private int state = UNREALIZED;
    private volatile boolean live;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Video video = new Video();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in camera events");
        t.setDaemon(true);
        return t;
    });

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        events.execute(() -> {
            try {
                Thread.sleep(WARM_UP_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (CameraPlayer.this) {
                if (state != STARTED) {
                    return;
                }
                live = true;
            }
            notifyListeners(PlayerListener.STARTED, Long.valueOf(0));
        });
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state != STARTED) {
            return;
        }
        state = PREFETCHED;
        live = false;
        post(PlayerListener.STOPPED, Long.valueOf(0));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == STARTED) {
            state = PREFETCHED;
            live = false;
            post(PlayerListener.STOPPED, Long.valueOf(0));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        live = false;
        video.setVisible(false);
        post(PlayerListener.CLOSED, null);
        events.shutdown();
        MIDletBridge.removeMediaPlayer(this);
    }

    public long setMediaTime(long now) throws MediaException {
        checkRealized();
        throw new MediaException("the camera has no media time to set");
    }

    public long getMediaTime() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkRealized();
        return "video/x-raw";
    }

    public void setLoopCount(int count) {
        // The count is ignored and never checked, unlike JSR-135, whose setLoopCount throws
        // IllegalArgumentException for a count of zero and IllegalStateException while the player
        // is started.
        checkNotClosed();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] { video };
    }

    /** Answers "VideoControl" and its full name, as JSR-135 asks. */
    public Control getControl(String type) {
        checkRealized();
        // A null type gives null here, unlike JSR-135, where getControl throws
        // IllegalArgumentException for null.
        if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
            return video;
        }
        return null;
    }

    private synchronized void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private synchronized void checkRealized() {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    private void post(final String event, final Object data) {
        events.execute(() -> notifyListeners(event, data));
    }

    private void notifyListeners(String event, Object data) {
        PlayerListener[] all = listeners.toArray(new PlayerListener[0]);
        for (int i = 0; i < all.length; i++) {
            all[i].playerUpdate(this, event, data);
        }
    }

    /**
     * The generated picture, w by h opaque RGB pixels: a sky that darkens upwards, ground, and a
     * disc that crosses the sky every four seconds, so a live view is seen to move.
     */
    static int[] picture(int w, int h, long timeMs) {
        int[] rgb = new int[w * h];
        int horizon = h * 2 / 3;
        int radius = Math.max(4, Math.min(w, h) / 8);
        int cx = (int) ((timeMs % 4000) * (w + 2 * radius) / 4000) - radius;
        int cy = horizon / 2;
        for (int y = 0; y < h; y++) {
            int row;
            if (y < horizon) {
                int k = y * 255 / Math.max(1, horizon);
                row = (40 + k * 120 / 255) << 16 | (80 + k * 130 / 255) << 8 | (160 + k * 90 / 255);
            } else {
                int k = (y - horizon) * 255 / Math.max(1, h - horizon);
                row = (60 - k * 40 / 255) << 16 | (140 - k * 70 / 255) << 8 | 40;
            }
            for (int x = 0; x < w; x++) {
                int dx = x - cx;
                int dy = y - cy;
                rgb[y * w + x] = 0xFF000000 | (dx * dx + dy * dy <= radius * radius ? 0xFFE070 : row);
            }
        }
        return rgb;
    }

    /** The VideoControl: direct video on a Canvas only. */
    private final class Video implements VideoControl, InvocationHandler {
        private Canvas canvas;
        private boolean fullScreen;
        private boolean visible;
        private MIDletAccess access;
        private DisplayAccess display;
        private DisplayAccess overlay;

        public Object initDisplayMode(int mode, Object arg) {
            checkRealized();
            if (canvas != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("the stand-in camera draws on a Canvas only");
            }
            canvas = (Canvas) arg;
            return null;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
            checkMode();
            fullScreen = fullScreenMode;
        }

        public synchronized void setVisible(boolean show) {
            if (canvas == null) {
                if (state == CLOSED) {
                    return;
                }
                throw new IllegalStateException("display mode not set");
            }
            visible = show;
            if (show && overlay == null) {
                // The picture is drawn over the canvas by wrapping the emulator's DisplayAccess,
                // whose paint draws the current Displayable. Outside the emulator there is none.
                access = MIDletBridge.getMIDletAccess();
                display = access == null ? null : access.getDisplayAccess();
                if (display != null) {
                    overlay = (DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
                            new Class<?>[] { DisplayAccess.class }, this);
                    access.setDisplayAccess(overlay);
                }
            } else if (!show && overlay != null) {
                if (access.getDisplayAccess() == overlay) {
                    access.setDisplayAccess(display);
                }
                overlay = null;
            }
            canvas.repaint();
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            checkRealized();
            String encoding = "png";
            int w = SOURCE_WIDTH;
            int h = SOURCE_HEIGHT;
            if (imageType != null) {
                String[] params = imageType.split("&");
                for (int i = 0; i < params.length; i++) {
                    int eq = params[i].indexOf('=');
                    String key = eq < 0 ? params[i] : params[i].substring(0, eq);
                    String value = eq < 0 ? "" : params[i].substring(eq + 1);
                    try {
                        if (key.equals("encoding")) {
                            encoding = value;
                        } else if (key.equals("width")) {
                            w = Integer.parseInt(value);
                        } else if (key.equals("height")) {
                            h = Integer.parseInt(value);
                        }
                    } catch (NumberFormatException e) {
                        throw new MediaException("bad snapshot size: " + imageType);
                    }
                }
            }
            if (!encoding.equals("jpeg") && !encoding.equals("png")) {
                throw new MediaException("unsupported snapshot encoding: " + encoding);
            }
            if (w <= 0 || h <= 0) {
                throw new MediaException("bad snapshot size: " + imageType);
            }
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, w, h, picture(w, h, System.currentTimeMillis()), 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, encoding, out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        /** Every DisplayAccess call goes to the emulator's; after paint the live picture is drawn. */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            try {
                result = method.invoke(display, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getName().equals("paint") && live && visible && display.getCurrent() == canvas) {
                drawLive((Graphics) args[0]);
            }
            return result;
        }

        /**
         * Full screen scales the 4:3 picture to the canvas width, centred; otherwise it is drawn at
         * its own size at the top left, as JSR-135's defaults place it.
         */
        private void drawLive(Graphics g) {
            int cw = canvas.getWidth();
            int ch = canvas.getHeight();
            int w = SOURCE_WIDTH;
            int h = SOURCE_HEIGHT;
            int x = 0;
            int y = 0;
            if (fullScreen) {
                w = cw;
                h = cw * SOURCE_HEIGHT / SOURCE_WIDTH;
                if (h > ch) {
                    h = ch;
                    w = ch * SOURCE_WIDTH / SOURCE_HEIGHT;
                }
                x = (cw - w) / 2;
                y = (ch - h) / 2;
            }
            g.setClip(0, 0, cw, ch);
            g.drawRGB(picture(w, h, System.currentTimeMillis()), 0, w, x, y, w, h, false);
        }

        private void checkMode() {
            if (canvas == null) {
                throw new IllegalStateException("display mode not set");
            }
        }
    }
}
