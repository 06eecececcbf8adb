// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one node of the in-memory tree; see README.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** A leaf value, a Map of children (already a private copy), or null when absent. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The node at the relative path, e.g. "nick" or "a/b"; its value is null when absent. */
    public DataSnapshot child(String path) {
        Object v = value;
        String last = key;
        for (String part : path.replaceAll("^/+|/+$", "").split("/+")) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, v);
    }

    /** Children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                list.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return list;
    }

    /** String, Long, Double, Boolean, a Map<String, Object> of the children, or null. */
    public Object getValue() {
        // Always a Map here, where Firebase gives a List for array-like integer keys.
        return value instanceof Map ? plain((Map<?, ?>) value) : value;
    }

    private static Map<String, Object> plain(Map<?, ?> node) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : node.entrySet()) {
            Object v = e.getValue();
            map.put((String) e.getKey(), v instanceof Map ? plain((Map<?, ?>) v) : v);
        }
        return map;
    }
}
