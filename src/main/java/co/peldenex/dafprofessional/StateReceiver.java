/*
 * Broadcast receiver that keeps the activity's buttons in step with the service state carried in
 * each broadcast's "state" extra.
 */
package co.peldenex.dafprofessional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Follows the service's state broadcasts. When playback or audio stops, record and play come back
 * and stop is hidden.
 */
class StateReceiver extends BroadcastReceiver {
    final DAFActivity activity;

    StateReceiver(DAFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every broadcast, whatever its state, so the start/stop label follows any
        // change.
        activity.updateStartStopButton();
        final DAFService.State state = (DAFService.State) intent.getSerializableExtra("state");
        // A broadcast without the extra gives null, matches neither state, and leaves the record
        // buttons as they are.
        if (state == DAFService.State.PLAYBACK_STOPPED || state == DAFService.State.STOPPED) {
            activity.recordStartButton.setVisibility(View.VISIBLE);
            activity.recordPlayButton.setVisibility(View.VISIBLE);
            activity.recordStopButton.setVisibility(View.GONE);
        }
    }
}
