/*
 * Tests what follows a room message notification. The reply action, present only when the wearable
 * app package is installed, sends typed text through ReplyService to ChatService and on to the
 * server. The exit action runs RoomExitService. Both actions clear room 1's notification and
 * counters while the other room's stay. The file also tests RoomUtils.treatNotif's preference
 * bookkeeping and NotifUtil's sound throttle, which works from its static lastNotif. reset() runs
 * before and after every test to zero BaseRoom.activeRoom and clear WearUtils's static wear field,
 * so that static state from one test cannot reach the next.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.evrivio.panda.activity.HomeActivity;
import com.evrivio.panda.beans.Notif;
import com.evrivio.panda.beans.Room;
import com.evrivio.panda.database.dao.RoomsDAO;
import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.SilentCallback;
import com.evrivio.panda.room.BaseRoom;
import com.evrivio.panda.room.ChatService;
import com.evrivio.panda.room.ReplyService;
import com.evrivio.panda.room.RoomExitService;
import com.evrivio.panda.room.RoomUtils;
import com.evrivio.panda.utils.NotifUtil;
import com.evrivio.panda.utils.PrefsUtils;
import com.evrivio.panda.utils.WearUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The reply and exit actions of a room notification; the notification counters and throttle. */
public class NotificationActionsTest extends AppTest {

    /**
     * The tests look up a room's notification by the hash of its id as a string; this is room 1's.
     */
    private static final int ROOM1 = "1".hashCode();
    /** The second room notifiedByPeer makes. */
    private long other;

    @Before
    @After
    public void reset() {
        BaseRoom.activeRoom = 0;
        ReflectionHelpers.setStaticField(WearUtils.class, "wear", null);
    }

    @Test
    public void replyActionSendsTheTypedMessageToTheRoom() throws Exception {
        // Installing the wearable app package is what adds a reply action; the exit test shows
        // there is none without it.
        PackageInfo wear = new PackageInfo();
        wear.packageName = "com.google.android.wearable.app";
        shadowOf(ctx.getPackageManager()).installPackage(wear);
        Peer bob = notifiedByPeer();

        // The reply is the first wearable action, and its PendingIntent's saved intent targets
        // ReplyService with room 1.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(posted(ROOM1)).getActions().get(0);
        Intent saved = shadowOf(reply.getActionIntent()).getSavedIntent();
        assertEquals(ReplyService.class.getName(), saved.getComponent().getClassName());
        assertEquals(1L, saved.getExtras().get("room"));
        // Copies the saved intent and adds the typed text as RemoteInput results, the way the
        // system fills in a reply.
        Intent fired = new Intent(saved);
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "thanks");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fired, typed);
        Robolectric.buildIntentService(ReplyService.class, fired).create().handleIntent();

        // ReplyService does not send the message itself: it starts ChatService with the msg and
        // room extras, and clears room 1.
        Intent chat = shadowOf(ctx).getNextStartedService();
        assertEquals(ChatService.class.getName(), chat.getComponent().getClassName());
        assertEquals("thanks", chat.getStringExtra("msg"));
        assertEquals(1L, chat.getExtras().get("room"));
        assertCleared();

        // Drains the pushes already queued for Bob, so the wait below sees only the push this
        // reply causes.
        server.takePushes("peer-" + bob.code);
        Robolectric.buildIntentService(ChatService.class, chat).create().handleIntent();
        final String[] got = {null};
        // Polls Bob's pushes until one arrives, keeping room:user:msg of the last one seen; the
        // expected value is 1:<this user's code>:thanks.
        waitFor(() -> {
            for (Map<String, String> p : server.takePushes("peer-" + bob.code)) {
                got[0] = p.get("room") + ":" + p.get("user") + ":" + p.get("msg");
            }
            return got[0] != null;
        });
        assertEquals("1:" + PrefsUtils.getString(ctx, "user_code", null) + ":thanks", got[0]);
    }

    @Test
    public void exitActionLeavesTheRoomOnTheServerAndLocally() throws Exception {
        notifiedByPeer();
        Notification n = posted(ROOM1);
        // No wearable app: no reply action.
        assertTrue(new NotificationCompat.WearableExtender(n).getActions().isEmpty());

        // With no wearable app, the exit action is the notification's first plain action.
        Intent saved = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(RoomExitService.class.getName(), saved.getComponent().getClassName());
        assertEquals(1L, saved.getExtras().get("room"));
        Robolectric.buildIntentService(RoomExitService.class, saved).create().handleIntent();

        final String code = PrefsUtils.getString(ctx, "user_code", null);
        // Leaving on the server happens asynchronously, so membership is polled. Locally, room 1
        // is deleted while the other room stays, both in storage and on the server.
        waitFor(() -> !server.members(1).contains(code));
        assertFalse(new RoomsDAO(ctx).exists(1));
        assertTrue(new RoomsDAO(ctx).exists(other));
        assertTrue(server.members(other).contains(code));
        assertCleared();
    }

    @Test
    public void treatNotifSubtractsTheRoomFromItsTotalOnceAndNeverBelowZero() {
        // Room 5 has 3 notified messages. With type F, treatNotif subtracts them from
        // total_pvt_conv (5 - 3 = 2), leaves total_pub_conv at 7, and clears the room's counts and
        // first line.
        PrefsUtils.setInt(ctx, "notif_room_5", 3);
        PrefsUtils.setInt(ctx, "msg_room_5", 4);
        PrefsUtils.setString(ctx, "notif_room_line1_5", "Bob: hi");
        PrefsUtils.setInt(ctx, "total_pvt_conv", 5);
        PrefsUtils.setInt(ctx, "total_pub_conv", 7);

        RoomUtils.treatNotif(ctx, 5, "F");
        assertEquals(2, PrefsUtils.getInt(ctx, "total_pvt_conv", -1));
        assertEquals(7, PrefsUtils.getInt(ctx, "total_pub_conv", -1));
        assertEquals(0, PrefsUtils.getInt(ctx, "notif_room_5", -1));
        assertEquals(0, PrefsUtils.getInt(ctx, "msg_room_5", -1));
        assertNull(PrefsUtils.getString(ctx, "notif_room_line1_5", null));
        // A second call finds notif_room_5 at 0, so the total stays at 2.
        RoomUtils.treatNotif(ctx, 5, "F");
        assertEquals(2, PrefsUtils.getInt(ctx, "total_pvt_conv", -1));

        PrefsUtils.setInt(ctx, "notif_room_6", 9);
        // Type P subtracts room 6's 9 from total_pub_conv; 7 - 9 is clamped to 0, not -2, and the
        // private total is untouched.
        RoomUtils.treatNotif(ctx, 6, "P");
        assertEquals(0, PrefsUtils.getInt(ctx, "total_pub_conv", -1));
        assertEquals(2, PrefsUtils.getInt(ctx, "total_pvt_conv", -1));
    }

    /**
     * NotifUtil reads the real clock: each post sets its last-notification time that long ago, so
     * the muted cases hold unless half a second passes between two statements.
     */
    @Test
    public void soundIsThrottledTwoSecondsOrThreeForOnlyAlertOnce() {
        long before = System.currentTimeMillis();
        // A last notification 1 s ago is inside the 2 s window, so no sound is set.
        assertNull(post(1, false, 1000).sound);
        // A muted one restarts the window too.
        assertTrue(((AtomicLong) ReflectionHelpers.getStaticField(NotifUtil.class, "lastNotif")).get() >= before);
        // 2.5 s ago is outside the 2 s window, so a sound is set.
        assertNotNull(post(2, false, 2500).sound);
        // With onlyAlertOnce the window is 3 s, so 2.5 s still mutes it, and FLAG_ONLY_ALERT_ONCE
        // is set.
        Notification once = post(3, true, 2500);
        assertNull(once.sound);
        assertTrue((once.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        // 3.5 s ago is outside the 3 s window, so the sound returns.
        assertNotNull(post(4, true, 3500).sound);
    }

    /**
     * This user in the public room and in a public room of Bob's (on the server and stored), with a
     * notification for a message of Bob's in each, room 1's first.
     */
    private Peer notifiedByPeer() throws Exception {
        Peer bob = new Peer("Bob");
        bob.call("rooms/enter", "room", "1");
        // createPublic returns the new room's id under d.id; Bob enters both rooms before sending
        // to them.
        other = bob.call("rooms/createPublic", "name", "Jazz " + bob.code, "category", "1", "sub", "1").getJSONObject("d").getLong("id");
        bob.call("rooms/enter", "room", String.valueOf(other));
        String code = login("Ana");
        // login() waits for the server, not for this app to keep the session cookie.
        waitFor(() -> !PrefsUtils.getString(ctx, "cookies", "[]").equals("[]"));
        // Room 1 is stored as type R and the other room as P. The assertion below shows that a
        // message in each raises total_pub_conv to 2.
        enter(code, 1L, "R");
        enter(code, other, "P");
        bob.call("chat/send", "room", "1", "msg", "hi", "tmpid", "-5");
        bob.call("chat/send", "room", String.valueOf(other), "msg", "yo", "tmpid", "-6");
        assertEquals(2, deliverPushes());
        assertEquals(2, PrefsUtils.getInt(ctx, "total_pub_conv", 0));
        return bob;
    }

    /**
     * Enters a room over HTTP as this user, waits until the server lists the user as a member,
     * then stores the room locally.
     */
    private void enter(final String code, final long id, String type) throws Exception {
        ClientParams p = new ClientParams("rooms", "enter");
        p.setValue("room", id);
        // The HTTP response is not inspected; server membership is what the wait checks.
        new ClientWeb(ctx, new SilentCallback(), p).execute();
        waitFor(() -> server.members(id).contains(code));
        new RoomsDAO(ctx).add(room(id, type, "Room " + id, null));
    }

    /**
     * Room 1's notification and counters are gone and total_pub_conv drops from 2 to 1; posted()
     * fails if the other room's notification has gone too.
     */
    private void assertCleared() {
        assertNull(shadowOf(nm()).getNotification(ROOM1));
        assertEquals(0, PrefsUtils.getInt(ctx, "msg_room_1", -1));
        assertEquals(0, PrefsUtils.getInt(ctx, "notif_room_1", -1));
        // The other room keeps its notification and count.
        assertEquals(1, PrefsUtils.getInt(ctx, "total_pub_conv", -1));
        posted(String.valueOf(other).hashCode());
    }

    private Notification post(int id, boolean onlyAlertOnce, long lastAgo) {
        Notif i = new Notif();
        i.setId(id);
        i.setContentTitle("Bob");
        i.setContentText("hi");
        i.setIntentTo(new Intent(ctx, HomeActivity.class));
        i.setOnlyAlertOnce(onlyAlertOnce);
        // Sets lastNotif to lastAgo ms before now, so the throttle sees that much time elapsed
        // since the previous notification.
        ReflectionHelpers.setStaticField(NotifUtil.class, "lastNotif", new AtomicLong(System.currentTimeMillis() - lastAgo));
        NotifUtil.notification(ctx, i);
        return posted(id);
    }

    /**
     * Fails the test when nothing is posted under id, so callers can use it as an assertion.
     */
    private Notification posted(int id) {
        Notification n = shadowOf(nm()).getNotification(id);
        assertNotNull(n);
        return n;
    }

    private NotificationManager nm() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
