// Stand-in for Firebase Storage's StorageMetadata (firebase-storage is not served here). Nothing reads metadata back,
// so the builder keeps none of it.
package com.google.firebase.storage;

public class StorageMetadata {

    private StorageMetadata() {
    }

    public static class Builder {

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
