package com.evrivio.panda.room;

import com.evrivio.panda.activity.IClientActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room screen as RoomController sees it.
 */
public interface IRoomActivity extends IClientActivity {

    /**
     * entered is true for the reply of rooms/enter, false for a pushed message of this room (id,
     * type, user, nick, updated, message, color, tmpid, country).
     */
    void onReceived(JSONObject json, boolean entered) throws JSONException;

    /**
     * A message the user has just sent, to show at once under its negative temp id.
     */
    void sentNewMsg(long tmpid, String type, String msg, String friend);

    void hideError();
}
