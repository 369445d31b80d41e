// Stand-in for Firebase Realtime Database's Logger (firebase-database is not served here): the level type that
// FirebaseDatabase.setLogLevel takes.
package com.google.firebase.database;

public interface Logger {
    enum Level { DEBUG }
}
