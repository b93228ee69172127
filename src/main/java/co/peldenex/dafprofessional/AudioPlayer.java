/*
 * Plays back processed microphone audio. Each chunk of 16-bit mono samples goes through
 * DAFNative.processAudio, which applies pitch, a volume boost and a noise-gate threshold and
 * writes into this player's own buffer. That buffer is then streamed to an AudioTrack. The
 * recorder's inputType sets both the output stream type and the boost factor. Callers construct
 * the player, call play, then call write for each chunk, and finally stop. stop releases the track
 * and drops the buffer, which ends the player's use.
 */
package co.peldenex.dafprofessional;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class AudioPlayer {
    private final Settings settings;
    private final AudioRecorder recorder;
    private AudioTrack audioTrack;
    /**
     * Holds the native output. It has the same length as the input ring, so processed samples sit
     * at the same offsets as their source samples.
     */
    private short[] buffer;
    /**
     * Time in milliseconds of the last chunk whose returned volume reached settings.minVolume. It
     * stays 0 until such a chunk arrives.
     */
    private long lastProcessTime = 0;

    public AudioPlayer(Settings settings, AudioRecorder recorder, short[] inputBuffer) {
        Log.i("DAFPro", "DAFPlay");

        this.settings = settings;
        buffer = new short[inputBuffer.length];

        int streamType = getStreamType(recorder);
        Log.i("DAFPro", "Create AudioRecord");
        Log.i("DAFPro", "StreamType     : " + streamType);
        Log.i("DAFPro", "Sample Rate    : " + recorder.sampleRate);
        Log.i("DAFPro", "Channel Config : " + AudioFormat.CHANNEL_OUT_MONO);
        Log.i("DAFPro", "Audio Format   : " + AudioFormat.ENCODING_PCM_16BIT);
        Log.i("DAFPro", "Buffer size    : " + AudioTrack.getMinBufferSize(
                recorder.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT));

        this.recorder = recorder;
        // The minimum buffer size for the recorder's rate is reused here, and MODE_STREAM means
        // samples are pushed through repeated write calls rather than loaded once.
        audioTrack = new AudioTrack(
                streamType,
                recorder.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(
                        recorder.sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);

        Log.i("DAFPro", "DAFPlay done");
    }

    /**
     * Wired headphones map to the music stream. Bluetooth, the phone mic and any other input map
     * to the voice-call stream.
     */
    int getStreamType(AudioRecorder recorder) {
        switch (recorder.inputType) {
            case WIRED_HEADPHONES:
                return AudioManager.STREAM_MUSIC;
            case BLUETOOTH:
                return AudioManager.STREAM_VOICE_CALL;
            case PHONE_MIC:
            /* fall through */
            default:
                return AudioManager.STREAM_VOICE_CALL;
        }
    }

    private void processSamples(short[] inputBuffer, int offsetInShorts, int sizeInShorts) {

        // The multiplier stays 1 unless boost is enabled. With boost on it is 6 for Bluetooth and
        // 3 for every other input.
        int volumeBoost = 1;
        if(settings.volumeBoost) {
            switch(recorder.inputType) {
                case BLUETOOTH:
                    volumeBoost = 6;
                    break;
                case PHONE_MIC:
                case WIRED_HEADPHONES:
                    volumeBoost = 3;
                    break;
                default:
                    volumeBoost = 3;
                    break;
            }
        }

        // The threshold is -1 when the gate is off. It is also -1 within 500 ms of the last loud
        // chunk: after a loud chunk at t=1000 ms, chunks processed before t=1500 ms pass -1, and
        // later ones pass minVolume.
        int gateThreshold = -1;
        if(settings.noiseGateEnabled) {
            gateThreshold = settings.minVolume;

            if (lastProcessTime > 0) {
                if (System.currentTimeMillis() - lastProcessTime < 500) {
                    gateThreshold = -1;
                }
            }
        }

        // Reads sizeInShorts samples from inputBuffer starting at the offset, fills the same range
        // of buffer, and returns a volume figure for the chunk.
        int volume = DAFNative.processAudio(
                inputBuffer,
                buffer,
                inputBuffer.length,
                offsetInShorts,
                sizeInShorts,
                settings.pitch,
                volumeBoost,
                gateThreshold);

        // Only chunks at or above minVolume refresh the timestamp, so quiet chunks never extend
        // the 500 ms window.
        if(volume >= settings.minVolume) {
            lastProcessTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes sizeInShort samples from a ring buffer starting at offsetInShort, continuing at index
     * 0 past the end, and returns how many were accepted.
     */
    public int writeBuffer(short[] inputBuffer,
                           int offsetInShort,
                           int sizeInShort) {

        final int original = sizeInShort;

        while (true) {
            int shortsWritten;

            // Write any bits of the buffer on a ring which crosses the border.
            if (offsetInShort + sizeInShort > inputBuffer.length) {
                // With length 1000, offset 900 and size 200: 100 samples are taken from index 900,
                // then 100 from index 0.
                int tailSequence = inputBuffer.length - offsetInShort;
                int headSequence = offsetInShort + sizeInShort - inputBuffer.length;
                shortsWritten = audioTrack.write(inputBuffer, offsetInShort, tailSequence);
                shortsWritten += audioTrack.write(inputBuffer, 0, headSequence);
            } else {
                shortsWritten = audioTrack.write(inputBuffer, offsetInShort, sizeInShort);
            }

            if (shortsWritten > sizeInShort) {
                Log.e("DAFPro", "shortsWritten " + shortsWritten + ", shortsToWrite " + sizeInShort);
            }

            // A partial write leaves the rest for another pass. The offset moves forward by the
            // amount that was accepted.
            sizeInShort -= shortsWritten;
            offsetInShort += shortsWritten;

            // Wrap ring-buffer offset.
            if (offsetInShort >= inputBuffer.length) {
                // For example, offset 900 plus 200 written gives 1100, which wraps to 100.
                offsetInShort -= inputBuffer.length;
            }

            // Stop when nothing was written or everything has been written.
            if (shortsWritten <= 0 || sizeInShort <= 0) {
                break;
            }
        }

        if(sizeInShort != 0) {
            Log.e("DAFPro", "Failed to write " + original + ", wrote " + (original - sizeInShort));
        }

        // Equals original only when the track accepted everything. A zero or negative write count
        // ends the loop early.
        return original - sizeInShort;
    }

    public void play() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    /**
     * Processing must run first, because the track is fed from buffer, not from inputBuffer.
     */
    int processAndWrite(short[] inputBuffer, int offsetInShort, int sizeInShort) {
        processSamples(inputBuffer, offsetInShort, sizeInShort);
        return writeBuffer(buffer, offsetInShort, sizeInShort);
    }

    public void stop() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();

            // Nulling the track makes a second stop, or a later play, do nothing.
            audioTrack = null;
            buffer = null;
        }
    }

    public int write(short[] inputBuffer, int offsetInShort, int sizeInShorts) {
        return processAndWrite(inputBuffer, offsetInShort, sizeInShorts);
    }

}
