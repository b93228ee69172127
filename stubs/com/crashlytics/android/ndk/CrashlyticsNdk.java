/*
 * Stand-in for the Crashlytics native crash kit: the app only hands an instance to Fabric.with.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
