/*
 * Matches incoming URIs to either the whole books table or one row by id, and answers queries with
 * cursors registered for change notifications on the requested URI. Inserts notify the list URI so
 * that cursors watching it can reload. Delete and update always throw, which leaves insert as the
 * only write through this provider.
 */
package com.galreno.onebook.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.galreno.onebook.data.BooksDBHelper;
import com.galreno.onebook.data.BooksTable;

/**
 * Serves BooksTable at BooksTable.CONTENT_URI: the whole list (books/) in the caller's sort order,
 * one row (books/id), and inserts.
 */
public class BookProvider extends ContentProvider {
    /**
     * Match codes returned by sUriMatcher; an unmatched URI gives NO_MATCH and reaches the default
     * branches.
     */
    private static final int BOOKS = 1;
    private static final int BOOK_ID = 2;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The authority is taken from CONTENT_URI so the patterns follow that constant; "#"
        // matches only numeric segments, so books/abc is not a single-row match.
        String authority = BooksTable.CONTENT_URI.getAuthority();
        sUriMatcher.addURI(authority, BooksTable.TABLE_NAME, BOOKS);
        sUriMatcher.addURI(authority, BooksTable.TABLE_NAME + "/#", BOOK_ID);
    }

    private BooksDBHelper mBooksDB;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database itself opens on the first getReadableDatabase or
        // getWritableDatabase call.
        mBooksDB = new BooksDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case BOOKS:
                break;
            case BOOK_ID:
                // The id clause is ANDed with any caller selection and the id is appended as the
                // last argument. For example, selection "title = ?" with args ["X"] on books/7
                // becomes "(title = ?) AND (id column = ?)" with ["X", "7"].
                selection = DatabaseUtils.concatenateWhere(selection, BooksTable.COLUMN_ID + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = mBooksDB.getReadableDatabase().query(BooksTable.TABLE_NAME, projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Unlike query and insert, an unknown URI here returns null instead of throwing.
        switch (sUriMatcher.match(uri)) {
            case BOOKS:
                return BooksTable.CONTENT_TYPE;
            case BOOK_ID:
                return BooksTable.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != BOOKS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long id = mBooksDB.getWritableDatabase().insert(BooksTable.TABLE_NAME, null, values);
        // Tells observers of the list URI that a row was added.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(BooksTable.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are only cleared through BooksDBHelper");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are only inserted");
    }
}
