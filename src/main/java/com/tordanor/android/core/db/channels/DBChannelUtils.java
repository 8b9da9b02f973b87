/*
 * Writes and reads the channels table and appends viewing intervals. updateChannels upserts a
 * server list by id and never deletes, so channels dropped by the server keep their rows. Both
 * read methods go through readChannels, which builds a TVChannel per row in channel-number order.
 * convertDBChannelListToTVChannelList unwraps those models for code that works with plain
 * channels.
 */
package com.tordanor.android.core.db.channels;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordanor.android.core.AppTordanor;
import com.tordanor.android.core.data.OrderType;
import com.tordanor.android.core.data.TVChannel;
import com.tordanor.android.core.db.DBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Channels table and watched channel intervals. Every method works on the caller's thread, so
 * writes are meant to be put on DBPendingRequestEngine.
 */
public class DBChannelUtils {

    /**
     * Stores or replaces each channel of a server channel list, keyed by channel id.
     */
    public static void updateChannels(AppTordanor app, List<TVChannel> channels) {
        // One transaction makes the batch all-or-nothing and commits once instead of once per row.
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        db.beginTransaction();
        try {
            for (TVChannel channel : channels) {
                ContentValues values = new ContentValues();
                values.put(DBHelper.COLUMN_ID, channel.getId());
                values.put(DBHelper.COLUMN_NAME, channel.getName());
                values.put(DBHelper.COLUMN_CHANNEL_NUMBER, channel.getChannelNumber());
                values.put(DBHelper.COLUMN_BIG_LOGO_URL, channel.getBigLogoUrl());
                values.put(DBHelper.COLUMN_SMALL_LOGO_URL, channel.getSmallLogoUrl());
                // ContentValues stores booleans as 1 or 0, which readChannels turns back into
                // booleans with != 0.
                values.put(DBHelper.COLUMN_LIVE_REWIND, channel.isLiveRewind());
                values.put(DBHelper.COLUMN_REWIND_WINDOW, channel.getRewindWindow());
                values.put(DBHelper.COLUMN_LOCKED, channel.isLocked());
                values.put(DBHelper.COLUMN_URL, channel.getUrl());
                // The enum is stored by name, and a channel without an order type gets NULL.
                values.put(DBHelper.COLUMN_ORDER_TYPE, channel.getOrderType() != null ? channel.getOrderType().name() : null);
                // The channel id is the conflict key, so a second upload of a channel overwrites
                // every column of its old row.
                db.insertWithOnConflict(DBHelper.TABLE_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records that channel was watched from one time to the other.
     */
    public static void saveWatchedChannel(AppTordanor app, TVChannel channel, Date from, Date till) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_CHANNEL_ID, channel.getId());
        // Both ends are stored as epoch ms.
        values.put(DBHelper.COLUMN_FROM, from.getTime());
        values.put(DBHelper.COLUMN_TILL, till.getTime());
        // A plain insert, so each session adds its own row, even for the same channel and times.
        DBHelper.getInstance(app).getWritableDatabase().insert(DBHelper.TABLE_WATCHED_CHANNELS, null, values);
    }

    /**
     * Returns an empty list when no row has that id.
     */
    public static List<DBChannelModel> getChannels(AppTordanor app, long channelId) {
        return readChannels(app, DBHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(channelId)});
    }

    /**
     * All stored channels in channel number order.
     */
    public static List<DBChannelModel> getAllChannelsFromTV(AppTordanor app) {
        return readChannels(app, null, null);
    }

    /**
     * Keeps the order and size of the input list.
     */
    public static List<TVChannel> convertDBChannelListToTVChannelList(List<DBChannelModel> dbChannels) {
        List<TVChannel> channels = new ArrayList<>(dbChannels.size());
        for (DBChannelModel dbChannel : dbChannels) {
            channels.add(dbChannel.getChannel());
        }
        return channels;
    }

    private static List<DBChannelModel> readChannels(AppTordanor app, String selection, String[] selectionArgs) {
        List<DBChannelModel> result = new ArrayList<>();
        // A null projection selects every column. Channel id breaks ties between equal channel
        // numbers, so two channels numbered 2 come back sorted by id.
        Cursor cursor = DBHelper.getInstance(app).getReadableDatabase().query(DBHelper.TABLE_CHANNELS, null,
                selection, selectionArgs, null, null, DBHelper.COLUMN_CHANNEL_NUMBER + ", " + DBHelper.COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                TVChannel channel = new TVChannel();
                // Columns are looked up by name, which only works because the query selects them
                // all.
                channel.setId(cursor.getLong(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_ID)));
                channel.setName(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_NAME)));
                channel.setChannelNumber(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_CHANNEL_NUMBER)));
                channel.setBigLogoUrl(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_BIG_LOGO_URL)));
                channel.setSmallLogoUrl(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_SMALL_LOGO_URL)));
                channel.setLiveRewind(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_LIVE_REWIND)) != 0);
                channel.setRewindWindow(cursor.getLong(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_REWIND_WINDOW)));
                channel.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_LOCKED)) != 0);
                channel.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_URL)));
                String orderType = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.COLUMN_ORDER_TYPE));
                // A NULL column leaves the channel's order type unset.
                if (orderType != null) {
                    // valueOf throws IllegalArgumentException if the stored name matches no
                    // OrderType constant.
                    channel.setOrderType(OrderType.valueOf(orderType));
                }
                result.add(new DBChannelModel(channel));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
