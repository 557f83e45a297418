/*
 * Checks the pure rules the lists rest on, without any screen: LibraryLoader's static hold-wait
 * and day-count arithmetic and its title cleanup. It also checks the BookProvider's answers
 * through a ContentResolver, including the single-row address, sort order, MIME types and
 * clearing. Rows come from Books.insert, whose third argument lands in estimated_wait, as the
 * ascending sort shows.
 */
package com.galreno.onebook.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galreno.onebook.Books;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import catalog.CatalogServer;

/** The rules the lists rest on: hold waits, day counts, titles and the provider's addresses. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Starts the server for this class; startOnce returns the existing address if another class
     * already started it.
     */
    @BeforeClass
    public static void startCatalog() throws Exception {
        // LibraryLoader's singleton reads onebook.site once, when the class is first used.
        CatalogServer.startOnce();
    }

    @Test
    public void holdWaitIsPositionOverCopiesTimesTheLoanPeriodRounded() {
        // The result is the second argument over the first, times the third: 3/4 × 15 = 11.25
        // gives 11, and 5/2 × 22 = 55; a zero in any argument gives -1.
        assertEquals(11, LibraryLoader.CalculateHoldWait(4, 3, 15));
        assertEquals(55, LibraryLoader.CalculateHoldWait(2, 5, 22));
        assertEquals(-1, LibraryLoader.CalculateHoldWait(0, 3, 15));
        assertEquals(-1, LibraryLoader.CalculateHoldWait(2, 0, 15));
        assertEquals(-1, LibraryLoader.CalculateHoldWait(2, 3, 0));
    }

    @Test
    public void daysFromTodayArePositiveInThePastAndMinusOneWhenUnreadable() {
        // Dates are written as MM/dd/yyyy in the US locale and a day is 24 hours of milliseconds,
        // so 3 days back gives 3 and 40 days ahead gives -40.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        long day = 24L * 3600 * 1000;
        assertEquals(0, LibraryLoader.daysFromToday(format.format(new Date())));
        assertEquals(3, LibraryLoader.daysFromToday(format.format(new Date(System.currentTimeMillis() - 3 * day))));
        assertEquals(-40, LibraryLoader.daysFromToday(format.format(new Date(System.currentTimeMillis() + 40 * day))));
        assertEquals(-1, LibraryLoader.daysFromToday("Expires soon"));
    }

    @Test
    public void titlesLoseTheirSlashes() {
        LibraryLoader loader = LibraryLoader.getInstance();
        // The middle slash goes and the trailing " /" goes whole, leaving two spaces between the
        // words, while a trailing space with no slash is kept.
        assertEquals("Title  Name", loader.cleanTitle("Title / Name /"));
        assertEquals("Plain Title ", loader.cleanTitle("Plain Title "));
    }

    @Test
    public void providerServesTheListOneRowAndTheirTypes() {
        ContentResolver resolver = Books.context().getContentResolver();
        long first = Books.insert(0, "First", 9, "Active");
        long second = Books.insert(2, "Second", 1, "");
        // Appending the returned id to CONTENT_URI addresses that one row.
        try (Cursor one = resolver.query(Uri.parse(BooksTable.CONTENT_URI + String.valueOf(second)),
                BooksTable.PROJECTION, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("Second", one.getString(one.getColumnIndex("title")));
        }
        // Second (wait 1) sorts before First (wait 9); column 0 holds the id that insert returned.
        try (Cursor all = resolver.query(BooksTable.CONTENT_URI, BooksTable.PROJECTION, null, null, "estimated_wait asc")) {
            all.moveToFirst();
            assertEquals(second, all.getLong(0));
            all.moveToNext();
            assertEquals(first, all.getLong(0));
        }
        assertEquals(BooksTable.CONTENT_TYPE, resolver.getType(BooksTable.CONTENT_URI));
        assertEquals(BooksTable.CONTENT_ITEM_TYPE, resolver.getType(Uri.parse(BooksTable.CONTENT_URI + "7")));
        // A path the provider does not know has no type.
        assertNull(resolver.getType(Uri.parse("content://com.galreno.onebook.provider.BookProvider/other")));

        // clearDB empties the table that the provider reads.
        new BooksDBHelper(Books.context()).clearDB();
        try (Cursor none = resolver.query(BooksTable.CONTENT_URI, BooksTable.PROJECTION, null, null, null)) {
            assertEquals(0, none.getCount());
        }
    }
}
