/*
 * Stores the messages received for each room in roomsmsgs and reads them back newest first.
 * Positive ids are stored ids, and negative ids mark temporary rows that removeTmp clears in one
 * range. Purge drops rows older than the date from DateUtils, but only for rooms whose id is above
 * zero. Dates sit in a TEXT column, so every ordering and cut-off is a string comparison.
 */
package com.evrivio.panda.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class RoomsMsgsDAO extends BaseDAO {

    public RoomsMsgsDAO(Context context) {
        super(context);
    }

    public void remove(long pid) {
        SQLiteDatabase db = getDatabase();
        db.delete("roomsmsgs", "id = " + pid, null);
    }

    /**
     * Deletes every temporary id from tmpid up to -1; example, tmpid -5 removes ids -5, -4, -3, -2
     * and -1, while a tmpid of 0 or more matches nothing.
     */
    public void removeTmp(long tmpid) {
        SQLiteDatabase db = getDatabase();
        db.delete("roomsmsgs", "id < 0 and id >= " + tmpid, null);
    }

    public void removeRoom(int pid) {
        SQLiteDatabase db = getDatabase();
        db.delete("roomsmsgs", "room = " + pid, null);
    }

    public void removeAllRoom() {
        SQLiteDatabase db = getDatabase();
        db.delete("roomsmsgs", null, null);
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure such as a
     * duplicate id, so a repeated message is skipped without a log here; the catch only logs other
     * exceptions.
     */
    public void add(RoomMsg roommsg) {
        SQLiteDatabase db = getDatabase();

        try {
            ContentValues initialValues = new ContentValues();

            initialValues.put("id", roommsg.getId());
            initialValues.put("room", roommsg.getRoom());
            initialValues.put("user", roommsg.getUser());
            initialValues.put("nick", roommsg.getNick());
            initialValues.put("updated", roommsg.getDate());
            initialValues.put("type", roommsg.getType());
            initialValues.put("message", roommsg.getMessage());

            db.insert("roomsmsgs", null, initialValues);
        }
        catch (Exception ex) {
            Log.e("TALK", "Erro", ex);
        }
    }

    public boolean exists(long id) {
        SQLiteDatabase db = getDatabase();
        int cont = 0;

        try (Cursor cursor = db.rawQuery("SELECT count(*) as cont FROM roomsmsgs WHERE id = " + id, null)) {
            cursor.moveToFirst();

            cont = cursor.getInt(0);
        }

        return (cont > 0);
    }

    /**
     * scrollid 0 skips the id filter, so this returns the newest limit rows of the room, temporary
     * negative ids included.
     */
    public List<RoomMsg> getList(long room, int limit) {
        return getList(room, 0, limit);
    }

    private List<RoomMsg> getList(long room, long scrollid, int limit) {
        List<RoomMsg> list = new ArrayList<>();

        SQLiteDatabase db = getDatabase();

        // SELECT * relies on the table's column order, which the indexes below follow: 0 id, 1
        // room, 2 user, 3 nick, 4 updated, 5 type, 6 message.
        String strsql = "SELECT * FROM roomsmsgs WHERE room = " + room;

        // only stored (positive id) messages older than scrollid
        if (scrollid > 0) {
            // Example: scrollid 500 keeps only ids 1 to 499, but the rows are still ordered by
            // updated and not by id.
            strsql += " and id > 0"
                      + " and id < " + scrollid;
        }

        // A limit of 0 returns an empty list, and in SQLite a negative limit removes the cap.
        strsql += " order by updated desc limit " + limit;

        try (Cursor cursor = db.rawQuery(strsql, null)) {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                do {
                    RoomMsg rm = new RoomMsg();
                    rm.setId(cursor.getLong(0));
                    rm.setRoom(cursor.getLong(1));
                    rm.setUser(cursor.getString(2));
                    rm.setNick(cursor.getString(3));
                    rm.setDate(cursor.getString(4));
                    rm.setType(cursor.getString(5));
                    rm.setMessage(cursor.getString(6));
                    list.add(rm);
                } while (cursor.moveToNext());
            }
        }

        return list;
    }

    public void purge() {
        // updated is compared to pdate as text, so only rows whose date string sorts below it are
        // deleted; this matches time order only if both share a format that sorts as text.
        String pdate = DateUtils.getPurgeDate();

        SQLiteDatabase db = getDatabase();
        String where = "room > 0 and updated < ?";
        db.delete("roomsmsgs", where, new String[]{pdate});
    }
}
