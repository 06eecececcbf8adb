// Stand-in for Firebase Realtime Database's DatabaseError: a failed read; see README.
package com.google.firebase.database;

/** The in-memory tree never fails a read, so nothing makes one yet; kept for the listeners. */
public class DatabaseError {

    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public Exception toException() {
        // The real DatabaseError returns a DatabaseException.
        return new Exception(message);
    }
}
