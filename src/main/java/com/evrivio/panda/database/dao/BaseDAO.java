/*
 * Base for the data-access classes. Each instance builds its own Database helper, but every
 * instance of every subclass shares one static SQLiteDatabase handle. The constructor opens that
 * handle writable and reopens it if it was closed. Subclasses get it through getDatabase, and the
 * helpers run count and single-integer queries on it.
 */
package com.evrivio.panda.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrivio.panda.database.Database;

public abstract class BaseDAO {

    private Database db;
    /**
     * Static, so the handle opened by whichever DAO comes first serves all of them; the helper in
     * another instance is used only when the handle is missing or closed.
     */
    private static SQLiteDatabase database;

    protected Context context;

    public BaseDAO(Context context) {
        db = new Database(context);
        this.context = context;

        open();
    }

    public void clearDatabase() {
        db.clear(database);
    }

    /**
     * Table and column names are concatenated into the SQL, so they must come from code; only the
     * id value is bound. A count of 1 or more gives true.
     */
    protected boolean doExists(String tablename, String idfield, String id) {
        SQLiteDatabase db = getDatabase();
        int cont = 0;

        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM " + tablename
                                         + " WHERE " + idfield + " = ?", new String[]{id})) {
            cursor.moveToFirst();

            cont = cursor.getInt(0);
        }

        return (cont > 0);
    }

    /**
     * Returns column 0 of the first row, so strsql must yield at least one row, or getInt fails on
     * the empty cursor.
     */
    protected int getInt(SQLiteDatabase db, String strsql) {

        try (Cursor cursor = db.rawQuery(strsql, null)) {
            cursor.moveToFirst();

            return cursor.getInt(0);
        }
    }

    /**
     * Synchronized, so two DAOs built at the same time on different threads cannot both replace
     * the shared handle.
     */
    private synchronized void open() {
        if (database == null || !database.isOpen()) {
            database = db.getWritableDatabase();
        }
    }

    protected synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            open();
        }

        return database;
    }


}
