/*
 * Defines the schema of the single books table: column names, integer status codes, the content
 * URI and MIME types that address it through a provider, and a CREATE TABLE statement built from
 * those names. Static helpers create the table, and both upgrade and clear drop it and then create
 * it again, so a version change or a clear loses every row. PROJECTION and EMPTY_ROW are parallel
 * arrays of equal length.
 */
package com.galreno.onebook.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class BooksTable {
    public static final String TABLE_NAME = "books";
    /**
     * _id is the row-key name that Android cursor adapters expect; the create statement makes it
     * the autoincrement primary key.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOKSTATUS = "item_status";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_CALLNUM = "call_number";
    public static final String COLUMN_ISBN = "isbn";
    public static final String COLUMN_ISBN2 = "isbn2";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_DATEPLACED = "date_placed";
    public static final String COLUMN_DATEEXPIRE = "date_expires";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_NUMCOPIES = "num_copies";
    public static final String COLUMN_ESTWAIT = "estimated_wait";
    public static final String COLUMN_HOLDSTATUS = "hold_status";
    public static final String COLUMN_HOLDCANCELID = "hold_cancel_id";
    public static final String COLUMN_PICKUPLOC = "pickup_location";
    public static final String COLUMN_DATEDUE = "date_due";
    public static final String COLUMN_DATERET = "date_returned";

    /*  TODO: Add a 'refreshed' column to track whether book item was updated
              after last pull of library data
    */

    public static final int BOOKSTATUS_HOLD = 0;
    /**
     * Codes stored in the item_status column: HOLD 0, READY 1, OUT 2, RETURNED 3.
     */
    public static final int BOOKSTATUS_READY = 1;
    public static final int BOOKSTATUS_OUT = 2;
    public static final int BOOKSTATUS_RETURNED = 3;

    /**
     * Directory URI for the whole table; CONTENT_TYPE describes a set of rows and
     * CONTENT_ITEM_TYPE a single row, after the vnd.android.cursor dir and item convention.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.galreno.onebook.provider.BookProvider/books/");
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.galreno.books";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.galreno.book";
    /**
     * Lists all twenty columns in the order the create statement defines them; EMPTY_ROW must keep
     * this order and length so each value falls under the right column.
     */
    public static final String[] PROJECTION =
            new String[]{COLUMN_ID, COLUMN_BOOKSTATUS, COLUMN_TITLE, COLUMN_AUTHOR, COLUMN_TYPE,
                    COLUMN_URL, COLUMN_CALLNUM, COLUMN_ISBN, COLUMN_ISBN2, COLUMN_DESC, COLUMN_DATEPLACED,
                    COLUMN_DATEEXPIRE, COLUMN_POSITION, COLUMN_NUMCOPIES, COLUMN_ESTWAIT, COLUMN_HOLDSTATUS,
                    COLUMN_HOLDCANCELID,COLUMN_PICKUPLOC,COLUMN_DATEDUE,COLUMN_DATERET};

    /**
     * One placeholder per PROJECTION entry: -1 for _id, status, position and copies, 9999 for
     * estimated wait, and empty strings for every text column.
     */
    public static final Object[] EMPTY_ROW = new Object[]
            {-1,-1,"","","","","","","","",
                    "","",-1,-1,9999,"","","","",""};
    private static final String TAG = BooksTable.class.getSimpleName();

    // Database creation SQL statement
    private static final String DATABASE_CREATE =
            "create table " + TABLE_NAME +" ( "
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_BOOKSTATUS + " int, "
                    + COLUMN_TITLE + " text, "
                    + COLUMN_AUTHOR + " text, "
                    + COLUMN_TYPE + " text, "
                    + COLUMN_URL + " text, "
                    + COLUMN_CALLNUM + " text, "
                    + COLUMN_ISBN + " text, "
                    + COLUMN_ISBN2 + " text, "
                    + COLUMN_DESC + " text, "
                    + COLUMN_DATEPLACED + " text, "
                    + COLUMN_DATEEXPIRE + " text, "
                    + COLUMN_POSITION + " int, "
                    + COLUMN_NUMCOPIES + " int, "
                    + COLUMN_ESTWAIT + " int, "
                    + COLUMN_HOLDSTATUS + " text, "
                    + COLUMN_HOLDCANCELID + " text, "
                    + COLUMN_PICKUPLOC + " text, "
                    + COLUMN_DATEDUE + " text, "
                    + COLUMN_DATERET + " text" +
                    " " + " );";

    /**
     * The statement has no IF NOT EXISTS, so it needs the table to be absent; onUpgrade makes sure
     * of that by dropping it first.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The pair 0/0 is what clearDB passes, so a clear logs at info level while a real version
        // change logs a warning; either way the table is dropped and rebuilt.
        if (oldVersion == 0 && newVersion  == 0) {
            Log.i(TAG,"Clearing DB (version "+oldVersion+"/"+newVersion+")");
        } else {
            Log.w(TAG, "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
        // IF EXISTS lets this succeed even when the table was never created.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME+";");
        onCreate(database);
    }

    /**
     * Empties the table by calling onUpgrade with versions 0 and 0, so it drops and recreates the
     * table rather than deleting rows.
     */
    public static void clearDB(SQLiteDatabase database) {
        onUpgrade(database,0,0);
    }
}
