/*
 * Stand-in for Fabric, the crash-reporting service's start-up: it notes that it was started and
 * logs the kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Kits are only counted and never started, unlike real Fabric.
     */
    public static void with(Context context, Object... kits) {
        initialized = true;
        Log.d("Fabric", "started with " + kits.length + " kits");
    }
}
