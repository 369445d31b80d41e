// Stand-in for Firebase Storage's FileDownloadTask (firebase-storage is not served here); see
// StorageReference.getFile.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    /** What a download reports; the app reads nothing from it. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }
}
