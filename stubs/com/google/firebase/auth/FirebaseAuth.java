// Stand-in for Firebase Authentication's FirebaseAuth: sign-in is not rebuilt; see README.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Nobody ever signs in through this stand-in, so there is nothing to forget. */
    public void signOut() {
    }
}
