/*
 * Stand-in for Google Play services' GcmNetworkManager: keeps the scheduled tasks by tag, one
 * keeper for the whole application, and runs none of them itself.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager sInstance;
    private final Map<String, PeriodicTask> mTasks = new HashMap<String, PeriodicTask>();

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager();
        }
        return sInstance;
    }

    public synchronized void schedule(PeriodicTask task) {
        mTasks.put(task.getTag(), task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        PeriodicTask task = mTasks.get(tag);
        if (task != null && task.getServiceName().equals(service.getName())) {
            mTasks.remove(tag);
        }
    }

    public synchronized PeriodicTask getScheduledTask(String tag) {
        return mTasks.get(tag);
    }
}
