// Stand-in for Firebase's FirebaseApp (the Firebase SDK is not served here). The app never calls it; the database
// and auth stand-ins hang off it. It holds the starting content, read once with Gson from the JSON file named by the
// system property firebase.data: {"accounts": [{"email", "password", "uid"}, ...], "database": {...the tree...}};
// with no property both are empty. A new instance (a database reloaded from that file, nobody signed in, no
// listeners) replaces the old one whenever the Android Application changes (each Robolectric test gets a fresh one)
// or firebase.data names another file; within one Application the state persists.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {

    private static FirebaseApp current;

    private Application application;
    private final String file;
    private final Map<?, ?> data;

    private FirebaseApp(Application application, String file) {
        this.application = application;
        this.file = file;
        if (file == null) {
            data = new HashMap<>();
            return;
        }
        try (Reader reader = new FileReader(file)) {
            data = new Gson().fromJson(reader, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("firebase.data: " + file, e);
        }
    }

    public static synchronized FirebaseApp getInstance() {
        Application app = ActivityThread.currentApplication();
        String file = System.getProperty("firebase.data");
        if (current == null || (file == null ? current.file != null : !file.equals(current.file))
                || (current.application != null && app != null && app != current.application)) {
            current = new FirebaseApp(app, file);
        } else if (current.application == null) {
            // Data touched before the Application existed belongs to the one created next.
            current.application = app;
        }
        return current;
    }

    public Context getApplicationContext() {
        return application;
    }

    /** Top-level entry of the data file: "accounts" (a list of maps) or "database" (the tree); null if absent. */
    public Object getData(String name) {
        return data.get(name);
    }
}
