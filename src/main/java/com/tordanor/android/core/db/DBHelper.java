/*
 * Opens the app's SQLite database as a per-application singleton and defines its four tables:
 * channels from the server, channels that have catch-ups, live viewing intervals and played
 * catch-ups. The column constants are public so other classes build their queries with the same
 * names, and several, such as name, url and channel_id, are reused across tables. prepare() opens
 * the database early so the tables exist before any query needs them.
 */
package com.tordanor.android.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's single SQLite database. Table and column names are shared with the DB utils classes.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "tordanor.db";
    /**
     * Raising this makes the next open call onUpgrade, which drops every table with its rows.
     */
    private static final int DB_VERSION = 1;

    /**
     * Channels stored from the server's channel lists, one row per channel id.
     */
    public static final String TABLE_CHANNELS = "channels";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CHANNEL_NUMBER = "channel_number";
    public static final String COLUMN_BIG_LOGO_URL = "big_logo_url";
    public static final String COLUMN_SMALL_LOGO_URL = "small_logo_url";
    public static final String COLUMN_LIVE_REWIND = "live_rewind";
    public static final String COLUMN_REWIND_WINDOW = "rewind_window";
    public static final String COLUMN_LOCKED = "locked";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ORDER_TYPE = "order_type";

    /**
     * Channels that have catch-ups, replaced by each catch-up channel list.
     */
    public static final String TABLE_CATCHUP_CHANNELS = "catchup_channels";
    public static final String COLUMN_CHANNEL_ID = "channel_id";

    /**
     * Intervals during which a live channel was watched.
     */
    public static final String TABLE_WATCHED_CHANNELS = "watched_channels";
    /**
     * Stored as INTEGER epoch milliseconds; each from/till pair bounds one viewing interval.
     */
    public static final String COLUMN_FROM = "from_ms";
    public static final String COLUMN_TILL = "till_ms";

    /**
     * Catch-ups that were played, one row per catch-up id with the time it was last played.
     */
    public static final String TABLE_WATCHED_CATCHUPS = "watched_catchups";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_BEGIN = "begin_ms";
    public static final String COLUMN_END = "end_ms";
    public static final String COLUMN_WATCHED_AT = "watched_at";

    /**
     * Guarded by the synchronized getInstance, and replaced when a different application context
     * asks for it.
     */
    private static DBHelper instance;
    private final Context context;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Only the application context is kept, so the singleton holds no activity alive.
        this.context = context;
    }

    /**
     * One helper per application object, as RequestEngine keeps one engine per app.
     */
    public static synchronized DBHelper getInstance(Context context) {
        // Compares by reference: a call made with an activity resolves to the same application
        // context and reuses the helper, while a different application object gets a new helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Opens the database, creating the tables on first use.
     */
    public void prepare() {
        // The first call creates the file and runs onCreate, which is disk work.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans are stored in INTEGER columns as 0 or 1, since SQLite has no boolean type, and
        // the order type is stored as text.
        db.execSQL("CREATE TABLE " + TABLE_CHANNELS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_CHANNEL_NUMBER + " INTEGER, "
                + COLUMN_BIG_LOGO_URL + " TEXT, "
                + COLUMN_SMALL_LOGO_URL + " TEXT, "
                + COLUMN_LIVE_REWIND + " INTEGER, "
                + COLUMN_REWIND_WINDOW + " INTEGER, "
                + COLUMN_LOCKED + " INTEGER, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_ORDER_TYPE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CATCHUP_CHANNELS + " ("
                + COLUMN_CHANNEL_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_NAME + " TEXT)");
        // There is no primary key here, so one channel may have many interval rows.
        db.execSQL("CREATE TABLE " + TABLE_WATCHED_CHANNELS + " ("
                + COLUMN_CHANNEL_ID + " INTEGER, "
                + COLUMN_FROM + " INTEGER, "
                + COLUMN_TILL + " INTEGER)");
        // The id primary key allows one row per catch-up; inserting an existing id fails unless
        // the writer replaces or updates the row.
        db.execSQL("CREATE TABLE " + TABLE_WATCHED_CATCHUPS + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_CHANNEL_ID + " INTEGER, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_BEGIN + " INTEGER, "
                + COLUMN_END + " INTEGER, "
                + COLUMN_URL + " TEXT, "
                + COLUMN_WATCHED_AT + " INTEGER)");
    }

    /**
     * The tables only cache server data and viewing history, so an upgrade starts them afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATCHUP_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WATCHED_CHANNELS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WATCHED_CATCHUPS);
        // Recreating the tables right after the drops leaves the same empty schema that a fresh
        // install gets.
        onCreate(db);
    }
}
