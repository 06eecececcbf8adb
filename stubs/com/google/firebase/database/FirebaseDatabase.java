// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per process; see README.
package com.google.firebase.database;

import java.util.TreeMap;

/**
 * Holds the process's single tree. Inner nodes are TreeMap<String, Object> (children in key
 * order); leaves are String, Long, Double or Boolean, as the real client hands them back.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The root node; every read and write locks on it. */
    final TreeMap<String, Object> root = new TreeMap<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** Stand-in only: empties the tree, so each test starts clean. */
    public static void reset() {
        synchronized (INSTANCE.root) {
            INSTANCE.root.clear();
        }
    }
}
