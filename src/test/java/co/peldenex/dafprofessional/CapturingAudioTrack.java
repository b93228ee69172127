/*
 * Robolectric shadow of AudioTrack that stands in for the speaker. It appends every short written
 * to one static, growing buffer and notes the stream of the last write. Tests read the buffer with
 * played while audio runs and clear it with reset.
 */
package co.peldenex.dafprofessional;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * The speaker for tests: Robolectric's own AudioTrack shadow drops short writes, this one keeps
 * every sample the app plays and the stream it plays on. Named in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class CapturingAudioTrack extends ShadowAudioTrack {
    /**
     * Static, so a test can read what any track played without a handle to it; reset must run
     * between tests.
     */
    private static short[] played = new short[0];
    private static int playedLength = 0;
    static volatile int streamType = -1;

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Locks the class object, the same monitor the static synchronized played and reset use,
        // so a copy never sees half a write.
        synchronized (CapturingAudioTrack.class) {
            if (playedLength + size > played.length) {
                // Doubles past what is needed, so long runs grow the buffer only a few times.
                played = Arrays.copyOf(played, 2 * (playedLength + size));
            }
            System.arraycopy(data, offset, played, playedLength, size);
            playedLength += size;
        }
        // Set outside the lock but volatile, so a test thread sees the stream of the latest write.
        streamType = track.getAudioAttributes().getVolumeControlStream();
        // Reports the whole write as accepted, so the app never retries or blocks on the speaker.
        return size;
    }

    static synchronized short[] played() {
        // Returns a copy, so the caller can keep it while the audio thread goes on writing.
        return Arrays.copyOf(played, playedLength);
    }

    static synchronized void reset() {
        // Keeps the array and only resets the length; old samples beyond it are never returned.
        playedLength = 0;
        streamType = -1;
    }
}
