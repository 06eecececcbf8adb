package com.evrivio.panda;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.evrivio.panda.beans.Room;
import com.evrivio.panda.controller.SignupController;
import com.evrivio.panda.database.dao.BaseDAO;
import com.evrivio.panda.push.PushService;
import com.evrivio.panda.utils.PrefsUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import backend.TalkServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: the app under Robolectric against the backend stand-in (system property
 * talk.domain), with a fresh Firebase tree, storage folder and database handle per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static TalkServer server;
    protected Application ctx;

    @Before
    public void setUpApp() throws Exception {
        // The port comes from the same property that Peer posts to.
        server = TalkServer.start(URI.create(System.getProperty("talk.domain", "http://127.0.0.1:18080/")).getPort());
        ctx = RuntimeEnvironment.getApplication();
        // Each test starts from an empty Firebase tree.
        FirebaseDatabase.reset();
        // A new folder per test, so no stored file carries over.
        File storage = new File(System.getProperty("java.io.tmpdir"), "panda-test-" + UUID.randomUUID());
        System.setProperty("firebase.storage.dir", storage.getPath());
        // The DAOs share one static handle; each test starts on a new database file.
        ReflectionHelpers.setStaticField(BaseDAO.class, "database", null);
    }

    /** Runs the main looper until cond holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> cond) throws Exception {
        // The deadline is ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first, so callbacks already posted run before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (cond.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Lets background threads such as HTTP and GCM registration move on.
            Thread.sleep(10);
        }
    }

    protected static Room room(long id, String type, String name, String friend) {
        Room room = new Room();
        room.setId(id);
        room.setType(type);
        room.setName(name);
        room.setFriend(friend);
        return room;
    }

    /** A value of the Firebase stand-in's tree, as a single read hands it back. */
    protected static Object read(String path) {
        // An array, so the anonymous listener can write the result.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                value[0] = snap.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Delivers the read. The result stays null if nothing arrived by then.
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** Registers a user on the backend as SignupActivity does and logs this app in as it. */
    protected String login(final String nick) throws Exception {
        // SignupController sends the id stored by GCMUtils, so it must exist before create.
        waitFor(() -> !PrefsUtils.getString(ctx, "GCM_RegistrationId", "").isEmpty());
        final String code = UUID.randomUUID().toString().replace("-", "");
        PrefsUtils.setString(ctx, "user_code", code);
        PrefsUtils.setString(ctx, "user_nick", nick);
        PrefsUtils.setBoolean(ctx, "login", true);
        // createFriendRoom takes a room's name from this nick.
        FirebaseDatabase.getInstance().getReference().child("profiles").child(code).child("nick").setValue(nick);
        new SignupController(ctx).create(code, nick, "M", "BR");
        // The session cookie is stored once the reply is read.
        waitFor(() -> nick.equals(server.userNick(code)) && PrefsUtils.getString(ctx, "cookies", null) != null);
        return code;
    }

    /** Another user, talking to the backend stand-in from outside this app with its own session. */
    protected static class Peer {
        /**
         * Same 32-hex-digit form as the app's own code.
         */
        public final String code = UUID.randomUUID().toString().replace("-", "");
        private String cookie;

        public Peer(String nick) throws Exception {
            // Its own push id, apart from this device's registration id.
            call("users/create", "code", code, "nick", nick, "sex", "F", "country", "US", "push", "peer-" + code);
        }

        public JSONObject call(String path, String... fields) throws Exception {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // Values are URL-encoded as UTF-8, names are not.
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            // Writing a body makes every call a POST.
            HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("talk.domain", "http://127.0.0.1:18080/") + path).openConnection();
            con.setDoOutput(true);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            con.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Reading a header sends the request.
            String set = con.getHeaderField("Set-Cookie");
            if (set != null) {
                // Keeps only name=value. The cookie changes only when the server sends a new one.
                cookie = set.split(";")[0];
            }
            try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
                // "\A" as the delimiter reads the whole body as one token.
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        }
    }

    protected String regId() {
        return PrefsUtils.getString(ctx, "GCM_RegistrationId", "");
    }

    /** Plays GCM's part: hands every push waiting for this device to PushService. */
    protected int deliverPushes() {
        // Only the pushes addressed to this device's registration id.
        List<Map<String, String>> pushes = server.takePushes(regId());
        for (Map<String, String> push : pushes) {
            Intent intent = new Intent();
            Bundle data = new Bundle();
            for (Map.Entry<String, String> e : push.entrySet()) {
                data.putString(e.getKey(), e.getValue());
            }
            intent.putExtras(data);
            // One service per push, as the system starts it for each message.
            Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        }
        // Runs what the services posted to the main thread.
        ShadowLooper.idleMainLooper();
        return pushes.size();
    }
}
