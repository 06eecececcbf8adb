// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree; see README.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes go into the tree at once; single-value reads are delivered later on the main looper,
 * as the real client does.
 */
public class DatabaseReference {

    private static long lastPushTime;
    private static int pushCount;

    private final FirebaseDatabase db;
    private final String[] path;

    DatabaseReference(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    /** The path may hold several segments, e.g. "profiles/ab". */
    public DatabaseReference child(String pathString) {
        String[] more = pathString.replaceAll("^/+|/+$", "").split("/+");
        String[] p = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, p, path.length, more.length);
        return new DatabaseReference(db, p);
    }

    /**
     * A child under a new unique key; keys made later sort after earlier ones, e.g.
     * "-0001700000000000-000".
     */
    public DatabaseReference push() {
        // Real push keys are 20 characters of timestamp and random characters; these are not.
        long now = System.currentTimeMillis();
        int n;
        synchronized (DatabaseReference.class) {
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            n = pushCount;
        }
        return child(String.format("-%016d-%03d", now, n));
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /**
     * Stores value here, replacing what was there: whole numbers as Long, other numbers as
     * Double, maps as children; null (or an empty map) removes the node.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        Object stored = convert(value);
        synchronized (db.root) {
            if (path.length == 0) {
                db.root.clear();
                if (stored instanceof Map) {
                    db.root.putAll((TreeMap<String, Object>) stored);
                }
                return;
            }
            TreeMap<String, Object> node = db.root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = node.get(path[i]);
                if (!(next instanceof TreeMap)) {
                    if (stored == null) {
                        return;
                    }
                    next = new TreeMap<String, Object>();
                    node.put(path[i], next);
                }
                node = (TreeMap<String, Object>) next;
            }
            if (stored == null) {
                node.remove(path[path.length - 1]);
            } else {
                node.put(path[path.length - 1], stored);
            }
        }
    }

    /** Calls the listener once, on the main looper, with the node as it is then. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value;
                synchronized (db.root) {
                    value = db.root;
                    for (String part : path) {
                        value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
                    }
                    if (value instanceof Map) {
                        value = convert(value);
                    }
                }
                listener.onDataChange(new DataSnapshot(getKey(), value));
            }
        });
    }

    /** A deep copy in the stored form; null for null and empty maps. */
    private static Object convert(Object value) {
        if (value instanceof Map) {
            // TreeMap sorts keys as strings ("10" before "2"), where Firebase puts integer keys
            // first, numerically.
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (!Double.isInfinite(d) && d == Math.rint(d)) {
                return ((Number) value).longValue();
            }
            return d;
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Firebase also accepts Lists and bean objects; this stub throws for them.
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }
}
