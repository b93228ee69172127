/*
 * Static helpers over the default Bluetooth adapter and the AudioManager. Together they report
 * whether Bluetooth exists and is on, read the service's headset flag, and switch the SCO audio
 * link on and off.
 */
package co.peldenex.dafprofessional;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;

/**
 * Bluetooth checks and the SCO link that carries a Bluetooth headset's microphone.
 */
class BluetoothHelper {

    static boolean isBluetoothAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    static boolean isBluetoothOn() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no adapter counts as off, so callers never see a null adapter.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * BluetoothReceiver keeps the flag in step with the headset broadcasts.
     */
    static boolean isHeadsetConnected(DAFService service) {
        return service.bluetoothConnected;
    }

    static void startSco(Context context) {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The SCO connection is requested first and then routed; stopSco undoes both steps in
        // reverse order.
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
    }

    static void stopSco(Context context) {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothScoOn(false);
        am.stopBluetoothSco();
    }
}
