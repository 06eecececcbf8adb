package com.evrivio.panda.room;

import android.content.Context;

/**
 * Base of the room helpers. activeRoom is the room on screen (0 when none); RoomActivity sets it
 * and RoomActivity.getRoomId() returns it.
 */
public class BaseRoom {
    /**
     * Static, so one value is shared by every screen and helper in the process.
     */
    public static long activeRoom;

    protected Context context;

    public BaseRoom(Context context) {
        this.context = context;
    }
}
