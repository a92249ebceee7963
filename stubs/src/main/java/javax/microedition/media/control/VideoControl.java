/*
 * Stands in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl, which
 * the emulator jar lacks. Only the members the game's MediaManager calls, and the mode constant
 * the stand-in camera (stubs.CameraPlayer) checks, are declared. In JSR-135 it extends GUIControl;
 * here it extends Control directly, and initDisplayMode (a GUIControl member) is declared here.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** Draw the video straight onto the Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
