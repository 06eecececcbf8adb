/*
 * Stand-in for the app's own server (HttpRequest.TALK_DOMAIN), which cannot be had and is not
 * rebuilt. It is a small in-memory HTTP server on loopback (JDK com.sun.net.httpserver), started
 * inside the JVM of the tests and the start example. It answers POST <controller>/<action> with
 * {"c": code, "d": data} computed from the form fields it was sent; a session cookie set by
 * users/create names the caller. Where the real server would send a GCM push it appends the push's
 * fields to an outbox per registration id (users/create's "push"); takePushes drains it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkServer implements HttpHandler {
    private static final Map<Integer, TalkServer> SERVERS = new HashMap<Integer, TalkServer>();
    private static final String COOKIE = "talk_session";
    private static final Pattern NAME = Pattern.compile("(?<!file)name=\"([^\"]*)\"");

    private static class User {
        String code, nick, sex, country, push, color, email, pass, lat, lon;
        final Set<String> ignored = new LinkedHashSet<String>();
        final Set<String> friends = new LinkedHashSet<String>();
        final Set<String> requests = new LinkedHashSet<String>();
        /** Votes received, by voter: {sexy, cool}. */
        final Map<String, int[]> votes = new HashMap<String, int[]>();
    }

    private static class Room {
        long id;
        String type, name, category, sub;
        int denounced;
        final Set<String> members = new LinkedHashSet<String>();
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
    private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private final Map<String, List<Map<String, String>>> outbox = new HashMap<String, List<Map<String, String>>>();
    private long nextRoom = 2, nextMsg = 1;

    /** Starts the server on 127.0.0.1:port, or returns the one already running there. */
    public static synchronized TalkServer start(int port) {
        TalkServer s = SERVERS.get(port);
        if (s == null) {
            try {
                s = new TalkServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            SERVERS.put(port, s);
        }
        return s;
    }

    private TalkServer(int port) throws IOException {
        Room pub = new Room();
        pub.id = 1;
        pub.type = "R";
        pub.name = "Public";
        rooms.put(1L, pub);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        synchronized (TalkServer.class) {
            SERVERS.remove(server.getAddress().getPort());
        }
        server.stop(0);
    }

    /** Drains the pushes sent to a registration id, oldest first; each holds "cmd". */
    public synchronized List<Map<String, String>> takePushes(String registrationId) {
        List<Map<String, String>> list = outbox.remove(registrationId);
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    /** Stores a file that media/download serves under id. */
    public synchronized void putMedia(String id, byte[] data) {
        media.put(id, data);
    }

    /** The nick of a user the server knows, or null. */
    public synchronized String userNick(String code) {
        User u = users.get(code);
        return u == null ? null : u.nick;
    }

    /** The codes of a room's members (empty for an unknown room). */
    public synchronized Set<String> members(long room) {
        Room r = rooms.get(room);
        return r == null ? Collections.<String>emptySet() : new LinkedHashSet<String>(r.members);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String key = path.length < 2 ? "" : path[path.length - 2] + "/" + path[path.length - 1];
        Map<String, String> f = new HashMap<String, String>();
        byte[] file = readForm(ex, f);
        byte[] out;
        int status = 200;
        synchronized (this) {
            if (file != null) media.put(f.get("msg"), file);
            User me = null;
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    for (String kv : line.split(";")) {
                        kv = kv.trim();
                        if (kv.startsWith(COOKIE + "=")) me = users.get(sessions.get(kv.substring(COOKIE.length() + 1)));
                    }
                }
            }
            if (key.equals("media/download") && media.containsKey(f.get("file"))) {
                out = media.get(f.get("file"));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            } else {
                if (key.equals("media/download")) status = 404;
                JSONObject json;
                try {
                    json = me == null && !key.equals("users/create") ? res(-9) : reply(key, f, me, ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    json = res(-1);
                }
                out = json.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject reply(String key, Map<String, String> f, User me, HttpExchange ex) throws JSONException {
        Room r = f.containsKey("room") ? rooms.get(Long.parseLong(f.get("room"))) : null;
        switch (key) {
            case "users/create": {
                User u = users.get(f.get("code"));
                if (u == null) {
                    u = new User();
                    u.code = f.get("code");
                    u.color = String.format("%06X", (u.code.hashCode() * 0x9E3779B9L >>> 8) & 0x9F9F9F);
                    users.put(u.code, u);
                }
                u.nick = f.get("nick");
                u.sex = f.get("sex");
                u.country = f.get("country");
                u.push = f.get("push");
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, u.code);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
                return ok(user(u));
            }
            case "users/alterNick":
                if (empty(f.get("nick"))) return res(-1);
                me.nick = f.get("nick");
                return ok(user(me));
            case "users/logoff":
            case "users/remove": {
                if (key.equals("users/remove") && me.pass != null && !me.pass.equals(f.get("pass"))) return res(-1);
                sessions.values().removeAll(Collections.singleton(me.code));
                me.push = null;
                for (Room room : rooms.values()) {
                    if (!"F".equals(room.type) && room.members.remove(me.code)) post(room, me, "E", "", "-2");
                }
                if (key.equals("users/remove")) users.remove(me.code);
                return ok(new JSONObject());
            }
            case "users/invite":
            case "rooms/invite": {
                User to = users.get(f.get(key.equals("users/invite") ? "friend" : "invite"));
                if (to == null) return res(-1);
                Map<String, String> p = push("invite");
                p.put("code", me.code);
                p.put("nick", me.nick);
                if (r != null) p.put("room", String.valueOf(r.id));
                send(to, p);
                return ok(new JSONObject().put("invite", to.code).put("room", r == null ? null : r.id));
            }
            case "rooms/createPublic": {
                String name = f.get("name");
                if (empty(name)) return res(-5);
                for (Room room : rooms.values()) {
                    if ("P".equals(room.type) && name.equalsIgnoreCase(room.name)) return res(-2);
                }
                Room n = room("P");
                n.name = name;
                n.category = f.get("category");
                n.sub = f.get("sub");
                return ok(new JSONObject().put("id", n.id).put("name", name));
            }
            case "rooms/enter":
                if (r == null || "F".equals(r.type) && !r.members.contains(me.code)) return res(-1);
                if (!r.members.contains(me.code)) {
                    post(r, me, "E", "", "-1");
                    r.members.add(me.code);
                }
                return ok(details(r));
            case "rooms/leave":
                if (r == null) return res(-1);
                if (r.members.remove(me.code)) post(r, me, "E", "", "-2");
                return ok(new JSONObject().put("room", r.id));
            case "rooms/getDetails":
                return r == null ? res(-1) : ok(details(r));
            case "rooms/alterName": {
                Room a = rooms.get(Long.parseLong(f.get("id")));
                if (a == null || empty(f.get("name")) || !a.members.contains(me.code)) return res(-1);
                a.name = f.get("name");
                return ok(new JSONObject().put("id", a.id).put("name", a.name));
            }
            case "rooms/room":
            case "rooms/userRooms": {
                JSONArray list = new JSONArray();
                for (Room room : rooms.values()) {
                    boolean in = key.equals("rooms/room")
                            ? "P".equals(room.type) && f.get("category").equals(room.category)
                                && (Integer.parseInt(f.get("sub")) <= 0 || f.get("sub").equals(room.sub))
                            : room.members.contains(me.code) && room.type.equals(f.get("type"));
                    if (!in) continue;
                    JSONObject o = new JSONObject().put("id", room.id).put("type", room.type)
                            .put("name", room.name).put("users", room.members.size());
                    if ("F".equals(room.type)) {
                        User other = other(room, me);
                        if (other != null) {
                            o.put("friend", other.code);
                            if (room.name == null) o.put("name", other.nick);
                        }
                    }
                    list.put(o);
                }
                return ok(new JSONObject().put("rooms", list));
            }
            case "rooms/denounceRoom":
                if (r == null) return res(-1);
                r.denounced++;
                return ok(new JSONObject());
            case "chat/send": {
                String friend = f.get("friend");
                if (r == null && !empty(friend) && users.containsKey(friend)) {
                    r = new Room();
                    r.id = Long.parseLong(f.get("room"));
                    r.type = "F";
                    r.members.add(me.code);
                    r.members.add(friend);
                    rooms.put(r.id, r);
                }
                if (r == null || !r.members.contains(me.code)) return res(-1);
                Map<String, String> m = post(r, me, f.containsKey("type") ? f.get("type") : "T", f.get("msg"), f.get("tmpid"));
                return ok(new JSONObject().put("id", Long.parseLong(m.get("id"))).put("room", r.id)
                        .put("time", m.get("time")).put("tmpid", f.get("tmpid")));
            }
            case "chat/ignore":
                if (!users.containsKey(f.get("code"))) return res(-1);
                me.ignored.add(f.get("code"));
                return ok(new JSONObject());
            case "account/changeEmail":
                if (me.pass == null) return res(-1);
                if (!me.pass.equals(f.get("pass"))) return res(-2);
                if (!f.get("email").contains("@")) return res(-3);
                if (emailUsed(f.get("email"), me)) return res(-4);
                me.email = f.get("email");
                return ok(new JSONObject().put("email", me.email));
            case "account/changePass":
                if (me.pass == null) return res(-1);
                if (!me.pass.equals(f.get("oldPass"))) return res(-2);
                if (empty(f.get("newPass"))) return res(-3);
                me.pass = f.get("newPass");
                return ok(new JSONObject());
            case "account/changeToTM":
                if (!f.get("email").contains("@") || empty(f.get("pass"))) return res(-2);
                if (emailUsed(f.get("email"), me)) return res(-3);
                me.email = f.get("email");
                me.pass = f.get("pass");
                return ok(new JSONObject().put("email", me.email));
            case "profile/getMeInfo":
                return ok(user(me).put("email", me.email).put("friends", me.friends.size()));
            case "profile/getInfo": {
                User u = users.get(f.get("user"));
                if (u == null) return res(-1);
                int[] vote = u.votes.get(me.code);
                return ok(user(u).put("friend", me.friends.contains(u.code))
                        .put("voteSexy", vote == null ? 0 : vote[0]).put("voteCool", vote == null ? 0 : vote[1]));
            }
            case "profile/classify": {
                User u = users.get(f.get("userClassified"));
                if (u == null || u == me) return res(-1);
                u.votes.put(me.code, new int[]{Integer.parseInt(f.get("sexy")), Integer.parseInt(f.get("cool"))});
                return ok(new JSONObject());
            }
            case "profile/savePosition":
                me.lat = f.get("latitude");
                me.lon = f.get("longitude");
                return ok(new JSONObject());
            case "messages/send": {
                User to = users.get(f.get("to"));
                if (to == null || empty(f.get("msg"))) return res(-1);
                Map<String, String> p = push("notif");
                p.put("title", me.nick);
                p.put("msg", f.get("msg"));
                p.put("user", me.code);
                send(to, p);
                return ok(new JSONObject());
            }
            case "friends/request": {
                User u = users.get(f.get("user_code"));
                if (u == null || u == me) return res(-1);
                if (!u.friends.contains(me.code)) u.requests.add(me.code);
                return ok(new JSONObject());
            }
            case "friends/getUserRequest":
                return ok(new JSONObject().put("users", list(me.requests)));
            case "friends/accept":
            case "friends/refuse": {
                String code = f.get("user_code");
                if (!me.requests.remove(code)) return res(-1);
                if (key.equals("friends/accept") && users.containsKey(code)) {
                    me.friends.add(code);
                    users.get(code).friends.add(me.code);
                }
                return ok(new JSONObject().put("code", code));
            }
            case "friends/getInviteFriends": {
                List<String> codes = new ArrayList<String>();
                for (String c : me.friends) {
                    if (r == null || !r.members.contains(c)) codes.add(c);
                }
                return ok(new JSONObject().put("users", list(codes)));
            }
            case "search/search": {
                List<String> found = new ArrayList<String>();
                for (User u : users.values()) {
                    if (u == me || f.containsKey("txt") && !u.nick.toLowerCase().contains(f.get("txt").toLowerCase())
                            || f.containsKey("sex") && !f.get("sex").equals(u.sex)
                            || f.containsKey("online") && !sessions.containsValue(u.code)) continue;
                    found.add(u.code);
                }
                int pag = Integer.parseInt(f.get("pag")), amount = Integer.parseInt(f.get("amount"));
                int from = Math.min(found.size(), (pag - 1) * amount);
                return ok(new JSONObject().put("pag", pag).put("total", found.size())
                        .put("users", list(found.subList(from, Math.min(found.size(), from + amount)))));
            }
            case "suggestion/getFullList": {
                List<String> codes = new ArrayList<String>();
                for (User u : users.values()) {
                    if (u != me && !me.friends.contains(u.code)) codes.add(u.code);
                }
                return ok(new JSONObject().put("users", list(codes)));
            }
            default:
                return res(-1);
        }
    }

    /**
     * Stores a room message from a user and pushes it (cmd "room") to every member who does not
     * ignore the sender. A sent message's tmpid goes only on the sender's copy; an "E" (enter -1,
     * leave -2) carries it to everyone, as PushService reads it.
     */
    private Map<String, String> post(Room r, User from, String type, String msg, String tmpid) {
        Map<String, String> m = push("room");
        m.put("id", String.valueOf(nextMsg++));
        m.put("room", String.valueOf(r.id));
        m.put("rtype", r.type);
        m.put("name", r.name != null ? r.name : from.nick);
        m.put("mtype", type);
        m.put("user", from.code);
        m.put("nick", from.nick);
        m.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        m.put("msg", msg);
        m.put("color", from.color);
        if (from.country != null) m.put("country", from.country);
        messages.add(m);
        for (String code : r.members) {
            User to = users.get(code);
            if (to == null || to.ignored.contains(from.code)) continue;
            Map<String, String> p = new LinkedHashMap<String, String>(m);
            if (tmpid != null && (to == from || "E".equals(type))) p.put("tmpid", tmpid);
            send(to, p);
        }
        return m;
    }

    private void send(User to, Map<String, String> p) {
        if (to.push == null) return;
        List<Map<String, String>> list = outbox.get(to.push);
        if (list == null) outbox.put(to.push, list = new ArrayList<Map<String, String>>());
        list.add(p);
    }

    private static Map<String, String> push(String cmd) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("cmd", cmd);
        return p;
    }

    private Room room(String type) {
        while (rooms.containsKey(nextRoom)) nextRoom++;
        Room r = new Room();
        r.id = nextRoom;
        r.type = type;
        rooms.put(r.id, r);
        return r;
    }

    private User other(Room r, User me) {
        for (String c : r.members) {
            if (!c.equals(me.code)) return users.get(c);
        }
        return null;
    }

    private JSONObject details(Room r) throws JSONException {
        return new JSONObject().put("id", r.id).put("name", r.name).put("type", r.type).put("users", list(r.members));
    }

    private JSONArray list(Collection<String> codes) throws JSONException {
        JSONArray a = new JSONArray();
        for (String c : codes) {
            if (users.containsKey(c)) a.put(user(users.get(c)));
        }
        return a;
    }

    private static JSONObject user(User u) throws JSONException {
        return new JSONObject().put("code", u.code).put("nick", u.nick).put("color", u.color)
                .put("sex", u.sex).put("country", u.country);
    }

    private boolean emailUsed(String email, User me) {
        for (User u : users.values()) {
            if (u != me && email.equalsIgnoreCase(u.email)) return true;
        }
        return false;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject ok(Object d) throws JSONException {
        return new JSONObject().put("c", 0).put("d", d);
    }

    private static JSONObject res(int c) {
        try {
            return new JSONObject().put("c", c);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads an urlencoded or multipart/form-data body into f; returns the bytes of a multipart
     * file part, or null.
     */
    private static byte[] readForm(HttpExchange ex, Map<String, String> f) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        String s = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] file = null;
        if (type != null && type.startsWith("multipart/")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : s.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
                if (!m.find()) continue;
                byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, h).contains("filename=")) file = value;
                else f.put(m.group(1), new String(value, StandardCharsets.UTF_8));
            }
        } else {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return file;
    }
}
