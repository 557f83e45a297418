/*
 * Stand-in for Google Play services' GCM TaskParams: the tag of the task that is run.
 */
package com.google.android.gms.gcm;

public class TaskParams {
    private final String mTag;

    public TaskParams(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
