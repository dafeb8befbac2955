/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services analytics).
 * Only the members the app calls: getInstance(Context) and newTracker(String).
 * It sends nothing over the network; the trackers it makes log their hits locally.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /** Makes a new tracker for the given tracking id (e.g. "UA-XXXX-Y"). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
