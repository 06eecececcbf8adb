/*
 * Drives the app's controllers end to end against the running test server, through a screen
 * adapter that records what each controller hands it. Each step goes through Screen.await, which
 * clears the last answer, runs the call and polls until data, an invalid message or an error
 * arrives, so steps must run one after another. A second user, made with Peer, acts on the server
 * directly to create friend requests, rooms and pushes that the controllers then read back. The
 * checks compare user codes in returned lists, reply codes, toasts and pushes, and confirm that no
 * error status reached the screen.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrivio.panda.activity.ClientActivityAdapter;
import com.evrivio.panda.beans.SearchFilter;
import com.evrivio.panda.controller.ConversationsController;
import com.evrivio.panda.controller.GPSController;
import com.evrivio.panda.controller.InviteController;
import com.evrivio.panda.controller.ProfileController;
import com.evrivio.panda.controller.RequestsController;
import com.evrivio.panda.controller.SearchController;
import com.evrivio.panda.controller.SuggestionController;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.utils.RequestUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BackendCallsTest extends AppTest {

    /** A screen that is alive and keeps what the controllers hand it. */
    private static class Screen extends ClientActivityAdapter {
        /**
         * Last JSON given to onExecute; await resets it to null before each call, so a stale
         * answer cannot end the wait.
         */
        JSONObject data;
        /**
         * Boxed message id from onInvalid, so that null means no invalid answer came since the
         * last await.
         */
        Integer invalid;
        /**
         * Error status from the controller. await never clears it, so once set it stays, and the
         * closing null checks cover every step of the test.
         */
        ClientStatus status;

        @Override
        public boolean isAlive() {
            // Always alive, so controllers deliver to this screen; ControllersTest shows that a
            // screen answering false receives nothing.
            return true;
        }

        @Override
        public void onExecute(JSONObject json) {
            data = json;
        }

        @Override
        public void onInvalid(int message) {
            invalid = message;
        }

        @Override
        public void error(ClientStatus status) {
            this.status = status;
        }

        /** Runs a call and waits for its answer. */
        JSONObject await(Runnable call) throws Exception {
            // Both are cleared first; otherwise the previous step's answer would end the wait
            // before this call's reply lands.
            data = null;
            invalid = null;
            call.run();
            // The reply arrives asynchronously, so this polls until any of the three callbacks has
            // fired.
            waitFor(() -> data != null || invalid != null || status != null);
            // Null when the answer was an invalid message or an error, which lets callers assert
            // null for a refusal.
            return data;
        }
    }

    @Test
    public void searchSuggestionsRequestsAndProfiles() throws Exception {
        String me = login("Tom");
        // The nanosecond suffix makes the nick unique, so the name filter matches this peer and
        // not users created by earlier runs.
        String nick = "Zoe" + System.nanoTime();
        final Peer zoe = new Peer(nick);
        final Screen screen = new Screen();

        final SearchController search = new SearchController(ctx, screen);
        final SearchFilter filter = new SearchFilter();
        // The filter is lower-cased while the nick is not, so the match relies on the server
        // search ignoring case.
        filter.setName(nick.toLowerCase());
        filter.setSex(2);
        filter.setOnline(true);
        JSONObject found = screen.await(() -> search.load(filter));
        // A c of 0 marks success; the matching users sit under d.
        assertEquals(0, found.getInt("c"));
        assertEquals(zoe.code, found.getJSONObject("d").getJSONArray("users").getJSONObject(0).getString("code"));
        // Once the reply has been handled, the controller must no longer report itself as
        // executing.
        assertFalse(search.isInExec());

        // Suggestions must include the new peer; the check searches the whole reply text for the
        // peer's code.
        assertTrue(screen.await(() -> new SuggestionController(ctx, screen).loadFriends()).toString().contains(zoe.code));

        // Zoe asks to be friends; the request is listed, then accepted.
        zoe.call("friends/request", "user_code", me);
        final RequestsController requests = new RequestsController(ctx, screen);
        JSONObject listed = screen.await(requests::loadRequests);
        assertEquals(zoe.code, listed.getJSONObject("d").getJSONArray("users").getJSONObject(0).getString("code"));
        // Accepting answers with the new friend's code under d.
        assertEquals(zoe.code, screen.await(() -> requests.accept(zoe.code)).getJSONObject("d").getString("code"));
        // The request was already accepted, so refusing it yields no data: await returns null and
        // the screen gets onInvalid with -1.
        assertEquals(null, screen.await(() -> requests.refuse(zoe.code)));
        assertEquals(Integer.valueOf(-1), screen.invalid);

        final ProfileController profile = new ProfileController(ctx, screen);
        // The own profile carries the nick given to login.
        assertEquals("Tom", screen.await(profile::loadProfile).getString("nick"));
        JSONObject other = screen.await(() -> profile.loadVisualProfile(zoe.code));
        assertEquals(nick, other.getString("nick"));
        // friend is true because the request was accepted above.
        assertTrue(other.getBoolean("friend"));

        // A friend request sent from a profile.
        Peer ana = new Peer("Ana");
        // The count is taken before the request, so the wait ends on this request's toast and not
        // on an older one.
        int toasts = ShadowToast.shownToastCount();
        // RequestUtils reports only through a toast, so the outcome is read from that toast and
        // from the peer's pending requests.
        RequestUtils.request(ctx, ana.code);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(ctx.getString(R.string.request_success), ShadowToast.getTextOfLatestToast());
        // On the peer's side, the incoming request lists this user's code first.
        assertEquals(me, ana.call("friends/getUserRequest").getJSONObject("d").getJSONArray("users").getJSONObject(0).getString("code"));
        assertEquals(null, screen.status);
    }

    @Test
    public void conversationsInvitesAndPosition() throws Exception {
        final String me = login("Ugo");
        final Peer vic = new Peer("Vic");
        final Screen screen = new Screen();

        // Vic opens a private room with this user, and they are friends.
        final long room = System.currentTimeMillis();
        // A chat message to a new room id, with friend set to this user, creates a private room
        // that the user's conversation list then shows.
        vic.call("chat/send", "room", String.valueOf(room), "friend", me, "msg", "hi", "tmpid", "1");
        final ConversationsController conversations = new ConversationsController(ctx, screen);
        // The first private room must be the one just opened, named after the peer's nick.
        JSONObject own = screen.await(conversations::loadPrivateRooms).getJSONArray("rooms").getJSONObject(0);
        assertEquals(room, own.getLong("id"));
        assertEquals("Vic", own.getString("name"));
        assertEquals(vic.code, own.getString("friend"));
        // This user joined no public room, so that list comes back empty.
        assertEquals(0, screen.await(conversations::loadPublicRooms).getJSONArray("rooms").length());

        // Invites are sent to friends, so the two become friends first: the peer requests and this
        // user accepts.
        vic.call("friends/request", "user_code", me);
        screen.await(() -> new RequestsController(ctx, screen).accept(vic.code));
        final InviteController invite = new InviteController(ctx, screen);
        // The argument 1 is the room, the same one the invite and its push name below.
        assertEquals(vic.code, screen.await(() -> invite.loadFriends(1)).getJSONArray("users").getJSONObject(0).getString("code"));
        assertEquals(vic.code, screen.await(() -> invite.invite(vic.code, 1)).getString("invite"));
        // Pushes for the peer are queued under "peer-" plus its code; the last one queued is the
        // invite.
        List<Map<String, String>> pushes = server.takePushes("peer-" + vic.code);
        Map<String, String> push = pushes.get(pushes.size() - 1);
        assertEquals("invite", push.get("cmd"));
        assertEquals("1", push.get("room"));
        assertEquals(me, push.get("code"));

        // The position call answers nobody; what the server said is all there is to see.
        final JSONObject[] saved = new JSONObject[1];
        // GPSController takes no screen, so overriding success is the only way to see the server's
        // reply.
        new GPSController(ctx) {
            @Override
            public void success(JSONObject data) {
                saved[0] = data;
            }
        }.savePosition(-23.5, -46.6);
        waitFor(() -> saved[0] != null);
        assertEquals(0, saved[0].getInt("c"));
        // The position call had no screen; this covers every earlier step again.
        assertEquals(null, screen.status);
    }
}
