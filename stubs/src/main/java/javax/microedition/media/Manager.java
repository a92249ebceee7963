/*
 * Stands in for MicroEmulator 2.0.4's own javax.microedition.media.Manager; this jar goes ahead of
 * the emulator jar on the classpath. Same public API and the same behaviour as the emulator's
 * (which returns no player for a locator), except that "capture://video" opens the stand-in
 * camera, stubs.CameraPlayer. SampledAudioPlayer and MidiAudioPlayer are the emulator's own
 * package-private players, reached because this class sits in their package.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.CameraPlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (CameraPlayer.LOCATOR.equals(locator)) {
            Player player = new CameraPlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Any other locator gives null in this stub, unlike the MMAPI Manager, which throws
        // MediaException when it cannot create a player.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
