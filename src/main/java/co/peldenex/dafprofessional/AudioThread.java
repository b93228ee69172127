/*
 * Runs the delayed-feedback loop on its own thread. run builds the recorder, a ring sized for the
 * longest delay, and the player. Each pass then reads one microphone chunk, publishes its level to
 * service.gain, has fillRing write the chunk (or the recording's next chunk) at writePosition, and
 * gives the player the span that starts delay samples behind it. Other threads reach the loop only
 * through flags, and through the recording state that fillRing and the record and play methods
 * share under this object's lock.
 */
package co.peldenex.dafprofessional;

import android.util.Log;

import java.util.Arrays;

/**
 * The audio engine. Each chunk read from the microphone goes into a ring buffer, and the chunk
 * that lies the set delay back is processed and played. While recording, the microphone's chunks
 * are also kept in memory; while playing, the recording takes the microphone's place in the ring.
 */
class AudioThread extends Thread {
    /** The largest delay the delay bar offers. */
    private static final int MAX_DELAY_MS = 300;

    private final DAFService service;
    /**
     * Volatile, because these are set from other threads and read by the loop on its next pass
     * without locking.
     */
    private volatile boolean running = true;
    private volatile boolean reloadSettings = false;
    /**
     * This field and the four after it are read and written only under this object's monitor, so a
     * start or stop never lands halfway through fillRing.
     */
    private boolean recording = false;
    private boolean playing = false;
    /**
     * Grows by doubling and keeps its capacity between recordings; only the first recordedLength
     * samples are valid.
     */
    private short[] recordedSamples = new short[0];
    private int recordedLength = 0;
    private int playbackPosition = 0;

    AudioThread(DAFService service) {
        super("AudioThread");
        this.service = service;
    }

    @Override
    public void run() {
        final Settings settings = new Settings(service);
        final AudioRecorder recorder = new AudioRecorder(service, settings);
        final int chunkSize = recorder.readChunkSize;
        // Whole chunks, enough for the largest delay plus the chunk being written.
        final int maxDelay = recorder.sampleRate * MAX_DELAY_MS / 1000;
        // Example: at 44100 Hz with a 2756-sample chunk, maxDelay is 13230, which rounds up to 5
        // chunks, plus 1, so the ring holds 16536 samples. Because the length is a multiple of
        // chunkSize, the chunk written at writePosition never runs past the end.
        final short[] ring = new short[((maxDelay + chunkSize - 1) / chunkSize + 1) * chunkSize];
        final short[] chunk = new short[chunkSize];
        final AudioPlayer player = new AudioPlayer(settings, recorder, ring);
        int delay = delayInSamples(settings, recorder.sampleRate);
        int writePosition = 0;
        try {
            recorder.startRecording();
            // This first chunk never enters the ring or reaches the player, because the first
            // pass's read overwrites it.
            recorder.readFully(chunk);
            player.play();
            while (running) {
                if (reloadSettings) {
                    reloadSettings = false;
                    settings.load();
                    // A reload takes effect at the top of a pass, so a new delay shifts
                    // readPosition from the next chunk onward.
                    delay = delayInSamples(settings, recorder.sampleRate);
                }
                // A read that returns 0 skips the whole pass: writePosition and the ring stay as
                // they were, and the running flag is checked again.
                if (recorder.read(chunk) == 0) {
                    continue;
                }
                service.gain = DAFNative.calculateVolume(chunk, 0, chunkSize, 1);
                fillRing(chunk, ring, writePosition);
                // Example: delay 4410 (100 ms at 44100 Hz) with writePosition 0 gives -4410 +
                // 16536 = 12126. Delay 0 plays the chunk just written.
                int readPosition = writePosition - delay;
                if (readPosition < 0) {
                    readPosition += ring.length;
                }
                player.write(ring, readPosition, chunkSize);
                // Steps by whole chunks, so writePosition is always a chunk boundary of the ring.
                writePosition = (writePosition + chunkSize) % ring.length;
            }
        } finally {
            // This runs however the loop ends, so the speaker and microphone are released before
            // STOPPED is broadcast.
            player.stop();
            recorder.release();
            DAFService.broadcastState(service, DAFService.State.STOPPED);
        }
    }

    private static int delayInSamples(Settings settings, int sampleRate) {
        // Integer milliseconds to samples, truncating: 150 ms at 44100 Hz is 6615.
        return settings.delay * sampleRate / 1000;
    }

    /**
     * Keeps the microphone's chunk while recording, and puts it, or while playing the next chunk
     * of the recording, into the ring. Playback that reaches the end stops by itself.
     */
    private synchronized void fillRing(short[] chunk, short[] ring, int position) {
        if (recording) {
            // Sizes to twice what is needed: an empty array and a 2756-sample chunk give room for
            // 5512.
            if (recordedLength + chunk.length > recordedSamples.length) {
                recordedSamples = Arrays.copyOf(recordedSamples, 2 * (recordedLength + chunk.length));
            }
            System.arraycopy(chunk, 0, recordedSamples, recordedLength, chunk.length);
            recordedLength += chunk.length;
        }
        // Outside playback the microphone fills the ring; during playback its chunk is kept only
        // if recording.
        if (!playing) {
            System.arraycopy(chunk, 0, ring, position, chunk.length);
            return;
        }
        // Example: with 1000 samples of the recording left and a 2756-sample chunk, 1000 are
        // copied and the other 1756 are zeroed. A recording with nothing in it copies 0 and stops
        // at once.
        final int count = Math.min(chunk.length, recordedLength - playbackPosition);
        System.arraycopy(recordedSamples, playbackPosition, ring, position, count);
        Arrays.fill(ring, position + count, position + chunk.length, (short) 0);
        playbackPosition += count;
        if (playbackPosition >= recordedLength) {
            // Runs on the audio thread, which already holds the lock, so the PLAYBACK_STOPPED
            // broadcast comes from here.
            stopPlayback();
        }
    }

    /** Makes the loop reload the settings, so a new delay, pitch, boost or gate applies. */
    void startIo() {
        reloadSettings = true;
    }

    /** Ends the loop and waits for it to release the microphone and the speaker. */
    void shutdown() {
        running = false;
        try {
            // If this wait is interrupted, it logs and returns while the loop may still be
            // running.
            join();
        } catch (InterruptedException e) {
            Log.e("DAFPro", "Interrupted while stopping audio");
        }
    }

    synchronized boolean isRecording() {
        return recording;
    }

    synchronized boolean isPlaying() {
        return playing;
    }

    /** A new recording replaces the one kept before. */
    synchronized void startRecording() {
        // Only the length is reset; the old samples stay in the array until they are overwritten.
        recordedLength = 0;
        recording = true;
        DAFService.broadcastState(service, DAFService.State.RECORDING_STARTED);
    }

    synchronized void stopRecording() {
        recording = false;
        DAFService.broadcastState(service, DAFService.State.RECORDING_STOPPED);
    }

    synchronized void startPlayback() {
        // Every playback starts again from the first recorded sample.
        playbackPosition = 0;
        playing = true;
        DAFService.broadcastState(service, DAFService.State.PLAYBACK_STARTED);
    }

    synchronized void stopPlayback() {
        playing = false;
        DAFService.broadcastState(service, DAFService.State.PLAYBACK_STOPPED);
    }
}
