/*
 * Stand-in for Google Analytics' Tracker: nothing is sent anywhere; each hit is logged with the
 * screen name that was set last.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private String mScreenName = "";

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, mScreenName + " " + hit);
    }
}
