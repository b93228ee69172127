/*
 * Tracks whether a Bluetooth headset is connected by handling headset broadcasts and setting the
 * flag on the owning service. A STATE_CHANGED broadcast sets the flag from its state extra.
 * FORCE_ON and FORCE_OFF set it directly. Every handled change also logs the audio mode, whether
 * A2DP is on, and whether SCO is available off call.
 */
package co.peldenex.dafprofessional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver
{
    private AudioManager audioManager;
    final DAFService service;

    public BluetoothReceiver(DAFService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("DAFService", "onReceive - BluetoothBroadcast");

        // Looked up again from the context on each broadcast. The field is never read outside this
        // method.
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        String action = intent.getAction();
        if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
            // A missing state extra defaults to 0 and is treated as disconnected. Any nonzero
            // state counts as connected.
            if (intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0) == 0) {
                service.bluetoothConnected = false;
                Log.i("DAFService", "Bluetooth Headset Off " + audioManager.getMode());
                Log.i("DAFService", "A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
            } else {
                service.bluetoothConnected = true;
                Log.i("DAFService", "Bluetooth Headset On " + audioManager.getMode());
                Log.i("DAFService", "A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
            }
        }

        // The action checks are independent. Since the action strings differ, at most one branch
        // runs per broadcast.
        if (action.equals("android.bluetooth.headset.action.FORCE_ON")) {
            service.bluetoothConnected = true;
            Log.i("DAFService", "Bluetooth Headset On " + audioManager.getMode());
            Log.i("DAFService", "A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
        }
        if (action.equals("android.bluetooth.headset.action.FORCE_OFF")) {
            service.bluetoothConnected = false;
            Log.i("DAFService", "Bluetooth Headset Off " + audioManager.getMode());
            Log.i("DAFService", "A2DP: " + audioManager.isBluetoothA2dpOn() + ". SCO: " + audioManager.isBluetoothScoAvailableOffCall());
        }
    }
}
