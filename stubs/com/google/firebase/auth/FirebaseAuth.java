// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is not served here), a plain sign-in service: the accounts
// are the "accounts" entry of -Dfirebase.data, [{"email", "password", "uid"}, ...] (see
// com.google.firebase.FirebaseApp, which also says when it starts over, signed out). Task listeners are called on
// the main looper (by the real gms Task); auth state listeners are posted there too.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    /** The account with this e-mail (any case) and, unless password is null, this password; else null. */
    FirebaseUser find(String email, String password) {
        Object accounts = app.getData("accounts");
        for (Object o : accounts instanceof List ? (List<?>) accounts : new ArrayList<>()) {
            Map<?, ?> account = (Map<?, ?>) o;
            if (String.valueOf(account.get("email")).equalsIgnoreCase(email)
                    && (password == null || password.equals(account.get("password")))) {
                return new FirebaseUser(String.valueOf(account.get("uid")));
            }
        }
        return null;
    }

    FirebaseException failure(String email) {
        return new FirebaseException(find(email, null) == null
                ? "There is no user record corresponding to this identifier. The user may have been deleted."
                : "The password is invalid or the user does not have a password.");
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = find(credential.email, credential.password);
        if (user == null) {
            return Tasks.forException(failure(credential.email));
        }
        setCurrentUser(user);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return find(email, null) != null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(failure(email));
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private synchronized void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            notify(listener);
        }
    }

    /** The listener hears the current state now (posted) and every sign-in and sign-out after. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notify(final AuthStateListener listener) {
        main.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
