// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database is not served here): a location in
// the in-process tree (Tree). Writes apply at once; listeners and completion callbacks are posted to the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(Tree tree, String path) {
        super(tree, path);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        return new DatabaseReference(tree, Tree.join(path, pathString));
    }

    /** A child with a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(tree.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        tree.update(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        tree.update(path, Collections.singletonMap("", value));
        complete(listener);
    }

    /** Keys may be paths below this location; a null value deletes. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        tree.update(path, update);
        complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        tree.update(path, update);
        return Tasks.forResult(null);
    }

    private void complete(final CompletionListener listener) {
        tree.post(() -> listener.onComplete(null, this));
    }

    /** Runs the handler once on the current value, writes its result, then reports on the main looper. */
    public void runTransaction(final Transaction.Handler handler) {
        final DataSnapshot snapshot;
        synchronized (tree) {
            Transaction.Result result = handler.doTransaction(new MutableData(Tree.plain(tree.get(path))));
            tree.update(path, Collections.singletonMap("", result.data.value));
            snapshot = new DataSnapshot(this, tree.get(path));
        }
        tree.post(() -> handler.onComplete(null, true, snapshot));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }
}
