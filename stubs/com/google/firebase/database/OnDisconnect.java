// Stand-in for Firebase Realtime Database's OnDisconnect (firebase-database is not served here). The in-process
// database never disconnects and nothing is queued here, so cancelling has nothing to undo.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> cancel() {
        return Tasks.forResult(null);
    }
}
