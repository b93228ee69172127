/*
 * Seek bar listener for the delay bar that turns progress into milliseconds and applies the result
 * through the activity.
 */
package co.peldenex.dafprofessional;

import android.widget.SeekBar;

/**
 * The delay bar holds tenths of the delay, so progress 15 applies a delay of 150 ms.
 */
class ScaledSeekListener implements SeekBar.OnSeekBarChangeListener {
    final DAFActivity activity;

    ScaledSeekListener(DAFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for changes made in code too, so setting the bar's progress at startup applies the
        // stored delay.
        activity.applyDelay(progress * 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
