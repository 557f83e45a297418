/*
 * Stand-in for Google Play services' GcmTaskService: a Service whose tasks GCM would run through
 * onRunTask. Here nothing runs them on a timer; a caller plays GCM's part.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
