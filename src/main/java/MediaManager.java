/*
 * Runs the device camera through one shared, static Player. startCapture builds or reuses the
 * player, shows its live video full screen on the given canvas and starts it. captureImage takes
 * JPEG snapshots from that stream, and stopCapture hides and closes the player and resets
 * CameraScreen's flags. The listener instance only tracks whether the player has reached the
 * started state, and since all state is static only one capture can run at a time.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

final class MediaManager implements PlayerListener
{
  private static boolean capturing;
  private static Player player;
  private static VideoControl videoControl;
  /**
   * Written by playerUpdate and cleared by stopCapture; true only while the player reports itself
   * started.
   */
  private static boolean ready;
  private static Canvas canvas;
  static long frameTime;

  static boolean isStarted()
  {
    return capturing;
  }
  static boolean isReady() {
    return ready;
  }

  static void startCapture(Canvas target, MIDlet parent)
    throws Exception
  {
    if (capturing) {
      return;
    }
    // Set before the try so a re-entrant call returns at once. Any failure clears it again, lets
    // the camera go and is passed on to the caller.
    capturing = true;
    try
    {
      frameTime = 0L;
      canvas = target;

      // stopCapture and the failure path both null the player and its control, so each start after
      // them builds fresh ones and registers a new listener.
      if (player == null) {
        player = Manager.createPlayer("capture://video");
        if (player == null)
          throw new Exception("player is null");
        player.addPlayerListener(new MediaManager());
      }
      player.realize();
      if (videoControl == null) {
        videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
        if (videoControl == null) throw new Exception("videoControl is null");
        // Mode 1 is VideoControl.USE_DIRECT_VIDEO, so the player draws the preview straight onto
        // the canvas instead of returning an Item.
        videoControl.initDisplayMode(1, canvas);
        videoControl.setDisplayFullScreen(true);
      }
      videoControl.setVisible(true);
      player.start();

      // Only when another screen is current: MicroEmulator answers setCurrent of the canvas already
      // shown with its showNotify and then its hideNotify, which leaves the game suspended.
      if (Display.getDisplay(parent).getCurrent() != canvas) Display.getDisplay(parent).setCurrent(canvas);
    }
    catch (Exception e) {
      capturing = false;
      videoControl = null;
      if (player != null)
        player.close();
      player = null;
      throw e;
    }
  }

  public static void stopCapture() throws MediaException {
    if (!capturing)
      return;
    try {
      // If stop or close throws, the MediaException reaches the caller before capturing and ready
      // are cleared.
      videoControl.setVisible(false);
      videoControl = null;
      player.stop();
      player.close();
      player = null;
    }
    catch (MediaException e) {
      throw e;
    }
    ready = false;
    capturing = false;

    CameraScreen.promptDrawn = false;
    CameraScreen.initDone = false;
    CameraScreen.snapshotConfirmed = true;
  }

  public final void playerUpdate(Player player, String event, Object data) {
    // Goes by the player's state, not the event name: 400 is Player.STARTED and 0 is
    // Player.CLOSED, while 200 (REALIZED) and 300 (PREFETCHED) change nothing.
    int i = player.getState();

    switch (i) {
    default:
      break;
    case 200:
      break;
    case 400:
      ready = true;
      break;
    case 0:
      ready = false;
      break;
    case 300:
    }
  }

  private static Image grabSnapshot() throws MediaException, IOException
  {
    byte[] jpeg;
    // Needs a running capture, since videoControl is set only between startCapture and
    // stopCapture; the 240x320 JPEG bytes are decoded in full into an immutable Image.
    return Image.createImage(jpeg = videoControl.getSnapshot("encoding=jpeg&width=240&height=320"), 0, jpeg.length);
  }

  static Image captureImage() throws Exception {
    return grabSnapshot();
  }
}
