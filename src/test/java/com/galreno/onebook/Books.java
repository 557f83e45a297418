/*
 * Test helpers that write rows into the books provider and store the four settings the main screen
 * checks. Every row gets the same fixed author, call number, ISBN, dates and pickup place, and
 * only status, title, wait and hold status vary. Tests assert on those fixed values as known text.
 */
package com.galreno.onebook;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.galreno.onebook.data.BooksTable;

import org.robolectric.RuntimeEnvironment;

/** Test helper: rows stored through the app's provider, and the settings a user would type. */
public final class Books {
    public static Context context() {
        // The Robolectric application; tests cast it to OneBook to set upgrade flags.
        return RuntimeEnvironment.getApplication();
    }

    /** Stores one row as LibraryLoader does and returns its id. */
    public static long insert(int status, String title, int wait, String holdStatus) {
        ContentValues cv = new ContentValues();
        cv.put("item_status", status);
        cv.put("title", title);
        cv.put("author", "Ann Author");
        cv.put("type", "book");
        // Spaces in the title become underscores, so "Linked Book" gets a url ending in
        // "Linked_Book".
        cv.put("url", "http://catalog.test/item/" + title.replace(' ', '_'));
        cv.put("call_number", "FIC AUT");
        cv.put("isbn", "9780000000001");
        cv.put("isbn2", "");
        cv.put("desc", "About " + title);
        cv.put("date_placed", "01/02/2026");
        cv.put("date_expires", "02/03/2026");
        // Position 3 and 2 copies are what the hold screen is expected to show as "Hold 3 on 2
        // copies".
        cv.put("position", 3);
        cv.put("num_copies", 2);
        cv.put("estimated_wait", wait);
        cv.put("hold_status", holdStatus);
        // Only status 0 rows get a cancel id; "Hold Book" gives "hold-Hold_Book", and other
        // statuses store an empty string.
        cv.put("hold_cancel_id", status == 0 ? "hold-" + title.replace(' ', '_') : "");
        cv.put("pickup_location", "Central Library");
        cv.put("date_due", "03/04/2026");
        cv.put("date_returned", "");
        // The provider returns the new row's URI, and parseId takes its trailing id, which tests
        // pass to the detail screens.
        return ContentUris.parseId(context().getContentResolver().insert(BooksTable.CONTENT_URI, cv));
    }

    public static void settings(String user, String password, String bookDays, String dvdDays) {
        // The day limits are stored as strings, so a non-number such as "days" can be written to
        // test validation; commit writes before returning.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("username_preference", user)
                .putString("password_preference", password)
                .putString("book_checkout_limit", bookDays)
                .putString("dvd_checkout_limit", dvdDays)
                .commit();
    }

    private Books() {
    }
}
