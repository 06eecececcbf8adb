/*
 * Keeps the queue of outgoing chat messages in roomsmsgssend, keyed by each message's temporary
 * id. add puts a message in the queue, remove takes one out by that id, and load returns the whole
 * queue as ChatMsg objects in ascending id order.
 */
package com.evrivio.panda.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrivio.panda.room.ChatMsg;

import java.util.ArrayList;
import java.util.List;

public class RoomsMsgsSendDAO extends BaseDAO {

    public RoomsMsgsSendDAO(Context context) {
        super(context);
    }

    /**
     * A duplicate tmpid makes insert return -1 rather than throw, so that message is not queued a
     * second time; the catch logs other exceptions.
     */
    public void add(ChatMsg chatmsg) {
        SQLiteDatabase db = getDatabase();

        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("id", chatmsg.getTmpid());
            initialValues.put("room", chatmsg.getRoom());
            initialValues.put("message", chatmsg.getMsg());
            initialValues.put("friend", chatmsg.getFriend());

            db.insert("roomsmsgssend", null, initialValues);
        }
        catch (Exception ex) {
            Log.e("TALK", "Erro", ex);
        }
    }

    public void remove(long id) {
        SQLiteDatabase db = getDatabase();
        db.delete("roomsmsgssend", "id = " + id, null);
    }

    /**
     * The try around each row means that a row which fails to map is logged and skipped, while the
     * rows after it still load; an empty table gives an empty list.
     */
    public List<ChatMsg> load() {
        List<ChatMsg> list = new ArrayList<>();
        SQLiteDatabase db = getDatabase();

        String strsql = "Select id, room, message, friend from roomsmsgssend order by id";
        try (Cursor cursor = db.rawQuery(strsql, new String[]{})) {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                do {
                    try {
                        ChatMsg chatmsg = new ChatMsg();
                        chatmsg.setTmpid(cursor.getLong(0));
                        // The room is read with getInt, so a stored value beyond the int range
                        // would not come back intact.
                        chatmsg.setRoom(cursor.getInt(1));
                        chatmsg.setMsg(cursor.getString(2));
                        chatmsg.setFriend(cursor.getString(3));
                        list.add(chatmsg);
                    }
                    catch (Exception ex) {
                        Log.e("TALK", "Erro", ex);
                    }
                } while (cursor.moveToNext());
            }
        }

        return list;
    }
}
