/*
 * Builds the settings screen from the preferences XML and keeps each summary line in step with the
 * stored login, checkout-period and auto-update values. While the fragment is resumed it listens
 * for shared-preference changes. Checkout and login keys refresh their summaries, and auto-update
 * keys cancel or reschedule the background work through TaskScheduler. The update button starts an
 * AsyncTask that loads checkout periods on a worker thread and writes them back into the
 * preferences. When there is no network, that task uses the loader's current values instead.
 */
package com.galreno.onebook.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.galreno.onebook.OneBook;
import com.galreno.onebook.R;
import com.galreno.onebook.Service.TaskScheduler;
import com.galreno.onebook.data.LibraryLoader;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Lets onPostExecute reach the dialog opened in onPreExecute; it is nulled after dismissal, or
     * when the screen is destroyed first, so a later run starts clean.
     */
    private ProgressDialog progDialog;

    /**
     * These keys must match those declared in the preferences XML, or findPreference cannot locate
     * the widgets that use them.
     */
    public static String PREF_AUTOUPDATE_SETTING = "pref_autoupdate_setting";
    public static String PREF_AUTOUPDATE_BATTERY = "pref_autoupdate_battery";
    public static String PREF_AUTOUPDATE_WIFI = "pref_wifi_only";

    /**
     * Cached in onCreate; the code below depends on the application object being a OneBook.
     */
    OneBook m_appPointer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load preferences with layout we created in xml
        addPreferencesFromResource(R.xml.preferences);

        m_appPointer = (OneBook) getActivity().getApplication();


        //Setup Back Button
        ActionBar actionBar = ((SetPreferenceActivity)getActivity()).getSupportActionBar();
        // The host activity may not supply a support action bar, so the back arrow and title are
        // set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Settings");
        }

        Preference update_button = findPreference("update_button");
        update_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A new task is built on each click because an AsyncTask instance can be executed
                // only once.
                new AsyncLoadCheckoutPeriods().execute();
                return false;
            }
        });

        Preference btn_scheduleupdatetask = findPreference("btn_scheduleupdatetask");
        btn_scheduleupdatetask.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                scheduleAutoUpdate();
                return false;
            }
        });

        //First - set the displayed summaries to reflect the actual state of the login data.
        setLoginInfoSummaries();

        //Second, display the stored checkout values
        setCheckoutPreferenceSummary("book_checkout_limit");
        setCheckoutPreferenceSummary("dvd_checkout_limit");

        //Third, Set the autoupdate displays
        setUpdateCategoryDisplay();

        //Fourth, set the autoupdate actual settings.
        scheduleAutoUpdate();

        //5th -- check if the debug section should be visible.
        displayDebugItems(m_appPointer.getDebugStatus());

    }

    /**
     * Disabling removes the debug category from the screen for good in this fragment instance,
     * since nothing adds it back; passing true leaves the category as loaded.
     */
    public void displayDebugItems(Boolean enabled){
        PreferenceCategory debugCategory = (PreferenceCategory) findPreference("debug");
        if(!enabled){
            debugCategory.removeAll();
            PreferenceScreen mainPrefScreen = getPreferenceScreen();
            mainPrefScreen.removePreference(debugCategory);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy(){
        // If the screen closes while the lookup is still running, the dialog is dismissed here so
        // it does not outlive its window, and the field is cleared so onPostExecute skips it.
        if(progDialog != null) {
            progDialog.dismiss();
            progDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        // This mirrors the registration in onResume, so while the fragment is paused no summaries
        // are refreshed by edits.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    public void setLoginInfoSummaries(){
        EditTextPreference userpref = (EditTextPreference)findPreference("username_preference");
        String username = userpref.getText();
        // getText returns null when no value has been stored; it is treated like an empty string,
        // so both summaries then read NOT SET. The password itself is never shown.
        if(username == null) { username = ""; }
        userpref.setSummary(username.length()==0 ? "Username is NOT SET" : "Username set to: "+username);

        EditTextPreference pwpref = (EditTextPreference)findPreference("password_preference");
        String pass = pwpref.getText();
        if(pass == null) { pass = "";}
        pwpref.setSummary(pass.length()>0 ? "Password is set" : "Password is NOT SET");
    }

    public void setUpdateCategoryDisplay(){
        String update_chooser_summary;
        ListPreference update_chooser = (ListPreference) findPreference(PREF_AUTOUPDATE_SETTING);
        CheckBoxPreference battery = (CheckBoxPreference) findPreference(PREF_AUTOUPDATE_BATTERY);
        CheckBoxPreference wifi_only = (CheckBoxPreference) findPreference(PREF_AUTOUPDATE_WIFI);

        // When the application does not allow automatic updates, the chooser is forced back to the
        // default value from resources before the summary is built.
        if(!((OneBook)getActivity().getApplication()).autoUpdates()){
            update_chooser.setValue(getString(R.string.bg_refresh_values_default));
            update_chooser_summary = "Free version limited to MANUAL ONLY.";
        }else {
            update_chooser_summary = "Set to: " + update_chooser.getEntry();
        }

        //And, set children buttons to reflect parents choice
        Long update_interval = Long.valueOf(update_chooser.getValue());
        // Chooser values must parse as whole numbers; for example, "0" disables the battery and
        // Wi-Fi options, while any positive value enables them.
        Boolean isScheduled_update = update_interval > 0;
        battery.setEnabled(isScheduled_update);
        wifi_only.setEnabled(isScheduled_update);

        update_chooser.setSummary(update_chooser_summary);
    }

    //This is whenever a change is detected, so it can schedule the refresh to check battery and wifi selections.
    public void scheduleAutoUpdate(){
        // Running the display update first applies any reset to the default before the interval is
        // read below, so a restricted version never schedules a repeat.
        setUpdateCategoryDisplay();

        ListPreference update_chooser = (ListPreference) findPreference(PREF_AUTOUPDATE_SETTING);
        CheckBoxPreference battery = (CheckBoxPreference) findPreference(PREF_AUTOUPDATE_BATTERY);
        CheckBoxPreference wifi_only = (CheckBoxPreference) findPreference(PREF_AUTOUPDATE_WIFI);

        Long update_interval = Long.valueOf(update_chooser.getValue());
        Boolean isScheduled_update = update_interval > 0;

        // An interval of zero or less cancels scheduled work; a positive interval schedules a
        // repeat that also takes the current battery and Wi-Fi checkbox states.
        if (!isScheduled_update) {
            TaskScheduler.cancel(getActivity().getApplicationContext());
        } else {
            TaskScheduler.scheduleRepeat(getActivity().getApplicationContext(), update_interval, battery.isChecked(), wifi_only.isChecked());
        }
        // This refreshes the chooser summary and the enabled state of the checkboxes again after
        // scheduling.
        setUpdateCategoryDisplay();
    }

    /**
     * For example, a stored value of "14" gives "Checkout Period is set to 14 days", while a
     * missing or empty value gives NOT SET.
     */
    public void setCheckoutPreferenceSummary(String preference_name){
        EditTextPreference pref = (EditTextPreference)findPreference(preference_name);
        String value = pref.getText();
        if(value == null) { value = ""; }
        if(value.length()>0){
            pref.setSummary("Checkout Period is set to "+value + " days");
        }else{
            pref.setSummary("Checkout Period is NOT SET");
        }
    }

    /**
     * setText also persists the value, so while the listener is registered the same summary is
     * refreshed a second time through onSharedPreferenceChanged; the direct call covers the case
     * where it is not registered.
     */
    public void setBookLimit(int value){
        EditTextPreference book_limit = (EditTextPreference) findPreference("book_checkout_limit");
        book_limit.setText(String.valueOf(value));
        setCheckoutPreferenceSummary("book_checkout_limit");
    }

    public void setDVDLimit(int value){
        EditTextPreference dvd_limit = (EditTextPreference) findPreference("dvd_checkout_limit");
        dvd_limit.setText(String.valueOf(value));
        setCheckoutPreferenceSummary("dvd_checkout_limit");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Keys are matched without regard to case and checked in this order; a key that matches
        // none of the branches is ignored.
        if (key.compareToIgnoreCase("book_checkout_limit") == 0 ||
                key.compareToIgnoreCase("dvd_checkout_limit") == 0) {
            setCheckoutPreferenceSummary(key);
        } else if (key.compareToIgnoreCase("username_preference") == 0 || key.compareToIgnoreCase("password_preference") == 0) {
            setLoginInfoSummaries();
        } else if (autoUpdatePreferenceChanged(key)) {
            scheduleAutoUpdate();
        }
        else if(key.compareToIgnoreCase("btn_SetNoAds") == 0){
            //Get the ads preference and apply its value.
            CheckBoxPreference noAds = (CheckBoxPreference)findPreference(key);
            ((OneBook) getActivity().getApplication()).set_noAds(noAds.isChecked());
        }
        else if(key.compareToIgnoreCase("btn_SetAutoUpdate") == 0){
            // This only updates the application flag; the chooser is reset the next time
            // setUpdateCategoryDisplay runs.
            CheckBoxPreference autoUpdate = (CheckBoxPreference)findPreference(key);
            ((OneBook) getActivity().getApplication()).setAutoUpdates(autoUpdate.isChecked());
        }
    }

    //This returns true if the user changed one of these preference choices.
    public Boolean autoUpdatePreferenceChanged(String key){
        if (key.compareToIgnoreCase(PREF_AUTOUPDATE_WIFI) == 0 ||
                key.compareToIgnoreCase(PREF_AUTOUPDATE_BATTERY) == 0 ||
                key.compareToIgnoreCase(PREF_AUTOUPDATE_SETTING) == 0) {
            return true;
        }
        return false;
    }

    public Boolean checkInternet(){
        ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = conMgr.getActiveNetworkInfo();

        // Both flags must be true; with no active network, getActiveNetworkInfo returns null and
        // the result is false.
        Boolean networkConnected = false;
        Boolean networkAvailable = false;
        if(net_info != null){
            networkConnected = net_info.isConnected();
            networkAvailable = net_info.isAvailable();
        }
        if(networkConnected && networkAvailable){
            return true;
        }
        return false;
    }

    private class AsyncLoadCheckoutPeriods extends AsyncTask<Void, Void, Void> {
        /**
         * This is taken when the task object is built on click, so the UI-thread callbacks and the
         * worker thread use the same loader.
         */
        LibraryLoader mLibraryLoader = LibraryLoader.getInstance(); //Shared LibraryLoader instance used by this task.

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before any background work. Cancelling here means
            // onPostExecute is not called for this run, so no dialog is shown and the limits come
            // from the loader's existing values.
            if (!checkInternet()) {
                Toast.makeText(getActivity(), "Network Unavailable: Using Defaults", Toast.LENGTH_SHORT).show();
                setBookLimit(mLibraryLoader.getBookCheckoutPeriod());
                setDVDLimit(mLibraryLoader.getDVDCheckoutPeriod());
                cancel(true);
            } else {
                // The dialog is kept in the fragment field so that either onPostExecute or
                // onDestroy can dismiss it.
                progDialog = ProgressDialog.show(getActivity(), "Updating...", "Looking up Checkout Periods, Please wait.");
                super.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread; the result stays in the loader rather than being returned,
            // and is read back in onPostExecute.
            mLibraryLoader.loadCheckoutPeriods();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(progDialog != null) {
                progDialog.dismiss();
                progDialog = null;
            }
            // Back on the UI thread, the values the loader now holds are written into both limit
            // preferences and their summaries.
            setBookLimit(mLibraryLoader.getBookCheckoutPeriod());
            setDVDLimit(mLibraryLoader.getDVDCheckoutPeriod());
        }
    }

}
