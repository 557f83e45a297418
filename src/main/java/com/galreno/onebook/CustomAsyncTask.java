package com.galreno.onebook;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask that follows its activity across recreation: OneBook detaches it from the old
 * instance and attaches it to the new one, so its dialogs always belong to mActivity.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected Activity mActivity;
    final Class<? extends Activity> mActivityClass;
    private final OneBook mApp;

    public CustomAsyncTask(Activity activity) {
        mActivity = activity;
        mActivityClass = activity.getClass();
        mApp = (OneBook) activity.getApplication();
    }

    @Override
    protected void onPreExecute() {
        mApp.addTask(this);
    }

    @Override
    protected void onPostExecute(Result result) {
        mApp.removeTask(this);
    }

    @Override
    protected void onCancelled() {
        mApp.removeTask(this);
    }

    protected void onActivityDetached() {
    }

    protected void onActivityAttached() {
    }
}
