// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves.
package com.google.analytics.tracking.android;

/**
 * Nothing is dispatched: the stand-in Tracker keeps its hits.
 */
public class GAServiceManager {

    private static final GAServiceManager instance = new GAServiceManager();

    private int dispatchPeriod;

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        dispatchPeriod = dispatchPeriodInSeconds;
    }
}
