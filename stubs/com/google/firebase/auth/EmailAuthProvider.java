// Stand-in for Firebase Auth's EmailAuthProvider (firebase-auth is not served here).
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
