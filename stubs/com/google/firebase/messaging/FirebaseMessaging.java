// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging is not served here): the app only
// keeps the instance; no messages arrive here.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }
}
