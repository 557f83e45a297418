/*
 * Creates and upgrades the "books.db" database at version 1 by passing each lifecycle step to
 * BooksTable, and empties it on request.
 */
package com.galreno.onebook.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds BooksTable.
 */
public class BooksDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "books.db";
    private static final int DATABASE_VERSION = 1;

    public BooksDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        BooksTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        BooksTable.onUpgrade(database, oldVersion, newVersion);
    }

    /**
     * Opens the database for writing, creating it first if it does not exist, then lets BooksTable
     * clear it.
     */
    public void clearDB() {
        BooksTable.clearDB(getWritableDatabase());
    }
}
