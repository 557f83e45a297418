/*
 * Robolectric tests for the three item detail screens. Each test inserts a row through Books,
 * opens a screen on its id and status, and checks the text views, the toolbar menu and the intents
 * started by the library link, the store search button and navigation. Holds (status 0), ready
 * items (1) and checked-out items (2) are each opened with their matching activity.
 */
package com.galreno.onebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galreno.onebook.data.BooksDBHelper;
import com.galreno.onebook.data.BooksTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /**
     * Starts the screen with the "id" and "iStatus" extras and runs it through create, start and
     * resume, so its views are filled before any assertion.
     */
    static <T extends Activity> T open(Class<T> screen, long id, int status) {
        Intent intent = new Intent(Books.context(), screen).putExtra("id", id).putExtra("iStatus", status);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static Menu menu(Activity activity) {
        // Runs pending main-thread work first, so the toolbar menu is read after it has been
        // built.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Presses the "Find in store" button, the last view under the description, and returns the intent it starts. */
    static Intent storeSearch(Activity item) {
        // getNextStartedActivity removes the intent it returns, so each call in a test sees the
        // next newly started one.
        ViewGroup details = (ViewGroup) item.findViewById(R.id.desc).getParent();
        ((Button) details.getChildAt(details.getChildCount() - 1)).performClick();
        return shadowOf(item).getNextStartedActivity();
    }

    @Test
    public void holdShowsItsQueueAndDates() {
        // A wait of 33 and hold status "Active" are expected to give "Estimate 33 days" and "HOLD
        // - Active"; type "book" is expected in upper case before the author.
        DetailActivity hold = open(DetailActivity.class, Books.insert(0, "Hold Book", 33, "Active"), 0);
        assertEquals("Hold Book", text(hold, R.id.title));
        assertEquals("BOOK Ann Author", text(hold, R.id.author));
        assertEquals("HOLD - Active", text(hold, R.id.status));
        assertEquals("Hold 3 on 2 copies; Estimate 33 days", text(hold, R.id.information));
        assertEquals("Central Library", text(hold, R.id.pickup_location));
        assertEquals("01/02/2026", text(hold, R.id.hold_date_placed));
        assertEquals("02/03/2026", text(hold, R.id.date_expires));
        assertEquals("About Hold Book", text(hold, R.id.desc));
        assertEquals("FIC AUT", text(hold, R.id.call_number));
        // Only the hold screen is expected to offer cancelling; the ready test checks that this
        // item is absent.
        assertTrue(menu(hold).findItem(R.id.action_cancelHold) != null);
    }

    @Test
    public void readyShowsPickupAndExpiryWithoutCancel() {
        // Status 1 with an empty hold status; the status line is still expected to read READY FOR
        // PICKUP.
        ReadyActivity ready = open(ReadyActivity.class, Books.insert(1, "Ready Book", 5, ""), 1);
        assertEquals("Ready Book", text(ready, R.id.title));
        assertEquals("BOOK Ann Author", text(ready, R.id.author));
        assertEquals("READY FOR PICKUP", text(ready, R.id.status));
        assertEquals("Central Library", text(ready, R.id.pickup_location));
        assertEquals("01/02/2026", text(ready, R.id.hold_date_placed));
        assertEquals("02/03/2026", text(ready, R.id.date_expires));
        assertEquals("About Ready Book", text(ready, R.id.desc));
        assertNull(menu(ready).findItem(R.id.action_cancelHold));
    }

    @Test
    public void checkedOutStatusFollowsTheDaysLeft() {
        // The wait field acts as days left here: 5 gives "Due in 5 days", 0 gives "DUE TODAY!"
        // with empty information, and -3 gives "OVERDUE!" with the sign dropped in "Overdue by 3
        // days".
        int[] days = {5, 0, -3};
        String[][] expected = {{"CHECKED OUT", "Due in 5 days"}, {"DUE TODAY!", ""}, {"OVERDUE!", "Overdue by 3 days"}};
        for (int i = 0; i < days.length; i++) {
            // Each pass inserts a new row titled "Out 0" to "Out 2", so every screen reads its own
            // row.
            CheckedOutActivity out = open(CheckedOutActivity.class, Books.insert(2, "Out " + i, days[i], ""), 2);
            assertEquals("Out " + i, text(out, R.id.title));
            assertEquals(expected[i][0], text(out, R.id.status));
            assertEquals(expected[i][1], text(out, R.id.information));
            // The checked-out date is expected to show the stored date_placed, and the due date
            // date_due.
            assertEquals("01/02/2026", text(out, R.id.date_checkedout));
            assertEquals("03/04/2026", text(out, R.id.date_due));
            assertEquals("About Out " + i, text(out, R.id.desc));
        }
    }

    @Test
    public void linksOpenTheLibraryPageAndAStoreSearch() {
        Class<?>[] screens = {DetailActivity.class, ReadyActivity.class, CheckedOutActivity.class};
        // The loop index is both the row status and the screen index, pairing 0 with the hold
        // screen, 1 with ready and 2 with checked out.
        for (int status = 0; status < screens.length; status++) {
            @SuppressWarnings("unchecked")
            Activity item = open((Class<Activity>) screens[status], Books.insert(status, "Linked Book", 5, ""), status);
            // The library item should start a view intent on the row's url.
            item.onOptionsItemSelected(menu(item).findItem(R.id.action_openLibrary));
            Intent page = shadowOf(item).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("http://catalog.test/item/Linked_Book", page.getDataString());

            Intent search = storeSearch(item);
            assertEquals(Intent.ACTION_VIEW, search.getAction());
            // The search URI should end with the fixed ISBN as keywords; the data string doubles
            // as the failure message.
            assertTrue(search.getDataString(), search.getDataString().endsWith("keywords=9780000000001"));
        }
    }

    @Test
    public void itemsWithoutIsbnOrPageOpenAndSearchByTitle() {
        Class<?>[] screens = {DetailActivity.class, CheckedOutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // 2 * i gives status 0 and then 2, pairing a hold with DetailActivity and a checkout
            // with CheckedOutActivity.
            long id = Books.insert(2 * i, "Unlisted", 5, "");
            ContentValues missing = new ContentValues();
            // Written straight through the helper because the provider's update always throws;
            // this clears isbn and url, which insert always fills.
            missing.putNull("isbn");
            missing.putNull("url");
            new BooksDBHelper(Books.context()).getWritableDatabase()
                    .update(BooksTable.TABLE_NAME, missing, "_id = ?", new String[]{String.valueOf(id)});
            @SuppressWarnings("unchecked")
            Activity item = open((Class<Activity>) screens[i], id, 2 * i);
            assertEquals("Unlisted", text(item, R.id.title));
            item.onOptionsItemSelected(menu(item).findItem(R.id.action_openLibrary));
            // With no url stored, choosing the library item is expected to start nothing.
            assertNull(shadowOf(item).getNextStartedActivity());

            // Without an ISBN the search is expected to use the title as keywords.
            assertTrue(storeSearch(item).getDataString().endsWith("keywords=Unlisted"));
        }
    }

    @Test
    public void homeReturnsToTheMainScreen() {
        CheckedOutActivity out = open(CheckedOutActivity.class, Books.insert(2, "Out", 5, ""), 2);
        // A home item built from android.R.id.home; here it is expected to start MainActivity and
        // not only finish.
        out.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        // The toolbar's store item is expected to open StoreActivity.
        out.onOptionsItemSelected(menu(out).findItem(R.id.action_store));
        assertEquals(StoreActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }
}
