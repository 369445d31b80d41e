// Stand-in for Firebase Storage's FirebaseStorage (firebase-storage is not served here): objects are files under the
// folder named by the system property firebase.storage (default: firebase-storage in java.io.tmpdir), at their
// object path. There is one bucket, named after that folder; getInstance("gs://<any bucket>") reaches it too.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    static File folder() {
        return new File(System.getProperty("firebase.storage",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(folder().getName());
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(url.replaceFirst("^gs://", ""));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
