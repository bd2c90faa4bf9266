// Stand-in for Google Analytics' Tracker: logs each hit with the screen name it was sent for, to
// Android's log and to standard output.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public static final String TAG = "GAv4-standin";
    private final Map<String, String> fields = new HashMap<>();

    Tracker(int configResId) {
        fields.put("&tid", String.valueOf(configResId));
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.i(TAG, "screenview " + all.get("&cd"));
        System.out.println(TAG + ": screenview " + all.get("&cd"));
    }
}
