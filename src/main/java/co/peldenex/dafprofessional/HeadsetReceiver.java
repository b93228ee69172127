/*
 * Broadcast receiver that records on the service whether a wired headset is plugged in, and logs
 * each change.
 */
package co.peldenex.dafprofessional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps service.wiredHeadsetConnected in step with ACTION_HEADSET_PLUG, whose state extra is 1
 * when a headset is plugged in and 0 when it is pulled out.
 */
class HeadsetReceiver extends BroadcastReceiver {
    final DAFService service;

    HeadsetReceiver(DAFService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no state extra reads as 0 and so marks the headset as unplugged.
        service.wiredHeadsetConnected = intent.getIntExtra("state", 0) != 0;
        Log.i("DAFService", "Wired headset " + service.wiredHeadsetConnected);
    }
}
