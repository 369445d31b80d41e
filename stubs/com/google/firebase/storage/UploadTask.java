// Stand-in for Firebase Storage's UploadTask (firebase-storage is not served here); see StorageReference.putBytes.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    /** What an upload reports; the app reads nothing from it. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    UploadTask(Callable<TaskSnapshot> work) {
        super(work);
    }
}
