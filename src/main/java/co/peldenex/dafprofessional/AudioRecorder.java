/*
 * Opens the microphone for capture. At construction it chooses an input route: wired headset
 * first, then a connected Bluetooth headset, otherwise the phone mic. It then creates a mono
 * 16-bit AudioRecord at the highest sample rate that initializes. From the reported buffer size it
 * derives the chunk length used by every read. AudioPlayer reads sampleRate and inputType. Callers
 * then call startRecording, then read or readFully, then release. release also stops Bluetooth SCO
 * if that route was chosen.
 */
package co.peldenex.dafprofessional;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class AudioRecorder {
    private DAFService service;
    private AudioRecord audioRecord;
    /**
     * Minimum buffer size reported by AudioRecord.getMinBufferSize (in bytes) for the chosen rate.
     * It is also passed to the AudioRecord.
     */
    public int bufferSize;
    /**
     * Number of shorts requested per read. It is bufferSize divided by a factor chosen in
     * configureRecorder.
     */
    public int readChunkSize;

    /**
     * Replaced by each rate configureRecorder tries. It keeps the one that worked, or the last one
     * tried if none did.
     */
    public int sampleRate = 44100;
    /**
     * Stays PHONE_MIC if configuring fails on every route.
     */
    public InputType inputType = InputType.PHONE_MIC;

    public AudioRecorder(DAFService service, Settings settings) {
        this.service = service;

        if (service.wiredHeadsetConnected) {
            configureWiredHeadset(settings);
        }
        else if (BluetoothHelper.isHeadsetConnected(service)) {
            configureBluetooth(settings);
        } else {
            // just use default / fall back to phone mic
            configurePhoneMic(settings);
        }
    }

    /**
     * Tries the rates from highest to lowest and returns true at the first record that reports
     * STATE_INITIALIZED. A rate that throws IllegalArgumentException, or does not initialize, is
     * skipped.
     */
    private boolean configureRecorder(Settings settings) {
        int[] sampleRates = new int[] {
                44100, 22050, 16000, 11025, 8000
        };

        int sampleRateIndex = 0;
        while (sampleRateIndex < sampleRates.length) {
            try {
                sampleRate = sampleRates[sampleRateIndex];
                bufferSize = AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                Log.i("DAFPro", "Create AudioRecord");
                Log.i("DAFPro", "Sample Rate    : " + sampleRate);
                Log.i("DAFPro", "Channel Config : " + AudioFormat.CHANNEL_IN_MONO);
                Log.i("DAFPro", "Audio Format   : " + AudioFormat.ENCODING_PCM_16BIT);
                Log.i("DAFPro", "Buffer size    : " + bufferSize);

                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);

                Log.i("DAFPro", "Check state");
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    // A smallestDelay of 0 picks the largest divisor whose chunk lasts more than
                    // 15 ms. For example, bufferSize 3528 at 44100 Hz gives 10 ms for 8 (rejected)
                    // and 20 ms for 4, so readChunkSize is 882.
                    if (settings.smallestDelay == 0) {
                        int[] denominators = new int[]{8, 4, 2};
                        for (int denominatorIndex = 0; denominatorIndex < denominators.length; ++denominatorIndex) {
                            int expectedLatency = bufferSize * 1000 / denominators[denominatorIndex] / sampleRate;
                            if (expectedLatency > 15) {
                                readChunkSize = bufferSize / denominators[denominatorIndex];
                                return true;
                            }
                        }
                    } else if (settings.smallestDelay > 1) {
                        readChunkSize = bufferSize / settings.smallestDelay;
                        return true;
                    }

                    readChunkSize = bufferSize / 2;

                    Log.i("DAFPro", "DAFRecord configured");
                    return true;
                }
                // Released before the next rate is tried, so only the initialized record is kept.
                audioRecord.release();
            } catch (IllegalArgumentException e) {
                Log.e("DAFPro", "Failed to create audio record " + sampleRate);
            }

            ++sampleRateIndex;
        }

        Log.e("DAFPro", "Failed to create audio record at any sample rate.");
        Crashlytics.logException(new Exception("Failed to create audio record at any sample rate."));
        return false;
    }

    private void configureWiredHeadset(Settings settings) {
        Log.d("DAFPro", "Configure audio for wired headset");

        if(configureRecorder(settings)) {
            // inputType is set only on success. On failure it keeps its earlier value.
            inputType = InputType.WIRED_HEADPHONES;
        }
    }

    private void configurePhoneMic(Settings settings) {
        Log.d("DAFPro", "Configure audio for phone mic");

        if(configureRecorder(settings)) {
            inputType = InputType.PHONE_MIC;
        }
    }

    /**
     * SCO starts before the recorder is built, and stops again if no recorder configures. Without
     * Bluetooth support the phone mic is used.
     */
    private void configureBluetooth(Settings settings) {
        if (BluetoothHelper.isBluetoothAvailable()) {
            Log.d("DAFPro", "Configure audio for bluetooth");
            BluetoothHelper.startSco(service);

            if(configureRecorder(settings)) {
                inputType = InputType.BLUETOOTH;
            } else {
                BluetoothHelper.stopSco(service);
            }
        } else {
            Log.e("DAFPro", "Trying to configure bluetooth audio but not supported");
            configurePhoneMic(settings);
        }
    }

    /**
     * A failed start is logged and reported, not rethrown.
     */
    public void startRecording() {
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            Log.e("DAFPro", "Failed to start recording");
        }
    }

    /**
     * Loops until the summed read counts reach bufferSize * 2, or a read returns an error. Every
     * chunk lands at index 0, so only the last chunk remains in the buffer.
     */
    public void readFully(short[] buffer) {
        int total = 0;
        // With bufferSize 3528, reads continue until the returned counts add up to at least 7056.
        int shouldRead = bufferSize * 2;
        do {
            int read = audioRecord.read(buffer, 0, readChunkSize);
            if (read < 0) {
                return;
            }
            total += read;
        } while (total < shouldRead);
    }

    /**
     * Returns readChunkSize on a full read. A short read, an error code or an
     * IllegalStateException all return 0, so callers cannot tell a partial read from none.
     */
    public int read(short[] buffer) {
        try {
            int shortsRead = audioRecord.read(buffer, 0, readChunkSize);

            if (shortsRead != readChunkSize)
            {
                Log.e("DAFPro", "Failed to read - " + shortsRead);
                return 0;
            }

            return shortsRead;
        } catch (IllegalStateException e) {
            Log.e("DAFPro", "Failed to read");
        }

        return 0;
    }

    public void stop() {
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            Log.e("DAFPro", "Failed to stop AudioRecord");
        }
    }

    public void release() {
        // stop is called only while recording, so an idle record goes straight to release.
        if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            stop();
        }

        audioRecord.release();
        audioRecord = null;

        // Only the Bluetooth route started SCO, so only it has anything to undo.
        switch(inputType) {
            case BLUETOOTH:
                BluetoothHelper.stopSco(service);
                break;
            case PHONE_MIC:
                break;
            case WIRED_HEADPHONES:
                break;
        }

        service = null;
    }
}
