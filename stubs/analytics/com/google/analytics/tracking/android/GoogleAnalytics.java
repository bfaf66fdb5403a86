// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean dryRun;
    private Tracker defaultTracker;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Each call makes a new Tracker with a hit list of its own, even for a tracking id seen
     * before; the v3 library keeps one Tracker per tracking id and hands it back.
     */
    public Tracker getTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setDefaultTracker(Tracker tracker) {
        defaultTracker = tracker;
    }
}
