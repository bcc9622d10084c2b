// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android.GoogleAnalytics): one
// tracker per id, kept so a run can read what each was given.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    public static final Map<String, Tracker> trackers = new HashMap<>();
    public boolean debug;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Tracker getTracker(String trackingId) {
        return trackers.computeIfAbsent(trackingId, id -> new Tracker());
    }
}
