package co.peldenex.dafprofessional;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.IntUnaryOperator;

/**
 * Does the system's part that Robolectric leaves out: creates the real DAFService, hands its
 * binder to bindService, delivers the intents that startService records to onStartCommand, and
 * gives the microphone a signal that arrives at the sample rate.
 */
class AppHarness {
    /**
     * Must match the rate the app records at for the pacing in readInShortArray, and the delays
     * the tests compute, to hold.
     */
    static final int SAMPLE_RATE = 44100;

    final Application app = RuntimeEnvironment.getApplication();
    final DAFService service = Robolectric.buildService(DAFService.class).create().get();
    ActivityController<DAFActivity> controller;
    /** Microphone samples handed out so far. */
    volatile long samplesRead = 0;
    /**
     * Maps an absolute microphone sample index to its value; tests swap it while audio runs, so it
     * is volatile.
     */
    volatile IntUnaryOperator signal = i -> 0;
    /** Until this System.nanoTime(), every microphone read fails. */
    volatile long failingUntil = 0;

    AppHarness() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DAFService.class), service.onBind(null));
        final long start = System.nanoTime();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Sample indexes continue across reads, so a signal like 1 + i % 20000 comes out
                // as one unbroken count.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) signal.applyAsInt((int) samplesRead + i);
                }
                // Counts failed reads too, so the signal and the clock both move on even while
                // reads fail.
                samplesRead += size;
                // Example: after 44100 samples the read is due one second after start. Sleeping
                // until then makes the audio loop run in real time instead of spinning.
                final long due = start + samplesRead * 1_000_000_000L / SAMPLE_RATE;
                try {
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The samples are written either way; only the return value reports failure.
                return System.nanoTime() < failingUntil ? AudioRecord.ERROR_INVALID_OPERATION : size;
            }
        });
    }

    /** Launches the manifest's launcher activity and lets it start and bind the service. */
    DAFActivity launch() {
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(DAFActivity.class, launcher).setup();
        deliver();
        return controller.get();
    }

    /** Runs what the main thread has queued and hands each recorded command to the service. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps going until no started intents are left, since a delivered command can queue more
        // work or start further commands.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records bindService's intent here too; a bind runs no command.
            if (intent.hasExtra("command")) {
                service.onStartCommand(intent, 0, 0);
            }
            // Flushes what the service posted to the main thread, such as state broadcasts, before
            // taking the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the speaker has played at least count samples. */
    short[] awaitPlayed(int count) throws InterruptedException {
        // Gives up after 300 waits of 50 ms, about 15 seconds, and returns whatever has been
        // played, possibly fewer than count samples.
        for (int wait = 0; wait < 300 && CapturingAudioTrack.played().length < count; wait++) {
            Thread.sleep(50);
        }
        return CapturingAudioTrack.played();
    }

    void close() {
        // Stops audio through the service first, so the audio thread has released the recorder
        // before its source is cleared below.
        DAFService.stopAudio(app);
        deliver();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        VolumeMeterView.connector = null;
        ShadowAudioRecord.clearSource();
        CapturingAudioTrack.reset();
    }
}
