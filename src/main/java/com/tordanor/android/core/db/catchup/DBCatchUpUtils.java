/*
 * Stores and reads back two catch-up tables: the list of channels that have catch-ups, and the
 * catch-ups the user watched. updateCatchUps swaps the whole channel list in one transaction, and
 * clearOldCatchUps empties it. saveWatchedCatchUp upserts one watched row keyed by catch-up id and
 * stamps it with the wall-clock time. getLastWatchedCatchUps reads the newest of those rows and
 * joins them to both channel tables to attach a display name.
 */
package com.tordanor.android.core.db.catchup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.CatchupHelper;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Catch-up channels table and watched catch-ups. Every method works on the caller's thread, so
 * callers put them on DBPendingRequestEngine.
 */
public class DBCatchUpUtils {
    /**
     * How many watched catch-ups the main page lists.
     */
    private static final int LAST_WATCHED_LIMIT = 5;

    /**
     * Replaces the stored catch-up channels with channels.
     */
    public static void updateCatchUps(AppTordanor app, List<TVChannel> channels) {
        // The delete and every insert share one transaction, so a failure partway through rolls
        // back and leaves the previous channel list whole.
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(DBHelper.TABLE_CATCHUP_CHANNELS, null, null);
            for (TVChannel channel : channels) {
                ContentValues values = new ContentValues();
                values.put(DBHelper.COLUMN_CHANNEL_ID, channel.getId());
                values.put(DBHelper.COLUMN_NAME, channel.getName());
                // CONFLICT_REPLACE lets a list that repeats a channel id keep its last entry
                // instead of failing the whole batch.
                db.insertWithOnConflict(DBHelper.TABLE_CATCHUP_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // This must stay after the loop; if it is not reached, endTransaction rolls back the
            // delete too.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the stored catch-up channels.
     */
    public static void clearOldCatchUps(AppTordanor app) {
        // This is a single statement, so no transaction is needed; an empty table stays empty.
        DBHelper.getInstance(app).getWritableDatabase().delete(DBHelper.TABLE_CATCHUP_CHANNELS, null, null);
    }

    /**
     * Stores a played catch-up as the latest watched one; playing it again only moves it up.
     */
    public static void saveWatchedCatchUp(AppTordanor app, CatchupHelper catchUp) {
        ContentValues values = new ContentValues();
        // The catch-up id is the conflict key, so replaying a catch-up replaces its row with a
        // fresh watched time, which sorts it to the top.
        values.put(DBHelper.COLUMN_ID, catchUp.getId());
        values.put(DBHelper.COLUMN_CHANNEL_ID, catchUp.getChannelId());
        values.put(DBHelper.COLUMN_TITLE, catchUp.getTitle());
        values.put(DBHelper.COLUMN_BEGIN, catchUp.getBegin());
        values.put(DBHelper.COLUMN_END, catchUp.getEnd());
        values.put(DBHelper.COLUMN_URL, catchUp.getUrl());
        // Wall-clock ms. Only the order matters, because this value is used just for sorting
        // newest first.
        values.put(DBHelper.COLUMN_WATCHED_AT, System.currentTimeMillis());
        DBHelper.getInstance(app).getWritableDatabase().insertWithOnConflict(DBHelper.TABLE_WATCHED_CATCHUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The last watched catch-ups, newest first. The channel name comes from the catch-up channels,
     * or else from the channels table.
     */
    public static List<DBChannelCatchUpModel> getLastWatchedCatchUps(AppTordanor app) {
        List<DBChannelCatchUpModel> result = new ArrayList<>();
        // Both joins are LEFT JOINs, so a watched row survives even when its channel is in neither
        // table and the name column is null. COALESCE prefers the catch-up channel name. For
        // example, with 7 watched rows the LIMIT returns the 5 newest.
        Cursor cursor = DBHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT w." + DBHelper.COLUMN_ID
                + ", w." + DBHelper.COLUMN_CHANNEL_ID + ", w." + DBHelper.COLUMN_TITLE + ", w." + DBHelper.COLUMN_BEGIN
                + ", w." + DBHelper.COLUMN_END + ", w." + DBHelper.COLUMN_URL
                + ", COALESCE(cc." + DBHelper.COLUMN_NAME + ", c." + DBHelper.COLUMN_NAME + ")"
                + " FROM " + DBHelper.TABLE_WATCHED_CATCHUPS + " w"
                + " LEFT JOIN " + DBHelper.TABLE_CATCHUP_CHANNELS + " cc ON cc." + DBHelper.COLUMN_CHANNEL_ID + " = w." + DBHelper.COLUMN_CHANNEL_ID
                + " LEFT JOIN " + DBHelper.TABLE_CHANNELS + " c ON c." + DBHelper.COLUMN_ID + " = w." + DBHelper.COLUMN_CHANNEL_ID
                + " ORDER BY w." + DBHelper.COLUMN_WATCHED_AT + " DESC LIMIT ?", new String[]{String.valueOf(LAST_WATCHED_LIMIT)});
        try {
            while (cursor.moveToNext()) {
                CatchupHelper catchUp = new CatchupHelper();
                // The column indexes 0 to 6 follow the order of the SELECT list above, so both
                // must change together.
                catchUp.setId(cursor.getLong(0));
                catchUp.setChannelId(cursor.getLong(1));
                catchUp.setTitle(cursor.getString(2));
                catchUp.setBegin(cursor.getLong(3));
                catchUp.setEnd(cursor.getLong(4));
                catchUp.setUrl(cursor.getString(5));
                result.add(new DBChannelCatchUpModel(cursor.getString(6), catchUp));
            }
        } finally {
            // Closing in finally also releases the cursor when a getter throws.
            cursor.close();
        }
        return result;
    }
}
