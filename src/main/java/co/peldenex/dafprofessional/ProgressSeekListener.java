/*
 * Seek bar listener for the pitch bar that forwards each progress value to the activity unchanged.
 */
package co.peldenex.dafprofessional;

import android.widget.SeekBar;

/**
 * Hands the pitch bar's raw progress to the activity, which maps it to -10..10.
 */
class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final DAFActivity activity;

    ProgressSeekListener(DAFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This also fires for changes made in code, such as setProgress, so restoring a saved
        // pitch goes through the same path as a drag.
        activity.onPitchProgressChanged(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
