/*
 * Background task that feeds the volume meter from the audio loop's service.gain field. It polls
 * roughly twenty times a second until it is cancelled or interrupted.
 */
package co.peldenex.dafprofessional;

import android.os.AsyncTask;

/**
 * Until cancelled, reads the gain of the service that VolumeMeterView.connector holds and hands
 * it to the meter, every 50 ms.
 */
class VolumePollTask extends AsyncTask<Void, Void, Void> {
    private final VolumeMeterView view;

    VolumePollTask(VolumeMeterView view) {
        this.view = view;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            // Read once into a local, so the null checks and the gain read all use the same
            // connector even if the static field is cleared meanwhile.
            final ServiceConnector connector = VolumeMeterView.connector;
            if (connector != null && connector.service != null) {
                view.setVolume(connector.service.gain);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interrupting the sleep ends the task at once, the same as a cancel.
                return null;
            }
        }
        return null;
    }
}
