// Stand-in for Firebase Auth's GetTokenResult (firebase-auth is not served here): the result type of
// FirebaseUser.getIdToken, which the app never reads.
package com.google.firebase.auth;

public class GetTokenResult {

    GetTokenResult() {
    }
}
