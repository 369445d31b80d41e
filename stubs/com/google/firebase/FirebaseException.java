// Stand-in for Firebase's FirebaseException (the Firebase SDK is not served here): the failure type of the auth and
// storage stand-ins' tasks.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
