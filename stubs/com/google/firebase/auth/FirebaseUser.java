// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served here): an account of -Dfirebase.data (see
// FirebaseAuth).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult());
    }

    /** Succeeds when the credential is this user's. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.find(credential.email, credential.password);
        return user != null && uid.equals(user.uid) ? Tasks.<Void>forResult(null)
                : Tasks.<Void>forException(auth.failure(credential.email));
    }
}
