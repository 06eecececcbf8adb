package com.evrivio.panda.room;

import android.content.Context;

import com.evrivio.panda.R;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.SilentCallback;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

/**
 * Private rooms with a friend (type "F"): the invite, and the room made when an invite is accepted.
 */
public class FriendsRoom extends BaseRoom {

    /**
     * The context is kept by BaseRoom and used for the preferences, the request, the toast and the
     * room screen.
     */
    public FriendsRoom(Context context) {
        super(context);
    }

    /**
     * Asks the server to push an invite to the user; the toast shows at once, as in
     * QuickActionRoomItem.
     */
    public void invite(String code) {
        // Sends the user's own code and nick with the friend's code.
        ClientParams params = new ClientParams("users", "invite");
        params.setValue("code", Utils.getUserCode(context));
        params.setValue("nick", Utils.getUserNick(context));
        params.setValue("friend", code);
        ClientWeb client = new ClientWeb(context, new SilentCallback(), params);
        client.execute();
        Utils.toast(context, R.string.talk_invite_success, true);
    }

    /**
     * Makes a room with the friend, records it under rooms/ in Firebase for both users, stores it
     * named with the friend's nick and opens it.
     */
    public void createFriendRoom(final String friend) {
        // The id is made here: the server takes a friend room on its first chat/send, which
        // carries the friend. It stays in int range (queued messages keep the room as int) and
        // above the ids the server gives.
        final long id = Integer.MAX_VALUE / 2 + new Random().nextInt(Integer.MAX_VALUE / 2);
        // The id lies between 1073741823 (Integer.MAX_VALUE / 2) and 2147483645, so it never
        // reaches Integer.MAX_VALUE.
        String me = Utils.getUserCode(context);

        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Both users get the same id, each under their own code keyed by the other. The writes do
        // not wait for the profile read below.
        root.child("rooms").child(me).child(friend).child("room").setValue(id);
        root.child("rooms").child(friend).child(me).child("room").setValue(id);

        // The room is stored and opened only once the friend's profile has been read. Its name is
        // the nick found there, or null when the profile has none.
        root.child("profiles").child(friend).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Room room = new Room();
                room.setId(id);
                room.setType("F");
                room.setName((String) dataSnapshot.child("nick").getValue());
                room.setFriend(friend);
                // This must come before updateMenu, which reads the rooms back from the database.
                new RoomsDAO(context).add(room);

                // Home and the drawer rebuild from the database.
                Utils.updateMenu(context);
                RoomUtils.startRoom(context, room, false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
