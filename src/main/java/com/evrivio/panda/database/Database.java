/*
 * Sets up the local SQLite store for the chat data. On first creation it builds three tables:
 * rooms, received room messages, and queued outgoing messages. It also adds an index over messages
 * by room and newest update, and turns on the "auto_exit" preference. Upgrades change nothing, and
 * clear empties every table through a handle the caller supplies.
 */
package com.evrivio.panda.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrivio.panda.utils.PrefsUtils;

public class Database extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "tmm";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this number rises, and onUpgrade is
     * empty here, so existing tables keep the schema they were created with.
     */
    private final static int DATABASE_VERSION = 1;

    // ROOMS TABLE
    private final static String TABLE_ROOMS
            = "CREATE TABLE rooms ("
            + "id INTEGER PRIMARY KEY, "
            + "type TEXT, "
            + "name TEXT, "
            + "friend TEXT);";

    // MSGS TABLE
    private final static String TABLE_ROOMS_MSGS
            = "CREATE TABLE roomsmsgs ("
            + "id INTEGER PRIMARY KEY, "
            + "room INTEGER, "
            + "user TEXT, "
            + "nick TEXT, "
            + "updated TEXT, "
            + "type TEXT, "
            + "message TEXT);";

    // MSG SEND TABLE
    private final static String TABLE_ROOMS_MSGS_SEND
            = "CREATE TABLE roomsmsgssend ("
            + "id INTEGER PRIMARY KEY, "
            + "room INTEGER, "
            + "message TEXT, "
            + "friend TEXT);";

    /**
     * Kept only so that onCreate can write the preference, because onCreate receives no context of
     * its own.
     */
    private Context context;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(TABLE_ROOMS);

        db.execSQL(TABLE_ROOMS_MSGS);

        db.execSQL(TABLE_ROOMS_MSGS_SEND);

        // Matches the message query that filters by room and sorts by updated descending; updated
        // is TEXT, so that sort compares strings.
        db.execSQL("CREATE INDEX ix_messages_1 ON roomsmsgs(room, updated desc);");

        // onCreate runs only when the database file does not exist yet, so this preference is
        // forced to true once, on a fresh install or after the data is wiped.
        PrefsUtils.setBoolean(context, "auto_exit", true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Deletes rows but keeps the tables, children first and rooms last; for SQLiteDatabase.delete,
     * an empty where string, like null, removes every row.
     */
    public void clear(SQLiteDatabase db) {
        db.delete("roomsmsgssend", null, null);
        db.delete("roomsmsgs", null, null);
        db.delete("rooms", "", null);
    }


}
