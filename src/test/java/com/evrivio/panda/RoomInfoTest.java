/*
 * Exercises RoomInfoActivity, which lists a room's members, under Robolectric against a running
 * backend. The first test opens it from the public room's options menu. Tapping one's own row must
 * show no dialog, while another member's row offers a two-item choice of profile or invite. The
 * second test lets a peer's first message create a friend room, then renames it through the action
 * menu dialog, first checking that a blank name is refused. The helpers find a member's row by
 * code, simulate a row tap, and build the options menu into a RoboMenu.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evrivio.panda.activity.ProfileVisualActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.activity.RoomInfoActivity;
import com.evrivio.panda.beans.User;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.room.PublicRoom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RoomInfoTest extends AppTest {

    @Test
    public void roomMenuOpensTheMembersWithProfileAndInviteForAnother() throws Exception {
        String me = login("Ana");
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        new PublicRoom(ctx).enterPublicRoom();
        // enterPublicRoom records a start of RoomActivity; that intent is used to build the
        // screen.
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, shadowOf(ctx).getNextStartedActivity()).setup().get();
        // The stored row for room 1 shows the enter has completed.
        waitFor(() -> new RoomsDAO(ctx).exists(1));
        RoboMenu roomMenu = new RoboMenu(room);
        room.onCreateOptionsMenu(roomMenu);
        room.onOptionsItemSelected(roomMenu.findItem(R.id.room_menu_info));
        Intent intent = shadowOf(room).getNextStartedActivity();
        // The info screen receives the room id and the room type, R for the public room.
        assertEquals(1L, intent.getLongExtra("room", 0));
        assertEquals("R", intent.getStringExtra("type"));

        RoomInfoActivity info = Robolectric.buildActivity(RoomInfoActivity.class, intent).setup().get();
        ListView list = (ListView) info.findViewById(R.id.room_info_list);
        // The adapter is set only once the member list has loaded, so its presence is awaited.
        waitFor(() -> list.getAdapter() != null);
        int mine = row(list, me);
        int bobs = row(list, bob.code);
        // The public room offers no rename action.
        assertNull(menu(info).findItem(R.id.action_menu));

        // The own row offers nothing; another member's offers profile and invite.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(list, mine);
        // The latest dialog is still the earlier one, so tapping the own row opened nothing.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        tap(list, bobs);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Two items: 0 opens ProfileVisualActivity with the member's code, and 1 sends an invite.
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(0);
        Intent profile = shadowOf(info).getNextStartedActivity();
        assertEquals(ProfileVisualActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.code, profile.getStringExtra("code"));

        tap(list, bobs);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        List<Map<String, String>> invites = new ArrayList<>();
        waitFor(() -> {
            // Other pushes may be queued for Bob, so only those with cmd invite are collected.
            for (Map<String, String> p : server.takePushes("peer-" + bob.code)) {
                if ("invite".equals(p.get("cmd"))) {
                    invites.add(p);
                }
            }
            return !invites.isEmpty();
        });
        assertEquals(me, invites.get(0).get("code"));
    }

    @Test
    public void aFriendRoomCanBeRenamed() throws Exception {
        String me = login("Ana");
        Peer bob = new Peer("Bob");
        // Bob's first message makes the friend room on the server, as FriendsRoom's id would.
        String id = String.valueOf(Integer.MAX_VALUE / 2 + new Random().nextInt(Integer.MAX_VALUE / 2));
        // The friend extra names Ana as the other member of the room.
        bob.call("chat/send", "room", id, "msg", "hi", "friend", me);
        Intent intent = new Intent(ctx, RoomInfoActivity.class).putExtra("room", Long.parseLong(id)).putExtra("type", "F");
        RoomInfoActivity info = Robolectric.buildActivity(RoomInfoActivity.class, intent).setup().get();
        ListView list = (ListView) info.findViewById(R.id.room_info_list);
        waitFor(() -> list.getAdapter() != null);
        // The test fails here unless Bob is listed.
        row(list, bob.code);

        RoboMenu menu = menu(info);
        // A friend room of type F shows the action menu.
        assertNotNull(menu.findItem(R.id.action_menu));
        info.onOptionsItemSelected(menu.findItem(R.id.action_menu));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.new_room_name);
        // A blank name is refused with a toast and the dialog stays open.
        name.setText(" ");
        dialog.findViewById(R.id.new_room_btn).performClick();
        assertEquals(info.getString(R.string.edit_new_name_for_room), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Club");
        dialog.findViewById(R.id.new_room_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The new name is confirmed by reading the room's details back from the server as Bob,
        // under d.name.
        waitFor(() -> "Club".equals(bob.call("rooms/getDetails", "room", id).getJSONObject("d").getString("name")));
    }

    /** The position of the member with this code. */
    private static int row(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((User) list.getAdapter().getItem(i)).getCode())) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + code);
    }

    private static void tap(ListView list, int position) {
        // The position also serves as the row id. The looper is drained so any dialog the click
        // opens is showing when this returns.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static RoboMenu menu(RoomInfoActivity info) {
        // Builds a fresh menu on each call, so the items reflect the activity's current state.
        RoboMenu menu = new RoboMenu(info);
        info.onCreateOptionsMenu(menu);
        return menu;
    }
}
