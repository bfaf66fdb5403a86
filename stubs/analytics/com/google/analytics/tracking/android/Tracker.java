// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the hits it is sent and logs them instead of sending them anywhere.
 */
public class Tracker {

    private static final String TAG = "GAV3";

    private final String trackingId;
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        hits.add(params);
        Log.i(TAG, "hit for " + trackingId + ": " + params);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
