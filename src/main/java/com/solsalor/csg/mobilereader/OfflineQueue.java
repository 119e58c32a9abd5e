/*
 * Stores offline transactions in a local SQLite table whose columns follow TransactionSession's
 * field names, and hands them back oldest first. Every access method is synchronized on the
 * helper, so a background insert and a reading caller do not interleave.
 */
package com.solsalor.csg.mobilereader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.reader.model.TransactionSession;

/**
 * The on-device queue of transactions made offline, oldest first, one column per transaction
 * field.
 */
public class OfflineQueue extends SQLiteOpenHelper {
    public static final String KEY_PART = "7D3A5E19";

    private static final String DATABASE_NAME = "offline_queue.db", TABLE = "offline_transactions";
    private static final int DATABASE_VERSION = 1;

    public OfflineQueue(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With field names a and b this builds "CREATE TABLE offline_transactions (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT, a TEXT, b TEXT)", so every value is stored as text.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String field : TransactionSession.TRANSACTION_FIELD_NAMES) {
            sql.append(", ").append(field).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert, which callers read as failure.
     */
    public synchronized long insert(ContentValues values) {
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public synchronized int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    // the oldest row, "_id" included; empty when the queue is empty
    public synchronized ContentValues getNextRecord() {
        ContentValues values = new ContentValues();
        // Ordering by _id with limit "1" picks the lowest id, which AUTOINCREMENT makes the oldest
        // row.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id", "1")) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        }
        return values;
    }

    public synchronized void delete(String id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{id});
    }
}
