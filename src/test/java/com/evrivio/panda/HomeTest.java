/*
 * Checks the cards of HomeActivity, held in the LinearLayout home_content, against data from
 * pushed invites, the local rooms table, and Firebase paths rooms/<me>/<friend>/room and
 * profiles/<code>/nick. startHome() builds the activity, idles the main looper so work posted
 * during setup finishes, and captures the container. text() reads a TextView inside the card at a
 * given child index. The tests expect fixed positions: index 0 is the public-room card and 1 the
 * hidden card, followed by invites or friend rooms.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.Utils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class HomeTest extends AppTest {

    /**
     * Set by startHome(); text() reads it, so startHome must run first.
     */
    private LinearLayout home;

    private HomeActivity startHome() {
        HomeActivity act = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets work posted during setup finish before the children are counted.
        ShadowLooper.idleMainLooper();
        home = (LinearLayout) act.findViewById(R.id.home_content);
        return act;
    }

    /**
     * card is a child index of home and id a TextView inside it; an index past the end makes
     * getChildAt return null, which throws here.
     */
    private String text(int card, int id) {
        return ((TextView) home.getChildAt(card).findViewById(id)).getText().toString();
    }

    @Test
    public void pushedInviteShowsACardWhoseTalkOpensAFriendRoom() throws Exception {
        String me = login("Ana");
        Peer peer = new Peer("Bob");
        // Writes the peer's profile nick before the invite is pushed.
        FirebaseDatabase.getInstance().getReference().child("profiles").child(peer.code).child("nick").setValue("Bob");
        peer.call("users/invite", "code", peer.code, "nick", "Bob", "friend", me);
        // deliverPushes returns how many pushes reached this app; exactly one invite is expected.
        assertEquals(1, deliverPushes());

        HomeActivity act = startHome();
        // New-public-room card (no room stored), hidden ad card, one invite card.
        assertEquals(3, home.getChildCount());
        assertEquals(act.getString(R.string.new_public_room_enter), text(0, R.id.card_rooms_name));
        assertEquals(View.GONE, home.getChildAt(1).getVisibility());
        assertEquals(String.format(act.getString(R.string.card_accept_title), "Bob"), text(2, R.id.card_title));

        home.getChildAt(2).findViewById(R.id.card_talk_action).performClick();
        ShadowLooper.idleMainLooper();

        // Accepting removes the invite from the JSON array in the JsonInvite preference, leaving
        // it empty.
        assertEquals(0, new JSONArray(PrefsUtils.getString(act, "JsonInvite", null)).length());
        Object id = read("rooms/" + me + "/" + peer.code + "/room");
        assertNotNull(id);
        // Both directions under rooms/ hold the same id, so the room is shared by the two users.
        assertEquals(id, read("rooms/" + peer.code + "/" + me + "/room"));
        Room room = new RoomsDAO(act).getFriend(peer.code);
        assertEquals(id, room.getId());
        assertEquals("F", room.getType());
        assertEquals("Bob", room.getName());

        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("room", 0));
        assertEquals("F", open.getStringExtra("type"));

        // The "menu" broadcast rebuilt Home: the invite is gone, the private room is there.
        assertEquals(3, home.getChildCount());
        // The count stays 3 because the new room's card takes index 2, where the invite was.
        assertEquals("Bob", text(2, R.id.card_rooms_name));
    }

    @Test
    public void publicRoomCardAndFriendRoomsFromFirebase() throws Exception {
        String me = login("Ana");
        RoomsDAO dao = new RoomsDAO(ctx);
        // Storing room 1 switches card 0 from the new-public-room text to public_room_enter.
        dao.add(room(1L, "R", "Public", null));
        Room kept = new Room();
        kept.setId(600L);
        kept.setType("F");
        kept.setName("Kept");
        kept.setFriend("dora");
        dao.add(kept);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Firebase lists two friends: cid with room 77, which is not stored locally, and dora with
        // room 600, which is already stored as Kept.
        root.child("rooms").child(me).child("cid").child("room").setValue(77L);
        root.child("rooms").child(me).child("dora").child("room").setValue(600L);
        root.child("profiles").child("cid").child("nick").setValue("Cid");
        root.child("profiles").child("dora").child("nick").setValue("Dora");

        HomeActivity act = startHome();
        assertEquals(act.getString(R.string.public_room_enter), text(0, R.id.card_rooms_name));
        // Room 77 is stored during startup with type F, its name from profiles/cid/nick and its
        // friend from the key under rooms/<me>.
        Room cid = dao.get(77L);
        assertEquals("F", cid.getType());
        assertEquals("Cid", cid.getName());
        assertEquals("cid", cid.getFriend());
        // A room already stored is left as it is.
        assertEquals("Kept", dao.get(600L).getName());

        Utils.updateMenu(act);
        ShadowLooper.idleMainLooper();
        // Four children after the refresh: card 0, the hidden card, Cid, then Kept.
        assertEquals(4, home.getChildCount());
        assertEquals("Cid", text(2, R.id.card_rooms_name));
        assertEquals("Kept", text(3, R.id.card_rooms_name));

        // Card 0 is tapped on its name view, while a friend card is tapped on the card itself.
        home.getChildAt(0).findViewById(R.id.card_rooms_name).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(1L, open.getLongExtra("room", 0));
        assertEquals("R", open.getStringExtra("type"));
        home.getChildAt(2).performClick();
        assertEquals(77L, shadowOf(act).getNextStartedActivity().getLongExtra("room", 0));
    }

    @Test
    public void dismissingAnInviteDropsOnlyThatOneAndOpensNothing() throws Exception {
        String me = login("Ana");
        Peer bob = new Peer("Bob");
        Peer eve = new Peer("Eve");
        bob.call("users/invite", "code", bob.code, "nick", "Bob", "friend", me);
        eve.call("users/invite", "code", eve.code, "nick", "Eve", "friend", me);
        // Two invites give four children: card 0, the hidden card, Bob at index 2 and Eve at index
        // 3.
        assertEquals(2, deliverPushes());

        HomeActivity act = startHome();
        assertEquals(4, home.getChildCount());
        // Removing Bob's card shifts Eve's card to index 2.
        home.getChildAt(2).findViewById(R.id.card_remove).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, home.getChildCount());
        assertEquals(String.format(act.getString(R.string.card_accept_title), "Eve"), text(2, R.id.card_title));

        // Only Eve's entry, matched by its code field, remains in JsonInvite. Nothing is started
        // and no private room is stored.
        JSONArray left = new JSONArray(PrefsUtils.getString(act, "JsonInvite", null));
        assertEquals(1, left.length());
        assertEquals(eve.code, left.getJSONObject(0).getString("code"));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(0, new RoomsDAO(act).getPrivateList().size());
    }
}
