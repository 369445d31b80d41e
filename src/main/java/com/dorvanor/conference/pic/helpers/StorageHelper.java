/*
 * Builds Firebase Storage references for event assets and for user uploads, each by chaining child
 * segments onto the bucket root. Event read paths sit under events/{eventId}/. The write helpers
 * either reuse a read path or build user-scoped paths under users/. Only references are created
 * here; nothing is uploaded or downloaded, and the caller runs the actual operation on the
 * returned reference.
 */
package com.dorvanor.conference.pic.helpers;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;

public class StorageHelper {

    /**
     * Folder events/{eventId}/documents; for example, eventId "e1" gives events/e1/documents.
     */
    public static StorageReference getStorageRefForReadingDocuments(FirebaseStorage firebaseStorageInstance, String eventId) {

        StorageReference storageRef = firebaseStorageInstance.getReference();
        return storageRef.child("events")
                .child(eventId)
                .child("documents");

    }

    /**
     * Folder events/{eventId}/posts, which is also where getStorageRefWriteForUserPosts writes.
     */
    public static StorageReference getStorageRefForReadingPosts(FirebaseStorage firebaseStorageInstance, String eventId) {

        StorageReference storageRef = firebaseStorageInstance.getReference();
        return storageRef.child("events")
                .child(eventId)
                .child("posts");

    }

    /**
     * Folder events/{eventId}/speakers.
     */
    public static StorageReference getStorageRefForReadingSpeakers(FirebaseStorage firebaseStorageInstance, String eventId) {

        StorageReference storageRef = firebaseStorageInstance.getReference();
        return storageRef.child("events")
                .child(eventId)
                .child("speakers");

    }

    /**
     * Points at a single object, events/{eventId}/activity-area.jpg, rather than a folder.
     */
    public static StorageReference getStorageRefForReadingActivityArea(FirebaseStorage firebaseStorageInstance, String eventId) {

        StorageReference storageRef = firebaseStorageInstance.getReference();
        return storageRef.child("events")
                .child(eventId)
                .child("activity-area.jpg");

    }

    /**
     * A null eventId selects events/partners; any other value gives events/{eventId}/partners, for
     * example events/e1/partners.
     */
    public static StorageReference getStorageRefForEventPartners(FirebaseStorage firebaseStorageInstance,
                                                                 String eventId) {
        StorageReference storageRef = firebaseStorageInstance.getReference();
        if (eventId != null)
            return storageRef.child("events")
                    .child(eventId)
                    .child("partners");
        else
            return storageRef.child("events")
                    .child("partners");
    }

    /**
     * Read path users/{uid}/profile.jpg, the object getStorageRefWriteForUserProfile uploads.
     */
    public static StorageReference getStorageRefForUsers(FirebaseStorage firebaseInstance, String uid) {
        StorageReference ref = firebaseInstance.getReference();
        return ref.child("users")
                .child(uid)
                .child("profile.jpg");
    }

    /**
     * Single object events/{eventId}/banner.jpg.
     */
    public static StorageReference getStorageRefForEventBanner(FirebaseStorage firebaseStorageInstance, String eventId) {
        StorageReference storageRef = firebaseStorageInstance.getReference();
        return storageRef.child("events")
                .child(eventId)
                .child("banner.jpg");
    }

    /////////
    //WriteToFirebaseStorage
    ////////

    public static StorageReference getStorageRefWriteForUserPosts(FirebaseStorage firebaseStorageInstance, String eventId) {
        // eventId "e1" gives events/e1/posts, the folder getStorageRefForReadingPosts reads.
        return getStorageRefForReadingPosts(firebaseStorageInstance, eventId);
    }

    /**
     * users/{uid}/profile.jpg, the same object getStorageRefForUsers reads.
     */
    public static StorageReference getStorageRefWriteForUserProfile(FirebaseStorage firebaseStorageInstance) {
        StorageReference storageRef = firebaseStorageInstance.getReference();
        // The uid comes from the application's current Firebase user, which is read twice. The
        // else branch covers the case where no user is signed in.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            return storageRef.child("users")
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("profile.jpg");
        } else {
            return storageRef.child("users")
                    .child("")
                    .child("profile.jpg");
        }
    }

    /**
     * Camera posts are stored under the uploader rather than the event: uid "u1" with eventId "e1"
     * gives users/u1/uploads/events/e1/filter-posts.
     */
    public static StorageReference getStorageRefWriteForCameraPosts(FirebaseStorage firebaseStorageInstance, String eventId, String uid) {
        StorageReference storageRef = firebaseStorageInstance.getReference();
        return storageRef.child("users")
                .child(uid)
                .child("uploads")
                .child("events")
                .child(eventId)
                .child("filter-posts");
    }

}
