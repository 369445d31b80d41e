// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database is not served here): an in-process
// tree (Tree) started from the "database" entry of -Dfirebase.data (see com.google.firebase.FirebaseApp, which also
// says when it starts over). Reads, writes, queries and listeners follow the real client; callbacks are posted to
// the main looper.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private final Tree tree;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        tree = new Tree(app.getData("database"));
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(tree, "");
    }

    /** Nothing here logs, so the level has no effect. */
    public void setLogLevel(Logger.Level logLevel) {
    }
}
