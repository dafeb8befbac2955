/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Play services analytics).
 * Only the members the app calls, under its obfuscated names:
 *   a(String)  = set screen name,
 *   a(boolean) = enable exception reporting, b(boolean) = enable auto activity tracking (no effect here),
 *   send(Map) and a(Map) = send a hit.
 * Nothing leaves the device: each hit is tagged with the tracking id and screen name and written to logcat.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4-stand-in";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name that is attached to the following hits. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    /** Sends a hit: logs it (no network). */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.d(TAG, "hit " + hit);
    }

    /** Same as send(Map), under the obfuscated name SessionActivity uses. */
    public void a(Map<String, String> params) {
        send(params);
    }
}
