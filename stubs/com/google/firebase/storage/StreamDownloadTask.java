// Stand-in for Firebase Storage's StreamDownloadTask (firebase-storage is not served here). The app only casts
// objects to its snapshot type and reads the stream; it never starts a stream download, so none is ever made.
package com.google.firebase.storage;

import java.io.InputStream;

public class StreamDownloadTask {

    private StreamDownloadTask() {
    }

    public static class TaskSnapshot {

        private final InputStream stream;

        private TaskSnapshot(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
