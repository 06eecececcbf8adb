/*
 * Each test sets up accounts and room state through login, Peer calls and the DAOs. It then hands
 * the queued pushes for this app to PushService, using deliverPushes or server.takePushes. Finally
 * it asserts on the stored messages, the local broadcasts, the posted notifications and the
 * counters kept in preferences. Before every test BaseRoom.activeRoom is reset so no room counts
 * as on screen. After every test each receiver registered through listen is unregistered, so none
 * hears the next test. Room notifications are looked up by the hash code of the room id's string
 * form, and a direct message's notification by the hash of its text.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.activity.RoomActivity;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.broadcast.Broadcast;
import com.evrivio.panda.controller.RoomController;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.database.dao.RoomsMsgsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.SilentCallback;
import com.evrivio.panda.push.PushService;
import com.evrivio.panda.room.BaseRoom;
import com.evrivio.panda.room.ChatService;
import com.evrivio.panda.room.RoomMsg;
import com.evrivio.panda.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Pushes from the backend stand-in handed to PushService. */
public class PushTest extends AppTest {

    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void noRoomOnScreen() {
        // Zero means no room is open, so room messages are handled as unseen ones.
        BaseRoom.activeRoom = 0;
    }

    @After
    public void unregister() {
        for (BroadcastReceiver r : receivers) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(r);
        }
    }

    @Test
    public void peersRoomMessagesAreStoredBroadcastAndNotified() throws Exception {
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        enterPublicRoom(login("Ana"));
        // The tmpid values are negative, like the temporary ids the app gives its unsent rows.
        bob.call("chat/send", "room", "1", "msg", "hi", "tmpid", "-5");
        bob.call("chat/send", "room", "1", "msg", "there", "tmpid", "-6");
        // The receivers are registered after the sends but before delivery, so they hear only what
        // PushService broadcasts.
        List<Intent> all = listen(Broadcast.ID);
        List<Intent> room = listen(RoomController.broadcastId);

        // Bob entered before Ana did, so only his two messages are pushed to her and the count is
        // 2.
        assertEquals(2, deliverPushes());

        // texts returns a set, so the order in which the messages were stored does not matter.
        assertEquals(new HashSet<>(Arrays.asList("hi", "there")), texts(1));
        assertEquals(2, all.size());
        assertEquals("room", all.get(0).getStringExtra("cmd"));
        assertEquals(2, room.size());
        assertEquals("hi", room.get(0).getStringExtra("msg"));
        assertEquals("Bob", room.get(0).getStringExtra("nick"));

        // The title is the public room's stored name, the text counts the unread messages, and
        // each message becomes one inbox line in the form nick: text.
        Notification n = roomNotification(1);
        assertEquals("Public room", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[]{"Bob: hi", "Bob: there"}, lines(n));
        // With two messages the unread, notification and public conversation counters all reach 2.
        // The enter and leave test shows that msg_room_1 and notif_room_1 differ when a push is
        // counted without notifying.
        assertEquals(2, prefInt("msg_room_1"));
        assertEquals(2, prefInt("notif_room_1"));
        assertEquals(2, prefInt("total_pub_conv"));
        // Tapping the notification opens RoomActivity with the room id as a long extra and byNotif
        // set to true.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RoomActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getExtras().get("room"));
        assertTrue(open.getBooleanExtra("byNotif", false));
    }

    @Test
    public void ownMessageReplacesItsTempRowAndLoggedOutPushesAreIgnored() throws Exception {
        String code = login("Ana");
        enterPublicRoom(code);
        RoomsMsgsDAO dao = new RoomsMsgsDAO(ctx);
        RoomMsg tmp = new RoomMsg();
        // A negative id marks this row as the temporary copy that the echoed push has to replace.
        tmp.setId(-777);
        tmp.setRoom(1);
        tmp.setUser(code);
        tmp.setType("T");
        tmp.setMessage("mine");
        dao.add(tmp);
        // ChatService sends with tmpid -777, so the server's push back to Ana carries that id and
        // PushService can drop the matching row.
        Intent send = new Intent(ctx, ChatService.class).putExtra("msg", "mine").putExtra("room", 1L).putExtra("tmpid", -777L);
        Robolectric.buildIntentService(ChatService.class, send).create().handleIntent();
        final int[] got = {0};
        // Deliveries are summed across polls because the send finishes asynchronously; the wait
        // ends at the first push handed over.
        waitFor(() -> (got[0] += deliverPushes()) > 0);

        assertFalse(dao.exists(-777));
        List<RoomMsg> list = dao.getList(1, 50);
        assertEquals(1, list.size());
        assertEquals("mine", list.get(0).getMessage());
        // The replacement row has the server's positive id, and Ana's own message posts no
        // notification.
        assertTrue(list.get(0).getId() > 0);
        assertEquals(0, notifications().size());

        // Logged out: nothing stored, nothing broadcast, no notification.
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        bob.call("chat/send", "room", "1", "msg", "hi", "tmpid", "-5");
        // With the login flag cleared before delivery, both pushes are handed over (Bob's enter
        // and his message) but PushService acts on neither.
        PrefsUtils.setBoolean(ctx, "login", false);
        List<Intent> all = listen(Broadcast.ID);
        List<Intent> room = listen(RoomController.broadcastId);
        assertEquals(2, deliverPushes());
        assertEquals(1, dao.getList(1, 50).size());
        assertTrue(all.isEmpty() && room.isEmpty());
        assertEquals(0, notifications().size());
    }

    @Test
    public void invitesAreKeptOncePerStrangerAndNotifsArePosted() throws Exception {
        String code = login("Ana");
        Peer bob = new Peer("Bob");
        Peer cid = new Peer("Cid");
        // Cid already has a stored friend room of type F with his code, so he is no stranger and
        // his invite is not kept.
        new RoomsDAO(ctx).add(room(500, "F", "Cid", cid.code));
        // Bob invites twice, yet JsonInvite must end with a single entry for him.
        bob.call("users/invite", "friend", code);
        bob.call("users/invite", "friend", code);
        cid.call("users/invite", "friend", code);
        bob.call("messages/send", "to", code, "msg", "hello Ana");

        // Three invites plus one direct message make four pushes.
        assertEquals(4, deliverPushes());

        JSONArray invites = new JSONArray(PrefsUtils.getString(ctx, "JsonInvite", "[]"));
        assertEquals(1, invites.length());
        assertEquals(bob.code, invites.getJSONObject(0).getString("code"));
        assertEquals("Bob", invites.getJSONObject(0).getString("nick"));

        // The direct message's notification is keyed by the hash of its text and opens
        // HomeActivity. It is the only notification posted, so none of the invites posted one.
        Notification n = shadowOf(nm()).getNotification("hello Ana".hashCode());
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello Ana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, notifications().size());
    }

    @Test
    public void enterAndLeaveGetLocalTextsAndDoNotNotify() throws Exception {
        enterPublicRoom(login("Ana"));
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        bob.call("rooms/leave", "room", "1");
        List<Intent> room = listen(RoomController.broadcastId);

        assertEquals(2, deliverPushes());

        // Enter and leave pushes are stored and broadcast with the app's own room_enter and
        // room_leaved strings.
        String enter = ctx.getString(R.string.room_enter);
        String left = ctx.getString(R.string.room_leaved);
        assertEquals(new HashSet<>(Arrays.asList(enter, left)), texts(1));
        assertEquals(enter, room.get(0).getStringExtra("msg"));
        assertEquals(left, room.get(1).getStringExtra("msg"));
        assertEquals(0, notifications().size());
        // Neither push notifies, so the notification counter stays at zero.
        assertEquals(0, prefInt("notif_room_1"));
        // Still counted as unread for the menu, the room not being on screen.
        assertEquals(2, prefInt("msg_room_1"));
    }

    @Test
    public void pastFiveMessagesTheLastLineCountsTheRest() throws Exception {
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        enterPublicRoom(login("Ana"));
        // Seven messages, m1 to m7, with tmpids -1 to -7.
        for (int i = 1; i <= 7; i++) {
            bob.call("chat/send", "room", "1", "msg", "m" + i, "tmpid", "-" + i);
        }

        assertEquals(7, deliverPushes());

        // The summary still counts all seven messages. The inbox shows the first four, then a
        // fifth line built from push_more with the remaining count: 7 - 4 = 3.
        Notification n = roomNotification(1);
        assertEquals("7 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[]{"Bob: m1", "Bob: m2", "Bob: m3", "Bob: m4",
                String.format(ctx.getString(R.string.push_more), 3)}, lines(n));
    }

    @Test
    public void unknownPublicRoomFoldsIntoRoomOneOnlyWhenItIsStored() throws Exception {
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        enterPublicRoom(login("Ana"));
        RoomsDAO rooms = new RoomsDAO(ctx);
        // Kept so the room row can be restored for the second half of the test.
        Room pub = rooms.get(1);
        // With room 1 no longer stored, the next message is dropped: nothing is saved and no
        // notification is posted.
        rooms.remove(1);
        bob.call("chat/send", "room", "1", "msg", "lost", "tmpid", "-1");
        assertEquals(1, deliverPushes());
        assertTrue(texts(1).isEmpty());
        assertEquals(0, notifications().size());

        rooms.add(pub);
        bob.call("chat/send", "room", "1", "msg", "folded", "tmpid", "-2");
        // Taken straight from the server so its room field can be rewritten before PushService
        // sees it.
        List<Map<String, String>> pushes = server.takePushes(regId());
        assertEquals(1, pushes.size());
        // Room 42 is not stored, so PushService must file the message under room 1 and must not
        // create room 42.
        pushes.get(0).put("room", "42");
        hand(pushes.get(0));

        assertEquals(new HashSet<>(Arrays.asList("folded")), texts(1));
        assertFalse(rooms.exists(42));
        // A single message yields no inbox lines; its nick: text becomes the notification text
        // itself.
        assertArrayEquals(new String[]{}, lines(roomNotification(1)));
        assertEquals("Bob: folded", roomNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Enters the public room on the backend with this app's session and stores it, as RoomController does. */
    private void enterPublicRoom(String code) throws Exception {
        // login() waits for the server, not for this app to keep the session cookie.
        waitFor(() -> !PrefsUtils.getString(ctx, "cookies", "[]").equals("[]"));
        // Sends rooms/enter for room 1 through the app's own HTTP client, so the membership is
        // tied to the session whose cookie was saved.
        ClientParams p = new ClientParams("rooms", "enter");
        p.setValue("room", 1L);
        new ClientWeb(ctx, new SilentCallback(), p).execute();
        // Returns only once the server lists this user in room 1.
        waitFor(() -> server.members(1).contains(code));
        // The local row has type R, is named after the public_room string, and has no friend code.
        new RoomsDAO(ctx).add(room(1L, "R", ctx.getString(R.string.public_room), null));
    }

    /**
     * Copies each push field into the intent extras, then runs onStartCommand once with flags 0
     * and start id 1. The looper is drained so the broadcasts and notifications it posts exist
     * when this returns.
     */
    private void hand(Map<String, String> push) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> e : push.entrySet()) {
            data.putString(e.getKey(), e.getValue());
        }
        Robolectric.buildService(PushService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns a live list that grows as matching local broadcasts arrive. The receiver is recorded
     * so it can be removed after the test.
     */
    private List<Intent> listen(String action) {
        final List<Intent> heard = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        receivers.add(r);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(r, new IntentFilter(action));
        return heard;
    }

    /**
     * Collects the texts of at most 50 of the room's messages as a set, so order and duplicates
     * are ignored.
     */
    private HashSet<String> texts(long room) {
        HashSet<String> set = new HashSet<>();
        for (RoomMsg m : new RoomsMsgsDAO(ctx).getList(room, 50)) {
            set.add(m.getMessage());
        }
        return set;
    }

    private NotificationManager nm() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(nm()).getAllNotifications();
    }

    /**
     * Room notifications use String.valueOf(room).hashCode() as their id; the test fails here when
     * none was posted.
     */
    private Notification roomNotification(long room) {
        Notification n = shadowOf(nm()).getNotification(String.valueOf(room).hashCode());
        assertTrue("no notification for room " + room, n != null);
        return n;
    }

    /**
     * A notification with no text lines gives an empty array, so a single-message notification
     * compares equal to new String[]{}.
     */
    private static String[] lines(Notification n) {
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] out = new String[lines == null ? 0 : lines.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = lines[i].toString();
        }
        return out;
    }

    /**
     * A missing key reads as 0.
     */
    private int prefInt(String key) {
        return PrefsUtils.getInt(ctx, key, 0);
    }
}
