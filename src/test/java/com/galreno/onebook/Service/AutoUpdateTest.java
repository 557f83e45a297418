/*
 * Robolectric tests for scheduled catalog updates: the settings screen's interval and the GCM
 * periodic task it maintains, the free version forced to manual, and a scheduled run that starts
 * DownloadService with the stored user and checkout periods and fills the list. A local catalog
 * server starts before the tests, and CatalogJobsTest supplies the application, settings screen
 * and row helpers.
 */
package com.galreno.onebook.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galreno.onebook.MainActivity;
import com.galreno.onebook.OneBook;
import com.galreno.onebook.settings.PreferencesFragment;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    @BeforeClass
    public static void startCatalog() throws Exception {
        // Runs before any test in the class; the last test downloads rows from this server.
        CatalogServer.startOnce();
    }

    static PeriodicTask scheduled() {
        // Looks up the periodic task under the repeat tag; null means nothing is scheduled.
        return GcmNetworkManager.getInstance(CatalogJobsTest.app()).getScheduledTask(TaskScheduler.GCM_REPEAT_TAG);
    }

    @Test
    public void freeVersionStaysManualAndCancelsTheTask() {
        // A stored interval of 6 and a directly scheduled task set up leftover state, which the
        // free version's settings screen is expected to reset to "0" and cancel.
        PreferenceManager.getDefaultSharedPreferences(CatalogJobsTest.app()).edit()
                .putString(PreferencesFragment.PREF_AUTOUPDATE_SETTING, "6").commit();
        TaskScheduler.scheduleRepeat(CatalogJobsTest.app(), 6, false, true);
        PreferenceFragment settings = CatalogJobsTest.settingsScreen();
        ListPreference interval = (ListPreference) settings.findPreference(PreferencesFragment.PREF_AUTOUPDATE_SETTING);
        assertEquals("0", interval.getValue());
        assertEquals("Free version limited to MANUAL ONLY.", interval.getSummary());
        // Battery and Wi-Fi options are expected disabled in the free version.
        assertFalse(settings.findPreference("pref_autoupdate_battery").isEnabled());
        assertFalse(settings.findPreference("pref_wifi_only").isEnabled());
        assertNull(scheduled());

        // Even choosing 12 and pressing the schedule button should leave the value at "0" with no
        // task.
        interval.setValue("12");
        Preference schedule = settings.findPreference("btn_scheduleupdatetask");
        schedule.getOnPreferenceClickListener().onPreferenceClick(schedule);
        assertEquals("0", interval.getValue());
        assertNull(scheduled());
    }

    @Test
    public void paidVersionSchedulesReschedulesAndCancels() {
        ((OneBook) CatalogJobsTest.app()).setAutoUpdates(true);
        PreferenceFragment settings = CatalogJobsTest.settingsScreen();
        ListPreference interval = (ListPreference) settings.findPreference(PreferencesFragment.PREF_AUTOUPDATE_SETTING);
        // With the checkboxes untouched, choosing "6" should schedule a 21600-second period on
        // unmetered networks without needing charging.
        interval.setValue("6");
        assertEquals("Set to: Every 6 hours", interval.getSummary());
        assertEquals(6 * 3600L, scheduled().getPeriod());
        assertEquals(PeriodicTask.NETWORK_STATE_UNMETERED, scheduled().getRequiredNetwork());
        assertFalse(scheduled().getRequiresCharging());

        ((CheckBoxPreference) settings.findPreference("pref_autoupdate_battery")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_wifi_only")).setChecked(false);
        // Toggling the boxes is expected to reschedule at once, now requiring charging and
        // accepting any network.
        assertTrue(scheduled().getRequiresCharging());
        assertEquals(PeriodicTask.NETWORK_STATE_ANY, scheduled().getRequiredNetwork());

        // "0" means manual, so the task should be cancelled.
        interval.setValue("0");
        assertNull(scheduled());

        // Writing 24 straight to preferences and calling onInitializeTasks checks that the
        // scheduler rebuilds the task from stored settings alone, giving 86400 seconds.
        PreferenceManager.getDefaultSharedPreferences(CatalogJobsTest.app()).edit()
                .putString(PreferencesFragment.PREF_AUTOUPDATE_SETTING, "24").commit();
        Robolectric.buildService(TaskScheduler.class).create().get().onInitializeTasks();
        assertEquals(24 * 3600L, scheduled().getPeriod());
    }

    @Test
    public void scheduledRunRefreshesWithTheStoredSettings() {
        CatalogJobsTest.settings("reader", "secret");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TaskScheduler scheduler = Robolectric.buildService(TaskScheduler.class).create().get();
        // Running the repeat tag should report success and start DownloadService with user
        // "reader" and periods of 21 and 14 days.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, scheduler.onRunTask(new TaskParams(TaskScheduler.GCM_REPEAT_TAG)));

        Intent intent = shadowOf(scheduler).getNextStartedService();
        assertEquals("reader", intent.getStringExtra(DownloadService.USER_ID));
        assertEquals(21, intent.getIntExtra(DownloadService.BOOK_PERIOD, 0));
        assertEquals(14, intent.getIntExtra(DownloadService.DVD_PERIOD, 0));
        // The service handles the intent directly on the test thread; idling the looper then lets
        // the main screen take in the new rows.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        // Five lines are expected from the catalog server's data.
        assertEquals(5, CatalogJobsTest.rows(main).split("\n").length);
    }
}
