/*
 * Opens the one public room: builds a Room bean with a fixed id, type "R" and a localised name,
 * then hands it to RoomUtils.startRoom without any server call.
 */
package com.evrivio.panda.room;

import android.content.Context;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;

public class PublicRoom extends BaseRoom {

    public PublicRoom(Context context) {
        super(context);
    }

    /**
     * Opens the public room, id 1 of type "R".
     */
    public void enterPublicRoom() {
        Room room = new Room();
        room.setId(1L);
        room.setType("R");
        room.setName(context.getString(R.string.public_room));

        RoomUtils.startRoom(context, room, false);
    }
}
