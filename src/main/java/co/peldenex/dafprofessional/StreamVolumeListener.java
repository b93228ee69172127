/*
 * Seek bar listener for the volume bar. It writes the progress straight to the system volume of
 * the stream the audio uses and updates the label to match.
 */
package co.peldenex.dafprofessional;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * Sets the volume of the stream in use, the Bluetooth SCO stream (6) when Bluetooth is on,
 * otherwise music, and shows it.
 */
class StreamVolumeListener implements SeekBar.OnSeekBarChangeListener {
    final DAFActivity activity;

    StreamVolumeListener(DAFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Decided on every change, so turning Bluetooth on or off between moves switches which
        // stream the bar controls.
        final int streamInUse = BluetoothHelper.isBluetoothOn() ? 6 : AudioManager.STREAM_MUSIC;
        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 asks AudioManager for no volume panel and no sound; the progress is used as the
        // stream's volume index as it is.
        am.setStreamVolume(streamInUse, progress, 0);
        activity.updateVolumeLabel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
