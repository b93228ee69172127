/*
 * Stand-in for Google Analytics, an outside analytics service that is not rebuilt here: trackers
 * it hands out only log their hits through android.util.Log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    /**
     * Returns a new instance on each call, unlike the real singleton.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
