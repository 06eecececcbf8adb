/*
 * Exercises ClientWeb's handling of replies and failures against the running TalkServer. Each
 * request is built by web(), which turns name and value pairs into ClientParams and wraps
 * ClientWeb so that each raw reply and each error ClientWeb itself receives is logged in Rec
 * before the normal handling runs. Comparing those raw logs with what reached the caller's
 * callback shows which replies are dropped, turned into errors or retried. The tests cover the -9
 * code sent when there is no session, non-JSON and 404 replies, the stored session cookie, and
 * retries with and without a network.
 */
package com.evrivio.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrivio.panda.http.ClientParams;
import com.evrivio.panda.http.ClientStatus;
import com.evrivio.panda.http.ClientWeb;
import com.evrivio.panda.http.ICallbackClientWeb;
import com.evrivio.panda.utils.PrefsUtils;

import backend.TalkServer;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** ClientWeb and HttpRequest against the backend stand-in: reply codes, errors, retries, session. */
public class ClientWebTest extends AppTest {

    /** What the caller's callback heard, and what reached ClientWeb from HttpRequest. */
    private static class Rec implements ICallbackClientWeb {
        /**
         * Replies that reached the caller's success callback, already parsed as JSON.
         */
        final List<JSONObject> ok = new CopyOnWriteArrayList<JSONObject>();
        /**
         * Statuses that reached the caller's error callback after ClientWeb's own handling.
         */
        final List<ClientStatus> errors = new CopyOnWriteArrayList<ClientStatus>();
        /**
         * Raw results handed to ClientWeb.success before any filtering; for the -9 reply this is a
         * String.
         */
        final List<Object> replies = new CopyOnWriteArrayList<Object>();
        /**
         * Every status handed to ClientWeb.error, including failures kept back for a retry.
         */
        final List<ClientStatus> failures = new CopyOnWriteArrayList<ClientStatus>();

        @Override
        public void success(JSONObject json) {
            ok.add(json);
        }

        @Override
        public void asyncSuccess(JSONObject json) {
        }

        @Override
        public void error(ClientStatus status) {
            errors.add(status);
        }
    }

    private ClientWeb web(final Rec rec, String controller, String action, String... fields) {
        ClientParams params = new ClientParams(controller, action);
        // Fields come as name, value pairs, so the count must be even or the loop reads past the
        // end of the array.
        for (int i = 0; i < fields.length; i += 2) {
            params.setValue(fields[i], fields[i + 1]);
        }
        // The overrides record first and then call super, so the logs show what arrived even when
        // ClientWeb drops it or converts it to an error.
        return new ClientWeb(ctx, rec, params) {
            @Override
            public void success(Object result) {
                rec.replies.add(result);
                super.success(result);
            }

            @Override
            public void error(ClientStatus status) {
                rec.failures.add(status);
                super.error(status);
            }
        };
    }

    private ClientWeb create(Rec rec, String code) {
        // The nick is N followed by the code, so code c3 gives Nc3, which the retry test later
        // looks up on the server.
        return web(rec, "users", "create", "code", code, "nick", "N" + code, "sex", "M", "country", "BR", "push", "p" + code);
    }

    @Test
    public void minusNineIsDroppedAndANonJsonOrNon200ReplyIsAnError() throws Exception {
        // No users/create yet: no session, so the stand-in answers -9.
        final Rec noSession = new Rec();
        web(noSession, "rooms", "getDetails", "room", "1").execute();
        waitFor(() -> noSession.replies.size() == 1);
        // The raw reply parses with c of -9, yet neither the success nor the error callback hears
        // of it.
        assertEquals(-9, new JSONObject((String) noSession.replies.get(0)).getInt("c"));
        assertTrue(noSession.ok.isEmpty());
        assertTrue(noSession.errors.isEmpty());

        // A stored text file through a JSON callback.
        server.putMedia("note", "plain text".getBytes("UTF-8"));
        final Rec text = new Rec();
        web(text, "media", "download", "file", "note").execute();
        waitFor(() -> !text.errors.isEmpty());
        assertEquals(Arrays.asList(ClientStatus.ERROR), text.errors);
        assertTrue(text.ok.isEmpty());

        // A file the server lacks: 404.
        final Rec missing = new Rec();
        // A missing file gives HTTP 404, which is reported as ERROR_HTTP rather than ERROR.
        web(missing, "media", "download", "file", "none").execute();
        waitFor(() -> !missing.errors.isEmpty());
        assertEquals(Arrays.asList(ClientStatus.ERROR_HTTP), missing.errors);
    }

    @Test
    public void theSessionCookieIsKeptAndReplacedAcrossRequests() throws Exception {
        final Rec first = new Rec();
        // Two users are created in a row, and each create sets a session cookie.
        create(first, "aaa").execute();
        waitFor(() -> first.ok.size() == 1);
        final Rec second = new Rec();
        create(second, "bbb").execute();
        waitFor(() -> second.ok.size() == 1);
        // Cookies are kept as a JSON array in preferences under "cookies"; the second session
        // replaced the first instead of adding a second entry.
        JSONArray cookies = new JSONArray(PrefsUtils.getString(ctx, "cookies", "[]"));
        assertEquals(1, cookies.length());
        assertEquals("talk_session", cookies.getJSONObject(0).getString("name"));

        final Rec me = new Rec();
        // getMeInfo sends the stored cookie and names the second user, so the newer session is the
        // one in use.
        web(me, "profile", "getMeInfo").execute();
        waitFor(() -> me.ok.size() == 1);
        assertEquals(0, me.ok.get(0).getInt("c"));
        assertEquals("bbb", me.ok.get(0).getJSONObject("d").getString("code"));
    }

    @Test
    public void noConnectionIsReportedOrRetriedWhenLooping() throws Exception {
        // The server's port, from talk.domain or the default address, so the server can be
        // restarted on the same port.
        int port = URI.create(System.getProperty("talk.domain", "http://127.0.0.1:18080/")).getPort();
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With the server down, every connection attempt fails until it is started again.
        server.stop();
        try {
            final Rec plain = new Rec();
            create(plain, "c1").execute();
            waitFor(() -> !plain.errors.isEmpty());
            // Without looping, the single failure goes straight through to the caller.
            assertEquals(Collections.singletonList(ClientStatus.NO_CONNECTION), plain.failures);
            assertEquals(Collections.singletonList(ClientStatus.NO_CONNECTION), plain.errors);

            // One retry allowed: the first failure is kept back, the second reported.
            final Rec once = new Rec();
            ClientWeb client = create(once, "c2");
            client.setLooping(1);
            client.execute();
            waitFor(() -> !once.errors.isEmpty());
            // Both attempts fail: ClientWeb sees NO_CONNECTION twice, while the caller hears only
            // the last one.
            assertEquals(Arrays.asList(ClientStatus.NO_CONNECTION, ClientStatus.NO_CONNECTION), once.failures);
            assertEquals(Collections.singletonList(ClientStatus.NO_CONNECTION), once.errors);

            // Offline: the retry waits for the network, then succeeds against the server.
            for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
                net.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                        true, NetworkInfo.State.DISCONNECTED));
            }
            final Rec later = new Rec();
            client = create(later, "c3");
            client.setLooping(1);
            client.execute();
            // After the first failure, the retry waits for a network instead of failing again at
            // once.
            waitFor(() -> later.failures.size() == 1);
            // The server is back before the network returns, so the released retry finds it
            // running.
            server = TalkServer.start(port);
            // Marking mobile connected releases the waiting retry.
            net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            waitFor(() -> later.ok.size() == 1);
            assertEquals("c3", later.ok.get(0).getJSONObject("d").getString("code"));
            // The first failure was never reported, and the server holds the user that the retry
            // created.
            assertTrue(later.errors.isEmpty());
            assertEquals("Nc3", server.userNick("c3"));
        } finally {
            // Runs whether the body passed or failed, so later tests always get a server on this
            // port.
            server = TalkServer.start(port);
        }
    }
}
