package com.galreno.onebook;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what every screen shares: the analytics tracker, the state of the two upgrades (false
 * until bought) and the running CustomAsyncTasks, which are handed from an activity that is being
 * recreated to its new instance.
 */
public class OneBook extends Application {
    /**
     * The debug section of the settings unlocks the upgrades, so it stays hidden in the build.
     */
    private static final boolean DEBUG_STATUS = false;

    private Tracker mTracker;
    private Boolean mNoAds = false;
    private Boolean mAutoUpdates = false;
    private final List<CustomAsyncTask<?, ?, ?>> mTasks = new ArrayList<CustomAsyncTask<?, ?, ?>>();

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public Boolean noAds() {
        return mNoAds;
    }

    public void set_noAds(Boolean noAds) {
        mNoAds = noAds;
    }

    public Boolean autoUpdates() {
        return mAutoUpdates;
    }

    public void setAutoUpdates(Boolean autoUpdates) {
        mAutoUpdates = autoUpdates;
    }

    public Boolean getDebugStatus() {
        return DEBUG_STATUS;
    }

    void addTask(CustomAsyncTask<?, ?, ?> task) {
        mTasks.add(task);
    }

    void removeTask(CustomAsyncTask<?, ?, ?> task) {
        mTasks.remove(task);
    }

    /**
     * Lets go of the activity in every task it started; the tasks keep running.
     */
    public void detach(Activity activity) {
        for (CustomAsyncTask<?, ?, ?> task : mTasks) {
            if (task.mActivity == activity) {
                task.mActivity = null;
                task.onActivityDetached();
            }
        }
    }

    /**
     * Hands the detached tasks that an activity of the same class started to this instance.
     */
    public void attach(Activity activity) {
        for (CustomAsyncTask<?, ?, ?> task : mTasks) {
            if (task.mActivity == null && task.mActivityClass == activity.getClass()) {
                task.mActivity = activity;
                task.onActivityAttached();
            }
        }
    }
}
