package com.galreno.onebook.Service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;
import com.galreno.onebook.settings.PreferencesFragment;

public class TaskScheduler extends GcmTaskService {
    public static final long HOUR_SECONDS = 3600L;
    /**
     * The tag is fixed at "OneBook_Repeat[3600]"; schedule and cancel must use the same tag to act
     * on the same task.
     */
    public static final String GCM_REPEAT_TAG =
            "OneBook_Repeat[" + String.valueOf(HOUR_SECONDS) + "]";

    private static final String TAG = TaskScheduler.class.getSimpleName();

    @Override
    public void onInitializeTasks() {
        // Reschedule or cancel the repeating task according to the current preferences.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference holds the interval in hours as a string; "0" or a missing value turns
        // scheduled updates off. A non-numeric value throws NumberFormatException.
        Long update_interval = Long.valueOf(myPrefs.getString(PreferencesFragment.PREF_AUTOUPDATE_SETTING,"0"));
        Boolean isScheduled_update = update_interval > 0;
        if (isScheduled_update) {
            Boolean bBatteryOnly = myPrefs.getBoolean(PreferencesFragment.PREF_AUTOUPDATE_BATTERY,false);
            // Wi-Fi only defaults to true, while charging only defaults to false.
            Boolean bWifiOnly = myPrefs.getBoolean(PreferencesFragment.PREF_AUTOUPDATE_WIFI,true);
            scheduleRepeat(getApplicationContext(), update_interval, bBatteryOnly, bWifiOnly);
        } else {
            this.cancel(getApplicationContext());
        }

        // Tasks are rescheduled from the stored preferences each time the task service
        // reinitialises.
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        int taskResult = GcmNetworkManager.RESULT_SUCCESS;

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String user_id = myPrefs.getString("username_preference", "");
        String user_pw = myPrefs.getString("password_preference", "");
        // Checkout limits are stored as strings and parsed here; a non-numeric value throws before
        // the service starts.
        Integer book_period = Integer.parseInt(myPrefs.getString("book_checkout_limit", "21"));
        Integer dvd_period = Integer.parseInt(myPrefs.getString("dvd_checkout_limit", "14"));

        // Launch the download service
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra(DownloadService.USER_ID, user_id);
        intent.putExtra(DownloadService.USER_PW, user_pw);
        // The periods are boxed Integers, which resolve to the int putExtra overload, so
        // DownloadService can read them with getIntExtra.
        intent.putExtra(DownloadService.DVD_PERIOD, dvd_period);
        intent.putExtra(DownloadService.BOOK_PERIOD, book_period);
        startService(intent);

        // Success is reported as soon as the service is started; the download outcome itself is
        // not reported to the scheduler.
        return taskResult;
    }


    public static void scheduleRepeat(Context context, long repeat_hour, Boolean requiresCharging,
                                      Boolean wifiOnly) {
        /**
         * Schedule a repeating task.
         */
        long repeat_seconds = repeat_hour * HOUR_SECONDS;

        int network_state;
        if (wifiOnly) {
            network_state = PeriodicTask.NETWORK_STATE_UNMETERED;
        } else {
            network_state = PeriodicTask.NETWORK_STATE_ANY;
        }

        try {
            PeriodicTask periodic = new PeriodicTask.Builder()
                    //specify target service - must extend GcmTaskService
                    .setService(TaskScheduler.class)
                    //repeat every N hours
                    .setPeriod(repeat_seconds)
                    //specify how much earlier the task can be executed (in seconds)
                    .setFlex(30L)
                    //tag that is unique to this task (can be used to cancel task)
                    .setTag(GCM_REPEAT_TAG)
                    //whether the task persists after device reboot
                    .setPersisted(true)
                    //if another task with same tag is already scheduled, replace it with this task
                    .setUpdateCurrent(true)
                    //unmetered network when wifi only, otherwise any network
                    .setRequiredNetwork(network_state)
                    //whether to run only when charging
                    .setRequiresCharging(requiresCharging)
                    .build();

            GcmNetworkManager.getInstance(context).schedule(periodic);

            Log.v(TAG, "repeating task scheduled");

        } catch (Exception e) {
            Log.e(TAG, "scheduling failed");
            e.printStackTrace();
        }
    }

    public static void cancel(Context context) {
        /**
         * Cancel a repeating task.
         */
        GcmNetworkManager gcmm = GcmNetworkManager.getInstance(context);
        // The service class must match the one used in scheduleRepeat for the cancel to find the
        // task.
        gcmm.cancelTask(GCM_REPEAT_TAG, TaskScheduler.class);
    }

}
