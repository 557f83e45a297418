/*
 * Runs the app's network jobs end to end from its screens against a catalog HTTP server that is
 * started once for the JVM. The tests then check the list rows, provider columns, toasts, dialogs
 * and preferences that result. By default each AsyncTask's background work runs inline on the test
 * thread, while its results still wait on the paused main looper until it is idled. Two tests
 * instead queue the background work in a list, so they can look at the screen mid-job and run the
 * work later by hand. The helpers chain: settings stores credentials, refresh presses the toolbar
 * item and runs the started DownloadService itself, and rows and column read back what the list
 * and the provider show.
 */
package com.galreno.onebook.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.onebook.Books;
import com.galreno.onebook.DetailActivity;
import com.galreno.onebook.MainActivity;
import com.galreno.onebook.R;
import com.galreno.onebook.data.BooksTable;
import com.galreno.onebook.data.LibraryLoader;
import com.galreno.onebook.settings.SetPreferenceActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import catalog.CatalogServer;

/** Jobs that talk to the library's sites, run from the app's screens against the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    /**
     * Sets the onebook.site property before any test touches the app. A class run later in the
     * same JVM gets the same server, because startOnce only starts one while the property is
     * unset.
     */
    @BeforeClass
    public static void startCatalog() throws Exception {
        CatalogServer.startOnce();
    }

    /**
     * With the executor replaced by Runnable::run, doInBackground finishes inside the call that
     * starts the task, but onPostExecute is still posted to the main looper, which is why the
     * tests idle it before checking results.
     */
    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void settings(String user, String password) {
        // Commits synchronously so the values are in place before the activity or service reads
        // them; the limits are stored as text, as the settings screen's EditTextPreferences hold
        // them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("username_preference", user).putString("password_preference", password)
                .putString("book_checkout_limit", "21").putString("dvd_checkout_limit", "14").commit();
    }

    /** Drops the network and returns the one that was active. */
    static NetworkInfo goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network the app's connectivity checks fail, as the offline toasts show;
        // the returned info lets a test put the network back, as the checkout-period test does.
        shadowOf(cm).setActiveNetworkInfo(null);
        return active;
    }

    /** Presses Refresh, runs the download service it starts, and returns the messages it sent. */
    static List<String> refresh(MainActivity main) {
        // Idles first so that work the activity posted while starting up has run before the press.
        ShadowLooper.idleMainLooper();
        // Broadcasts pile up across refreshes within one test, so clearing them keeps only this
        // refresh's messages; without it the second and third refresh in refreshErrorPathsSayWhy
        // would see the earlier ones.
        shadowOf(main.getApplication()).clearBroadcastIntents();
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.option_refresh));
        List<String> messages = new ArrayList<>();
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        // No started service means the activity stopped before any download, for example with
        // missing credentials or no network, and the empty list is what those tests assert.
        if (intent == null) {
            return messages;
        }
        // Creating the service and calling onHandleIntent on the test thread means the whole
        // download has finished when this line returns.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
        // Runs whatever the service and its broadcasts posted to the main thread, such as the list
        // reload that the tests check afterward.
        ShadowLooper.idleMainLooper();
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            // Messages come back in send order, which the first test relies on: Initializing
            // first, Process complete last.
            messages.add(sent.getStringExtra(DownloadService.MSG));
        }
        return messages;
    }

    static String rows(MainActivity main) {
        // Builds each row view fresh from the adapter and joins title and wait text as "title =
        // wait\n", for example "River Songs = In Transit\n"; rows with an empty title are left
        // out, and an empty list gives "".
        ListView list = main.mListView;
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            if (!title.isEmpty()) {
                shown.append(title).append(" = ").append(((TextView) row.findViewById(R.id.est_wait)).getText()).append("\n");
            }
        }
        return shown.toString();
    }

    static String column(String title, String column) {
        // Matches the title exactly, so callers pass it as stored, including the double space that
        // slash removal leaves, as in "Garden Days  Cy Grower"; only the first matching row is
        // read.
        try (Cursor c = app().getContentResolver().query(BooksTable.CONTENT_URI, BooksTable.PROJECTION,
                "title = ?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    @Test
    public void refreshStoresEveryItemWithItsPageAndReloadsTheList() {
        settings("reader", "secret");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // One message per stage, in order; the counts 2 holds, 2 items out and 1 ready add up to
        // the five rows checked next.
        assertEquals(List.of("Initializing", "Login Success: Processing", "Found 2 Holds",
                "Found 2 items Checked out", "Found 1 items Ready", "Process complete"), refresh(main));
        // Each status gets its own wait text, for example a day count for the ready item,
        // "Overdue!" for the item past due and an estimate for the waiting hold.
        assertEquals("Garden Days  Cy Grower = Ready for Pickup! (5 days)\n"
                + "Quiet Hills = Overdue! (2 days)\n"
                + "Night Trains = Checked Out (Due 4 days)\n"
                + "River Songs = In Transit\n"
                + "The Long Wait  Ann Author = Est. 32 days\n", rows(main));
        // The isbn and desc columns appear only on each item's own page, so they show that the
        // refresh also fetched every item page.
        assertEquals("9780000001003", column("Garden Days  Cy Grower", "isbn"));
        assertEquals("A film about a river town.", column("River Songs", "desc"));
        assertEquals("4", column("River Songs", "estimated_wait"));
        // hold_cancel_id keeps the value that the holds page put in the hold's checkbox, which is
        // what the cancel form later sends back.
        assertEquals("5552", column("River Songs", "hold_cancel_id"));
        String updated = PreferenceManager.getDefaultSharedPreferences(app()).getString("last_updated", "");
        // last_updated is stored as month/day/year with a four-digit year and 12-hour time with AM
        // or PM, and the header shows the same string.
        assertTrue(updated.matches("\\d+/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M"));
        assertEquals(updated, ((TextView) main.findViewById(R.id.current_date)).getText().toString());
    }

    @Test
    public void refreshErrorPathsSayWhy() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Without credentials the menu press starts no service, so there are no messages, only the
        // missing-setting toast.
        assertTrue(refresh(main).isEmpty());
        assertEquals(main.getString(R.string.msg_missing_setting), ShadowToast.getTextOfLatestToast());

        settings("reader", "wrong");
        List<String> messages = refresh(main);
        // A refused login ends the messages and stores nothing, so the list stays empty.
        assertEquals("Login Failed!", messages.get(messages.size() - 1));
        assertEquals("", rows(main));

        // The offline check happens before any service starts, even with credentials present.
        goOffline();
        assertTrue(refresh(main).isEmpty());
        assertEquals(main.getString(R.string.msg_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testDataAddsTheSampleItemsWithOrWithoutTheDownload() {
        settings("reader", "secret");
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("test_data", true).putBoolean("test_data_only", true).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With test_data_only the download is skipped: three sample rows, one per status, and the
        // testing messages take the place of the download ones.
        assertEquals(List.of("Initializing", "Running Tests (no download)", "Testing complete"), refresh(main));
        assertEquals("[READY Example] = Ready for Pickup! (0 days)\n[OUT Example] = Due today!\n"
                + "[HOLD Example] = Est. 21 days\n", rows(main));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("test_data_only", false).commit();
        // With the download back on, the seventh message (index 6) is Process complete, and the 8
        // rows are the 3 samples plus the 5 items the download found in the first test.
        assertEquals("Process complete", refresh(main).get(6));
        assertEquals(8, rows(main).split("\n").length);
    }

    static PreferenceFragment settingsScreen() {
        return settingsScreen(Robolectric.setupActivity(SetPreferenceActivity.class));
    }

    static PreferenceFragment settingsScreen(SetPreferenceActivity activity) {
        // SetPreferenceActivity places its PreferenceFragment in android.R.id.content.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void lookUpPeriods(PreferenceFragment fragment) {
        Preference lookUp = fragment.findPreference("update_button");
        // Calls the update button's click listener directly instead of clicking a view.
        lookUp.getOnPreferenceClickListener().onPreferenceClick(lookUp);
    }

    static String periods(PreferenceFragment fragment) {
        lookUpPeriods(fragment);
        // Idles so that the lookup's result has reached both EditTextPreferences before their text
        // is read; the result reads book/dvd, for example "21/7".
        ShadowLooper.idleMainLooper();
        return ((EditTextPreference) fragment.findPreference("book_checkout_limit")).getText() + "/"
                + ((EditTextPreference) fragment.findPreference("dvd_checkout_limit")).getText();
    }

    @Test
    public void checkoutPeriodsComeFromTheLoanPageOrTheDefaults() {
        // Both periods on the loader instance shared through getInstance are set to zero before
        // the lookups below.
        LibraryLoader.getInstance().setBookCheckoutPeriod(0);
        LibraryLoader.getInstance().setDVDCheckoutPeriod(0);
        PreferenceFragment fragment = settingsScreen();
        NetworkInfo network = goOffline();
        // Offline, the lookup falls back to 22 book days and 15 dvd days and says so in a toast.
        assertEquals("22/15", periods(fragment));
        assertEquals("Network Unavailable: Using Defaults", ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // Back online, the periods come from the loan page, 21 and 7, and the dvd summary follows
        // the new value.
        assertEquals("21/7", periods(fragment));
        assertEquals("Checkout Period is set to 7 days", fragment.findPreference("dvd_checkout_limit").getSummary());
    }

    @Test
    public void checkoutPeriodLookupLeftMidwayDropsItsDialog() {
        List<Runnable> background = new ArrayList<>();
        // Background work is queued instead of run, so the progress dialog can be seen while the
        // job is pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<SetPreferenceActivity> controller = Robolectric.buildActivity(SetPreferenceActivity.class).setup();
        lookUpPeriods(settingsScreen(controller.get()));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Tearing the activity down dismisses the dialog while the job is still queued.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Running the queued job after the activity is gone still stores the dvd period in the
        // preferences.
        background.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(app()).getString("dvd_checkout_limit", ""));
    }

    @Test
    public void cancelHoldRemovesItOnTheCatalog() {
        settings("canceller", "letmein");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        refresh(main);
        // The canceller account starts with two waiting holds.
        assertEquals("Quiet Hills = Est. 28 days\nNight Trains = Est. 42 days\n", rows(main));

        Intent open = new Intent(app(), DetailActivity.class)
                .putExtra("id", Long.parseLong(column("Night Trains", "_id"))).putExtra("iStatus", 0);
        DetailActivity hold = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        hold.onOptionsItemSelected(((Toolbar) hold.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cancelHold));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming runs the cancel job, which sends the row's cancel id; the server drops the
        // hold with that id from the logged-in account.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Hold Cancelled: refresh to see results", ShadowToast.getTextOfLatestToast());
        assertTrue(hold.isFinishing());

        // The toast only asks for a refresh, so this second refresh is what shows the hold gone.
        refresh(main);
        assertEquals("Quiet Hills = Est. 28 days\n", rows(main));
    }

    @Test
    public void cancelHoldOfflineOnlySaysSo() {
        // The activity starts with just an id; the offline path needs nothing more.
        Activity hold = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", 1L)).setup().get();
        goOffline();
        hold.onOptionsItemSelected(((Toolbar) hold.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cancelHold));
        assertEquals(hold.getString(R.string.msg_network_unavailable), ShadowToast.getTextOfLatestToast());
        // No dialog of any kind was shown, because the network check comes before the
        // confirmation.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void cancelHoldFollowsItsActivityAcrossRecreation() {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Intent open = new Intent(app(), DetailActivity.class)
                .putExtra("id", Books.insert(0, "Kept Hold", 9, "Active")).putExtra("iStatus", 0);
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, open).setup();
        // startCancelHold is called directly, skipping the confirmation dialog, and the queued
        // background job keeps the cancel pending.
        controller.get().startCancelHold();
        Dialog firstProgress = ShadowDialog.getLatestDialog();
        assertTrue(firstProgress.isShowing());

        controller.recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(firstProgress.isShowing());
        assertTrue(progress.isShowing());
        // The new dialog's context wraps the recreated activity, so the job now reports to the
        // live instance rather than the destroyed one.
        assertSame(controller.get(), ((ContextWrapper) progress.getContext()).getBaseContext());

        background.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        // When the held job completes, it dismisses the new dialog and finishes the recreated
        // activity.
        assertTrue(controller.get().isFinishing());
    }
}
