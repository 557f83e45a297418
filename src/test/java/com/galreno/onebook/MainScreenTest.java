/*
 * Robolectric tests for the main screen: how list rows from stored data are ranked and worded, the
 * last-updated text and ad banner, the settings checks with their toasts, and the screens started
 * by list rows, the home button and drawer items. Each test writes its rows and settings through
 * Books before building MainActivity, so the screen reads them when it is created.
 */
package com.galreno.onebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.onebook.settings.SetPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static String row(ListView list, int position, int viewId) {
        // Builds a fresh row view from the adapter instead of reading list children, so rows
        // outside the visible area can be checked too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void listRanksRowsWithStatusTextFillerRowsDateAndBanner() {
        // Complete settings keep the screen from showing the missing-settings toast and opening
        // settings, which another test covers.
        Books.settings("reader", "secret", "21", "14");
        // The stored last-updated text is expected verbatim in the current_date view.
        PreferenceManager.getDefaultSharedPreferences(Books.context()).edit()
                .putString("last_updated", "3/07/2026 02:05 PM").commit();
        // Rows go in out of order; the expected array below is the order the list must rank them
        // in.
        Books.insert(0, "Long Hold", 40, "Active");
        Books.insert(2, "Far Due", 12, "");
        Books.insert(0, "Moving Hold", 10, "In Transit");
        Books.insert(2, "Late Book", -3, "");
        Books.insert(0, "Soon Hold", 2, "Active");
        Books.insert(2, "Due Book", 0, "");
        Books.insert(1, "Ready Book", 4, "");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.mListView;
        // Expected ranking: ready first, then the overdue and due-today checkouts, then holds by
        // increasing wait (2, 10 in transit, 40), and last the checkout due in 12 days. A wait of
        // 2 reads "Est. any day", and -3 shows as "Overdue! (3 days)".
        String[][] expected = {
                {"Ready Book", "Ready for Pickup! (4 days)"},
                {"Late Book", "Overdue! (3 days)"},
                {"Due Book", "Due today!"},
                {"Soon Hold", "Est. any day"},
                {"Moving Hold", "In Transit"},
                {"Long Hold", "Est. 40 days"},
                {"Far Due", "Checked Out (Due 12 days)"},
        };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], row(list, i, R.id.title));
            assertEquals(expected[i][1], row(list, i, R.id.est_wait));
        }
        // More adapter entries than stored rows means filler rows follow; the first one has an
        // empty title and wait.
        assertTrue(list.getAdapter().getCount() > expected.length);
        assertEquals("", row(list, expected.length, R.id.title));
        assertEquals("", row(list, expected.length, R.id.est_wait));
        assertEquals("3/07/2026 02:05 PM", ((TextView) main.findViewById(R.id.current_date)).getText().toString());
        // The banner is expected visible here because noAds starts false.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void noAdsHidesTheBanner() {
        ((OneBook) Books.context()).set_noAds(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void missingSettingsSayWhichAndOpenTheSettingsScreen() {
        // With no settings stored, creating the screen should show a toast and start the settings
        // screen.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("No Settings are set, please go to the Settings screen", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetPreferenceActivity.class.getName(), next.getComponent().getClassName());

        // checkSettings is then called directly with one fault at a time: an empty password, then
        // the non-numeric DVD limit "days", then all valid.
        Books.settings("reader", "", "21", "14");
        assertFalse(main.checkSettings());
        assertEquals("Username and Password are not set.", ShadowToast.getTextOfLatestToast());
        Books.settings("reader", "secret", "21", "days");
        assertFalse(main.checkSettings());
        assertEquals("Checkout time-periods are not set.", ShadowToast.getTextOfLatestToast());
        Books.settings("reader", "secret", "21", "14");
        assertTrue(main.checkSettings());
    }

    @Test
    public void rowsOpenTheirDetailScreenAndFillerRowsNothing() {
        Books.settings("reader", "secret", "21", "14");
        Books.insert(0, "A Hold", 30, "Active");
        Books.insert(1, "A Ready", 2, "");
        Books.insert(2, "An Out", 9, "");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.mListView;
        // Rows are expected in rank order ready, hold, checked out, unlike the insert order; each
        // click should start the matching screen with that row's adapter id as "id".
        Class<?>[] screens = {ReadyActivity.class, DetailActivity.class, CheckedOutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(list.getAdapter().getItemId(i), next.getLongExtra("id", 0));
        }
        // Position 3 is past the three stored rows; clicking it with id -1 should start nothing.
        list.performItemClick(null, 3, -1);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void homeOpensTheDrawerAndDrawerItemsOpenTheirScreens() {
        Books.settings("reader", "secret", "21", "14");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        // Home is expected to open the drawer from the start edge.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Runs one second of queued main-thread work so the opening can proceed before it is
        // settled below.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        drawer.computeScroll(); // no drawing here, so the slide is settled by hand
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        int[] items = {R.id.action_store, R.id.action_settings, R.id.option_about};
        Class<?>[] screens = {StoreActivity.class, SetPreferenceActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Triggering each drawer item by id should start store, settings and about in turn.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
