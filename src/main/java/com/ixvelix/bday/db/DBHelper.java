/*
 * Defines the SQLite schema for a database with a friends table and a holidays table, and exposes
 * column-name constants for code that queries them. The platform open helper runs onCreate on
 * first open and onUpgrade when the stored version is lower than DATABASE_VERSION. isExist checks
 * for the file directly, without opening the database.
 */
package com.ixvelix.bday.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Held weakly so the helper does not keep the passed context alive.
     */
    private WeakReference<Context> _ctx;

    public DBHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        _ctx = new WeakReference<Context>(context);
    }

    /**
     * Returns whether the database file is on disk without creating it; it returns false once the
     * context has been collected, even if the file exists.
     */
    public boolean isExist() {
        if (_ctx != null && _ctx.get() != null) {
            File db = _ctx.get().getDatabasePath(DATABASE_NAME);
            return db.exists();
        }

        return false;
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Raising this makes existing installs run onUpgrade at the next open.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "friends";

    public static final String FRIENDS_TABLE = "friends";
    public static final String ID = "_id";
    public static final String NAME = "_name";
    public static final String AVATAR = "avatar";
    public static final String BIRTHDAY = "birthday";
    public static final String SOURCE = "source";
    public static final String USER_ID = "user_id";
    public static final String APP_ID = "app_id";

    public static final String HOLIDAYS_TABLE = "holidays";
    public static final String START = "holiday_start";
    public static final String END = "holiday_end";
    public static final String HOLIDAY_ID = "holiday_id";


    private static final String CREATE_FRIENDS_TABLE = "CREATE TABLE " + FRIENDS_TABLE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, " + AVATAR + " TEXT, " + BIRTHDAY + " TEXT, " + USER_ID + " TEXT, " + APP_ID + " TEXT, " + SOURCE + " TEXT);";
    /**
     * Reuses the ID and NAME column names from the friends table, and stores its dates as TEXT.
     */
    private static final String CREATE_HOLIDAYS_TABLE = "CREATE TABLE " + HOLIDAYS_TABLE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT, " + START + " TEXT, " + END + " TEXT, " + HOLIDAY_ID + " TEXT);";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FRIENDS_TABLE);
        db.execSQL(CREATE_HOLIDAYS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every upgrade discards all stored friends and holidays rows and rebuilds empty tables
        // rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + HOLIDAYS_TABLE);

        onCreate(db);
    }
}
