// Stand-in for Firebase Storage's FirebaseStorage: objects are files in a local folder; see README.
package com.google.firebase.storage;

import java.io.File;

/**
 * The folder is the system property "firebase.storage.dir", by default "firebase-storage" under
 * java.io.tmpdir; an object's path is its relative path under it.
 */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    /**
     * Unlike Firebase, needs no initialized default FirebaseApp.
     */
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Read on every use, so tests may point it elsewhere at any time. */
    static File folder() {
        return new File(System.getProperty("firebase.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }
}
