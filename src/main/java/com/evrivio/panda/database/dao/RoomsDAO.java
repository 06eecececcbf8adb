/*
 * Stores chat rooms keyed by numeric id, with a type, name and friend. Rooms of type 'R' are
 * listed as public and rooms of type 'F' as private, with private ones sorted by name without
 * regard to case. add inserts or updates through get, and remove also drops the room's received
 * messages. Ids go into the SQL as numbers, and the friend lookup binds its value.
 */
package com.evrivio.panda.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrivio.panda.beans.Room;

import java.util.ArrayList;
import java.util.List;

public class RoomsDAO extends BaseDAO {

    public RoomsDAO(Context context) {
        super(context);
    }

    public boolean exists(long id) {
        int cont = 0;

        SQLiteDatabase db = getDatabase();

        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM rooms WHERE id = " + id, null)) {

            cursor.moveToFirst();

            cont = cursor.getInt(0);
        }

        return (cont > 0);
    }

    /**
     * Deletes the room and its rows in roomsmsgs; queued rows in roomsmsgssend for the room are
     * not touched.
     */
    public void remove(long id) {
        SQLiteDatabase db = getDatabase();

        db.delete("rooms", "id = " + id, null);

        db.delete("roomsmsgs", "room = " + id, null);
    }

    /**
     * Works as an upsert keyed on id. A new room is inserted with all four columns and the
     * argument comes back. An existing room gets only name and friend rewritten, so its type is
     * kept, and the method returns the row as read before the update. Example: stored name "A",
     * add with name "B" writes "B" but returns a Room named "A".
     */
    public Room add(Room room) {
        SQLiteDatabase db = getDatabase();
        Room roomExists = get(room.getId());

        if (roomExists == null) {
            ContentValues initialValues = new ContentValues();

            initialValues.put("id", room.getId());
            initialValues.put("type", room.getType());
            initialValues.put("name", room.getName());
            initialValues.put("friend", room.getFriend());

            db.insert("rooms", null, initialValues);
        }
        else {
            ContentValues initialValues = new ContentValues();

            initialValues.put("name", room.getName());
            initialValues.put("friend", room.getFriend());

            db.update("rooms", initialValues, "id = " + room.getId(), null);

            room = roomExists;
        }

        return room;
    }

    /**
     * Returns null when no row has this id; otherwise a Room with all four columns filled.
     */
    public Room get(long id) {
        Room room = null;

        String strsql = "SELECT id, type, name, friend FROM rooms "
                        + "Where id = " + id;

        SQLiteDatabase db = getDatabase();

        try (Cursor cursor = db.rawQuery(strsql, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                room = new Room();
                room.setId(cursor.getLong(0));
                room.setType(cursor.getString(1));
                room.setName(cursor.getString(2));
                room.setFriend(cursor.getString(3));

                cursor.close();
            }
        }

        return room;
    }

    /**
     * Matches on the bound friend value; there is no ORDER BY, so if several rooms share a friend
     * the one returned is whichever row SQLite yields first, and null if none match.
     */
    public Room getFriend(String friend) {
        Room room = null;

        String strsql = "SELECT id, type, name, friend FROM rooms "
                        + "Where friend = ?";

        SQLiteDatabase db = getDatabase();

        try (Cursor cursor = db.rawQuery(strsql, new String[]{friend})) {

            if (cursor != null && cursor.moveToFirst()) {
                room = new Room();
                room.setId(cursor.getLong(0));
                room.setType(cursor.getString(1));
                room.setName(cursor.getString(2));
                room.setFriend(cursor.getString(3));

                cursor.close();
            }
        }

        return room;
    }

    /**
     * Selects no friend column, so these Room objects leave friend unset, and the rows come back
     * in no specified order.
     */
    public List<Room> getPublicList() {
        List<Room> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        try (Cursor cursor = db.rawQuery("SELECT id, type, name FROM rooms"
                                         + " where type = 'R'", null)) {
            cursor.moveToFirst();

            // moveToFirst on an empty result leaves the count at 0, so the do-while is skipped and
            // an empty list is returned.
            if (cursor.getCount() > 0) {
                do {
                    Room room = new Room();
                    room.setId(cursor.getLong(0));
                    room.setType(cursor.getString(1));
                    room.setName(cursor.getString(2));

                    list.add(room);
                } while (cursor.moveToNext());
            }
        }

        return list;
    }

    public List<Room> getPrivateList() {
        List<Room> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        try (Cursor cursor = db.rawQuery("SELECT id, type, name, friend FROM rooms"
                                         + " where type = 'F' order by lower(name)", null)) {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                do {
                    Room room = new Room();
                    room.setId(cursor.getLong(0));
                    room.setType(cursor.getString(1));
                    room.setName(cursor.getString(2));
                    room.setFriend(cursor.getString(3));
                    list.add(room);
                } while (cursor.moveToNext());
            }
        }

        return list;
    }
}
