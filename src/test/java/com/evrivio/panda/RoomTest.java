/*
 * Drives RoomActivity and ChatService against the backend under Robolectric. The tests cover
 * entering the public room, showing stored and received messages, sending text, emoticons and
 * images, queueing a message while the server is down, acting on another member's message, and
 * leaving rooms. Sending goes through steps the tests replay by hand. RoomActivity adds a
 * temporary row with a negative id and starts ChatService. nextSend picks that start out of the
 * recorded service starts, and sendWithChatService runs it on the test thread. The push the server
 * sends back then replaces the temporary row with one that carries the server's positive id.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evrivio.panda.activity.ProfileVisualActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.activity.adapter.RoomAdapter;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsSendDAO;
import com.evrivio.panda.room.ChatService;
import com.evrivio.panda.room.FriendsRoom;
import com.evrivio.panda.room.PublicRoom;
import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.room.RoomTextUtil;
import com.evrivio.panda.utils.PrefsUtils;
import com.google.firebase.database.FirebaseDatabase;

import backend.TalkServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RoomTest extends AppTest {

    @Test
    public void entersThePublicRoomListsStoredMessagesSendsAndReceives() throws Exception {
        String me = login("Ana");
        RoomsMsgsDAO dao = new RoomsMsgsDAO(ctx);
        // A stored row with a large positive id must be listed as soon as the room opens.
        dao.add(msg(1000000007L, "x", "stored news"));
        RoomActivity room = openPublicRoom().get();
        assertTrue(server.members(1).contains(me));
        assertEquals(1L, RoomActivity.getRoomId());
        RoomAdapter adapter = adapter(room);
        assertEquals("stored news", adapter.getById(1000000007L).getMessage());

        // Text with an emoticon from the picker: the field holds its key, the bubble an img tag.
        EditText field = (EditText) room.findViewById(R.id.room_msg);
        field.setText("hello ");
        // Opens the emoticon grid; null is passed in place of the clicked view.
        room.showEmoticons(null);
        GridView grid = (GridView) room.findViewById(R.id.room_emoticons);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Position 1 of the grid is the grin emoticon, which is appended to the field as its
        // @emote_grin@ key.
        grid.performItemClick(null, 1, 1);
        assertEquals("hello @emote_grin@", field.getText().toString());
        room.sendMsg(null);
        // The adapter holds the text after treatString has turned the key into an img tag, while
        // the ChatService intent still carries the raw key.
        String shown = RoomTextUtil.treatString("hello @emote_grin@");
        assertEquals("hello <img src='emote_grin'/>", shown);
        RoomMsg temp = find(adapter, shown);
        // Until the server answers, the row has a negative temporary id and is already in the
        // database.
        assertTrue(temp.getId() < 0);
        assertTrue(dao.exists(temp.getId()));

        Intent send = nextSend();
        assertEquals("hello @emote_grin@", send.getStringExtra("msg"));
        sendWithChatService(send);
        // The echoed push swaps the temporary row for one with a positive id, both in the adapter
        // and in the database.
        waitFor(() -> deliverPushes() > 0);
        assertNull(adapter.getById(temp.getId()));
        RoomMsg sent = find(adapter, shown);
        assertTrue(sent.getId() > 0);
        assertFalse(dao.exists(temp.getId()));
        assertTrue(dao.exists(sent.getId()));

        // Another member's message arrives through its push.
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        bob.call("chat/send", "room", "1", "msg", "hi Ana");
        // Two pushes arrive: Bob entering the room, and his message.
        assertEquals(2, deliverPushes());
        RoomMsg got = find(adapter, "hi Ana");
        assertEquals(bob.code, got.getUser());
        assertTrue(dao.exists(got.getId()));
    }

    @Test
    public void aMessageWithoutConnectionIsQueuedAndResentWhenARoomOpens() throws Exception {
        login("Cid");
        RoomActivity room = openPublicRoom().get();
        // With the server stopped, ChatService cannot send, and the message is expected in the
        // RoomsMsgsSendDAO queue.
        server.stop();
        ((EditText) room.findViewById(R.id.room_msg)).setText("later");
        room.sendMsg(null);
        Intent send = nextSend();
        long tmpid = send.getLongExtra("tmpid", 0);
        sendWithChatService(send);
        RoomsMsgsSendDAO queue = new RoomsMsgsSendDAO(ctx);
        waitFor(() -> queue.load().size() == 1);
        assertEquals("later", queue.load().get(0).getMsg());

        // The backend is back (a new stand-in forgets everything: sign up again, the room is
        // entered again); opening a room starts ChatService bare, which resends the queue.
        server = TalkServer.start(URI.create(System.getProperty("talk.domain", "http://127.0.0.1:18080/")).getPort());
        String me = login("Cid");
        // Removing the stored public room makes openPublicRoom wait for a fresh enter instead of
        // returning at once.
        new RoomsDAO(ctx).remove(1);
        openPublicRoom();
        Intent bare = shadowOf(ctx).getNextStartedService();
        assertFalse(bare.hasExtra("msg"));
        sendWithChatService(bare);
        waitFor(() -> queue.load().isEmpty());
        List<Map<String, String>> pushes = server.takePushes(regId());
        assertEquals(1, pushes.size());
        assertEquals("later", pushes.get(0).get("msg"));
        assertEquals(me, pushes.get(0).get("user"));
        // The resent message keeps its original tmpid, so the push can still be matched to its
        // temporary row.
        assertEquals(String.valueOf(tmpid), pushes.get(0).get("tmpid"));
    }

    @Test
    public void aPickedImageIsUploadedThenSentAsAnImageMessage() throws Exception {
        String me = login("Dora");
        RoomActivity room = openPublicRoom().get();
        // Read access to storage is granted before sendImage is called.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        room.sendImage(null);
        // Item 1 of the source dialog starts a picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        File jpg = new File(ctx.getCacheDir(), "pick.jpg");
        // An 8x8 JPEG written to the cache dir is returned as the picked file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));

        RoomAdapter adapter = adapter(room);
        RoomMsg temp = (RoomMsg) adapter.getItem(adapter.getCount() - 1);
        assertEquals("I", temp.getType());
        assertTrue(temp.getId() < 0);
        Intent[] send = new Intent[1];
        // The send starts only after the upload, so its intent is polled for.
        waitFor(() -> (send[0] = nextSend()) != null);
        assertEquals("I", send[0].getStringExtra("type"));
        assertEquals(temp.getId(), send[0].getLongExtra("tmpid", 0));
        // For an image the msg extra is the temporary id as text. The file is stored as
        // images/<user code><temp id>.jpg, for example code abc and id -3 give abc-3.jpg, and it
        // must match the picked file's size.
        assertEquals(String.valueOf(temp.getId()), send[0].getStringExtra("msg"));
        File stored = new File(System.getProperty("firebase.storage.dir"), "images/" + me + temp.getId() + ".jpg");
        assertEquals(jpg.length(), stored.length());

        sendWithChatService(send[0]);
        waitFor(() -> deliverPushes() > 0);
        assertNull(adapter.getById(temp.getId()));
        // After the push the row still has the old temporary id as its text, but its own id is now
        // positive.
        RoomMsg sent = find(adapter, String.valueOf(temp.getId()));
        assertEquals("I", sent.getType());
        assertTrue(sent.getId() > 0);
    }

    @Test
    public void actionsOnAnotherMembersMessage() throws Exception {
        String me = login("Eva");
        RoomActivity room = openPublicRoom().get();
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        bob.call("chat/send", "room", "1", "msg", "copy me");
        deliverPushes();

        // Indices in the action list: 0 opens the profile, 1 invites, 2 ignores and 3 copies, as
        // the checks after each call show.
        chooseAction(room, "copy me", 0);
        Intent profile = shadowOf(room).getNextStartedActivity();
        assertEquals(ProfileVisualActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.code, profile.getStringExtra("code"));

        chooseAction(room, "copy me", 3);
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseAction(room, "copy me", 1);
        List<Map<String, String>> toBob = new ArrayList<>();
        waitFor(() -> {
            for (Map<String, String> p : server.takePushes("peer-" + bob.code)) {
                if ("invite".equals(p.get("cmd"))) {
                    toBob.add(p);
                }
            }
            return !toBob.isEmpty();
        });
        assertEquals(me, toBob.get(0).get("code"));
        assertEquals("Eva", toBob.get(0).get("nick"));

        chooseAction(room, "copy me", 2);
        // Waits for the room_ignore toast before Bob sends again.
        waitFor(() -> room.getString(R.string.room_ignore).equals(ShadowToast.getTextOfLatestToast()));
        bob.call("chat/send", "room", "1", "msg", "unheard");
        // No push reaches Ana, so Bob's messages are no longer delivered to her.
        assertEquals(0, deliverPushes());
    }

    @Test
    public void leaveFromTheMenuLeavesTheRoomAndClosesTheScreen() throws Exception {
        String me = login("Fay");
        RoomActivity room = openPublicRoom().get();
        List<Long> left = new ArrayList<>();
        // Collects the room id of each room_leave command broadcast on Broadcast.ID.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("room_leave".equals(intent.getStringExtra("cmd"))) {
                    left.add(intent.getLongExtra("room", 0));
                }
            }
        }, new IntentFilter(Broadcast.ID));

        RoboMenu menu = new RoboMenu(room);
        room.onCreateOptionsMenu(menu);
        room.onOptionsItemSelected(menu.findItem(R.id.room_menu_leave));
        // Waits for the screen to finish. Then the room must be gone both locally and on the
        // server, and exactly one room_leave broadcast must have carried id 1.
        waitFor(room::isFinishing);
        assertFalse(new RoomsDAO(ctx).exists(1));
        assertFalse(server.members(1).contains(me));
        assertEquals(1, left.size());
        assertEquals(1L, (long) left.get(0));
    }

    @Test
    public void withAutoExitClosingAPublicRoomLeavesItAndAFriendRoomIsKept() throws Exception {
        String me = login("Gil");
        Peer bob = new Peer("Bob");
        FirebaseDatabase.getInstance().getReference().child("profiles").child(bob.code).child("nick").setValue("Bob");
        new FriendsRoom(ctx).createFriendRoom(bob.code);
        ShadowLooper.idleMainLooper();
        // createFriendRoom records a start of RoomActivity; the friend room's id is read from that
        // intent.
        Intent friendIntent = shadowOf(ctx).getNextStartedActivity();
        long friend = friendIntent.getLongExtra("room", 0);
        // Bob's first message, with friend set to Gil, creates the friend room on the server.
        bob.call("chat/send", "room", String.valueOf(friend), "msg", "hey", "friend", me);

        ActivityController<RoomActivity> friendRoom = Robolectric.buildActivity(RoomActivity.class, friendIntent).setup();
        // Set when the database is made.
        assertTrue(PrefsUtils.getBoolean(ctx, "auto_exit", false));
        // finish is called before the teardown so the screen is destroyed as a closed one, not
        // merely a paused one.
        friendRoom.get().finish();
        friendRoom.pause().stop().destroy();
        ActivityController<RoomActivity> publicRoom = openPublicRoom();
        publicRoom.get().finish();
        publicRoom.pause().stop().destroy();
        // Once both screens are destroyed, no room is open.
        assertEquals(0L, RoomActivity.getRoomId());
        // Auto exit removes only the public room, locally and on the server, while the friend room
        // stays in both.
        waitFor(() -> !new RoomsDAO(ctx).exists(1));
        assertFalse(server.members(1).contains(me));
        assertTrue(new RoomsDAO(ctx).exists(friend));
        assertTrue(server.members(friend).contains(me));
    }

    /** Opens the public room from the intent PublicRoom starts and waits until it is entered. */
    private ActivityController<RoomActivity> openPublicRoom() throws Exception {
        new PublicRoom(ctx).enterPublicRoom();
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class, shadowOf(ctx).getNextStartedActivity()).setup();
        // setup returns before the enter completes; the stored row for room 1 marks it done.
        waitFor(() -> new RoomsDAO(ctx).exists(1));
        return room;
    }

    private static RoomAdapter adapter(RoomActivity room) {
        return (RoomAdapter) ((ListView) room.findViewById(R.id.room_list)).getAdapter();
    }

    /**
     * Returns the first row whose text equals text exactly, and fails the test when none does.
     */
    private static RoomMsg find(RoomAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            RoomMsg msg = (RoomMsg) adapter.getItem(i);
            if (text.equals(msg.getMessage())) {
                return msg;
            }
        }
        throw new AssertionError("not listed: " + text);
    }

    /**
     * Builds a text message of type T in room 1, with the nick equal to the user code and a fixed
     * date.
     */
    private static RoomMsg msg(long id, String user, String text) {
        RoomMsg msg = new RoomMsg();
        msg.setId(id);
        msg.setRoom(1);
        msg.setUser(user);
        msg.setNick(user);
        msg.setDate("2020-01-01 10:00:00");
        msg.setType("T");
        msg.setMessage(text);
        return msg;
    }

    /** The next recorded ChatService start that carries a message, or null. */
    private Intent nextSend() {
        Intent it;
        // Skips recorded service starts without a msg extra, such as the bare ChatService start
        // made when a room opens, and returns null once none are left.
        while ((it = shadowOf(ctx).getNextStartedService()) != null && !it.hasExtra("msg")) {
        }
        return it;
    }

    private static void sendWithChatService(Intent intent) {
        // handleIntent runs the service's work on this thread, so the send has been tried when
        // this returns.
        Robolectric.buildIntentService(ChatService.class, intent).create().handleIntent();
    }

    /** Taps the row showing text and picks item from the action list it opens. */
    private static void chooseAction(RoomActivity room, String text, int item) {
        ListView list = (ListView) room.findViewById(R.id.room_list);
        RoomAdapter adapter = (RoomAdapter) list.getAdapter();
        RoomMsg msg = find(adapter, text);
        // Compares by identity to find the position of the exact row that find returned.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == msg) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Picks the item from the dialog the click opened, then drains the looper so whatever the
        // choice posts has run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }
}
