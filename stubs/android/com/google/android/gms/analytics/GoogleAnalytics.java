// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves:
// only the members the app calls. Trackers log what they are sent instead of reporting it.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId is the tracker's XML configuration; the stand-in keeps only its id. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
