/*
 * End-to-end tests of the audio path. Each test drives the real activity and service through
 * AppHarness with a synthetic microphone signal, then inspects the samples CapturingAudioTrack
 * caught from the speaker. The last two tests call DAFNative and AudioRecorder directly.
 */
package co.peldenex.dafprofessional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import co.peldenex.DAFProFree.R;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    /** A 441 Hz tone: 100 samples a period. */
    private static final double TONE = 2 * Math.PI / 100;
    /**
     * JUnit makes a new instance for every test, so each test gets a fresh harness and close tears
     * it down.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void close() {
        harness.close();
    }

    private DAFActivity launchWithMicrophone() {
        // Granted before launch, so the start button starts audio without a permission request.
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return harness.launch();
    }

    private static int zeroCrossings(short[] samples, int from, int to) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // Zero counts as non-negative, so only a change between negative and non-negative is a
            // crossing.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
            }
        }
        return crossings;
    }

    @Test
    public void startPlaysTheMicrophoneTheSetDelayLaterAndStopEndsIt() throws Exception {
        final int onset = 60000;
        // Silence before the onset and never-zero values after it, so the first non-zero sample
        // played marks exactly where the onset arrived.
        harness.signal = i -> i < onset ? 0 : 1 + i % 20000;
        final DAFActivity activity = launchWithMicrophone();
        ((SeekBar) activity.findViewById(R.id.DelaySeekBar)).setProgress(10);
        activity.startStopButton.performClick();
        harness.deliver();
        assertEquals("Stop", activity.startStopButton.getText().toString());

        harness.awaitPlayed(onset);
        activity.startStopButton.performClick();
        harness.deliver();
        assertEquals("Start", activity.startStopButton.getText().toString());
        assertFalse(harness.service.isAudioRunning());

        // Each chunk read plays one chunk, so the samples read but never played are the priming.
        final short[] played = CapturingAudioTrack.played();
        final long primed = harness.samplesRead - played.length;
        // Played index p carries microphone sample p + primed - 4410, so the onset appears at
        // onset - primed + SAMPLE_RATE / 10. The sample just before it must still be silence.
        final int first = onset - (int) primed + AppHarness.SAMPLE_RATE / 10;
        assertEquals(0, played[first - 1]);
        for (int i = 0; i < 1000; i++) {
            assertEquals(1 + (onset + i) % 20000, played[first + i]);
        }
    }

    @Test
    public void aDeniedMicrophoneStartsNothingAndAGrantStartsAudio() {
        final DAFActivity activity = harness.launch();
        activity.startStopButton.performClick();
        harness.deliver();
        // The code is read back from the request the click made, so the test stays independent of
        // how codes are assigned.
        final int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        final String[] permissions = {Manifest.permission.RECORD_AUDIO};

        // A denial followed by the same code with a grant checks that only the grant starts the
        // service.
        activity.onRequestPermissionsResult(code, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        harness.deliver();
        assertFalse(harness.service.isAudioRunning());

        activity.onRequestPermissionsResult(code, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.deliver();
        assertTrue(harness.service.isAudioRunning());
        assertEquals("Stop", activity.startStopButton.getText().toString());
    }

    @Test
    public void aPitchChangeShiftsThePlayedTone() throws Exception {
        harness.signal = i -> (int) (8000 * Math.sin(TONE * i));
        final DAFActivity activity = launchWithMicrophone();
        activity.startStopButton.performClick();
        harness.deliver();
        final int before = harness.awaitPlayed(20000).length;
        ((SeekBar) activity.findViewById(R.id.PitchSeekBar)).setProgress(22);
        harness.deliver();
        // Skips 6000 samples after the change, enough for audio already in flight at the old pitch
        // to pass before measuring.
        final int changed = CapturingAudioTrack.played().length + 6000;
        final short[] played = harness.awaitPlayed(changed + 20000);

        // Before the change the tone is played unshifted: 400 crossings in 20000 samples, give or
        // take 4.
        assertEquals(400, zeroCrossings(played, before - 20000, before), 4);
        final double ratio = zeroCrossings(played, changed, changed + 20000) / 400.0;
        // The shifted tone is expected ten semitones up, the top of the -10..10 pitch range: a
        // ratio of 2^(10/12), about 1.78, with 0.15 slack.
        assertEquals(Math.pow(2, 10 / 12.0), ratio, 0.15);
    }

    @Test
    public void aRecordingPlaysBackAndTheButtonsReturnWhenItEnds() throws Exception {
        // A never-zero count that wraps from 30000 back to 1, so any run of the recording can be
        // checked sample by sample.
        harness.signal = i -> 1 + i % 30000;
        final DAFActivity activity = launchWithMicrophone();
        activity.recordStartButton.performClick();
        harness.deliver();
        assertTrue(harness.service.isRecording());
        assertEquals(View.GONE, activity.recordPlayButton.getVisibility());
        harness.awaitPlayed(10000);
        activity.recordStopButton.performClick();
        harness.deliver();
        // With no delay each chunk is played as it is read, so this many samples were recorded.
        final int recorded = CapturingAudioTrack.played().length;
        assertEquals(View.VISIBLE, activity.recordPlayButton.getVisibility());

        // Silencing the microphone before playback puts zeros around the recording, which marks
        // where it starts and ends in the played samples.
        harness.signal = i -> 0;
        final int playbackFrom = harness.awaitPlayed(recorded + 10000).length;
        activity.recordPlayButton.performClick();
        harness.deliver();
        assertEquals(View.VISIBLE, activity.recordStopButton.getVisibility());
        // Waits up to 200 times 50 ms for fillRing to reach the end of the recording and stop
        // playback by itself.
        for (int wait = 0; wait < 200 && harness.service.isPlaying(); wait++) {
            Thread.sleep(50);
        }
        harness.deliver();
        assertEquals(View.VISIBLE, activity.recordStartButton.getVisibility());
        assertEquals(View.GONE, activity.recordStopButton.getVisibility());

        // The recording comes back whole: a run of consecutive microphone samples, then silence.
        final short[] played = harness.awaitPlayed(CapturingAudioTrack.played().length + 6000);
        int start = playbackFrom;
        while (played[start] == 0) {
            start++;
        }
        int end = start + 1;
        // Follows the wrapping count, so end lands on the first sample that does not continue the
        // recording.
        while (played[end] == played[end - 1] % 30000 + 1) {
            end++;
        }
        assertEquals(0, played[end]);
        // Allows a difference of 2756 samples, one read chunk (22050 / 8) as the last test
        // computes, between the recording and what was heard while recording.
        assertEquals(recorded, end - start, 2756);
    }

    @Test
    public void aWiredHeadsetMakesAudioPlayOnTheMusicStream() throws Exception {
        final DAFActivity activity = launchWithMicrophone();
        // State 1 is the plug-in value that HeadsetReceiver turns into a connected headset.
        harness.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.startStopButton.performClick();
        harness.deliver();
        harness.awaitPlayed(1);
        // The stream type is captured at the first write, so one played sample is enough.
        assertEquals(AudioManager.STREAM_MUSIC, CapturingAudioTrack.streamType);
    }

    @Test
    public void aBluetoothHeadsetWithoutBluetoothSupportUsesThePhoneMic() throws Exception {
        // With no adapter, isBluetoothAvailable and isBluetoothOn both report false even though a
        // headset broadcast arrives.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final DAFActivity activity = launchWithMicrophone();
        harness.app.sendBroadcast(new Intent("android.bluetooth.headset.action.FORCE_ON"));
        activity.startStopButton.performClick();
        harness.deliver();
        assertTrue(harness.awaitPlayed(1).length > 0);
    }

    @Test
    public void stopEndsAudioWhileTheMicrophoneFails() {
        final DAFActivity activity = launchWithMicrophone();
        // The microphone fails for the next five seconds, so both clicks happen while every read
        // reports an error.
        harness.failingUntil = System.nanoTime() + 5_000_000_000L;
        activity.startStopButton.performClick();
        harness.deliver();
        activity.startStopButton.performClick();
        harness.deliver();
        // Proves the stop finished inside the failure window, so stopping does not wait for a
        // successful read.
        assertTrue(System.nanoTime() < harness.failingUntil);
        assertEquals("Start", activity.startStopButton.getText().toString());
    }

    @Test
    public void theDemoTimeoutStopsRunningAudio() {
        final DAFActivity activity = launchWithMicrophone();
        activity.startStopButton.performClick();
        harness.deliver();
        DAFService.demoTimeout(activity);
        harness.deliver();
        assertFalse(harness.service.isAudioRunning());
        assertEquals("Start", activity.startStopButton.getText().toString());
        // The toast text is matched by its prefix only.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Stopping demo"));
    }

    @Test
    public void processAudioGatesBoostsClipsAndWrapsAtTheRingsEnd() {
        final short[] ring = {20000, -20000, 5, 5, 5, 5, 100, -200};
        final short[] output = new short[8];
        // Each sample is tripled and clipped to -32768..32767, and the 5s are zeroed. The returned
        // 10075 is pinned, along with every output sample.
        assertEquals(10075, DAFNative.processAudio(ring, output, 8, 6, 4, 0, 3, -1));
        assertArrayEquals(new short[] {32767, -32768, 0, 0, 0, 0, 300, -600}, output);

        // The same ring with its last argument at 10075 leaves every sample as it was, while 10076
        // zeroes the whole output, so the boundary falls exactly between the two.
        assertEquals(10075, DAFNative.processAudio(ring, output, 8, 6, 4, 0, 1, 10075));
        assertArrayEquals(new short[] {20000, -20000, 0, 0, 0, 0, 100, -200}, output);
        DAFNative.processAudio(ring, output, 8, 6, 4, 0, 1, 10076);
        assertArrayEquals(new short[8], output);
    }

    @Test
    public void theReadChunkFollowsTheSmallestDelaySetting() {
        final Settings settings = new Settings(harness.app);
        // Pairs of smallestDelay and expected chunk: 0 gives 22050 / 8, which is 2756 by integer
        // division, 1 gives 22050 / 2, and 4 gives 22050 / 4.
        final int[][] cases = {{0, 22050 / 8}, {1, 22050 / 2}, {4, 22050 / 4}};
        for (int[] smallestDelayAndChunk : cases) {
            settings.smallestDelay = smallestDelayAndChunk[0];
            final AudioRecorder recorder = new AudioRecorder(harness.service, settings);
            assertEquals(22050, recorder.bufferSize);
            assertEquals(smallestDelayAndChunk[1], recorder.readChunkSize);
            // Each recorder is released before the next is built, so only one holds the microphone
            // at a time.
            recorder.release();
        }
    }
}
