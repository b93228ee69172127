/*
 * Stand-in for the Crashlytics crash-reporting kit, an outside service that is not rebuilt here:
 * it only writes what the app reports to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }
}
