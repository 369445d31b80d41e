// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database is not served here). The in-process tree
// has no permissions and no network, so nothing fails and no instance is ever made: listeners only declare the type.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;
    private final String details;

    private DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
