// Stand-in for Firebase Realtime Database's Query (firebase-database is not served here): an immutable description
// of a location plus ordering, range and limit; Tree evaluates it the way the real client orders children.
package com.google.firebase.database;

public class Query {

    final Tree tree;
    final String path;
    /** The calls that built this query, e.g. "/orderByKey/limitToFirst:5"; empty for a plain location. */
    String spec = "";
    String orderChild;
    boolean byKey;
    boolean hasStart;
    boolean hasEnd;
    Object startValue;
    Object endValue;
    String startKey;
    String endKey;
    int limit;
    boolean fromLast;

    Query(Tree tree, String path) {
        this.tree = tree;
        this.path = path;
    }

    private Query with(String step) {
        Query q = new Query(tree, path);
        q.spec = spec + "/" + step;
        q.orderChild = orderChild;
        q.byKey = byKey;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startValue = startValue;
        q.endValue = endValue;
        q.startKey = startKey;
        q.endKey = endKey;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    /**
     * This stub does not check that an order is set only once, while Firebase throws
     * IllegalArgumentException when a second orderBy call is combined with the first.
     */
    public Query orderByChild(String child) {
        Query q = with("orderByChild:" + child);
        q.orderChild = child;
        return q;
    }

    public Query orderByKey() {
        Query q = with("orderByKey");
        q.byKey = true;
        return q;
    }

    /**
     * A second startAt or equalTo simply replaces the bound here, while Firebase throws
     * IllegalArgumentException when the start is already set.
     */
    public Query startAt(String value) {
        Query q = with("startAt:" + value);
        q.hasStart = true;
        if (byKey) {
            q.startKey = value;
        } else {
            q.startValue = value;
        }
        return q;
    }

    public Query endAt(String value) {
        Query q = with("endAt:" + value);
        q.hasEnd = true;
        if (byKey) {
            q.endKey = value;
        } else {
            q.endValue = value;
        }
        return q;
    }

    public Query endAt(double value, String key) {
        Query q = with("endAt:" + value + "," + key);
        q.hasEnd = true;
        q.endValue = value;
        q.endKey = key;
        return q;
    }

    public Query equalTo(String value) {
        Query q = with("equalTo:" + value);
        q.hasStart = q.hasEnd = true;
        if (byKey) {
            q.startKey = q.endKey = value;
        } else {
            q.startValue = q.endValue = value;
        }
        return q;
    }

    /**
     * A later limit call replaces an earlier one in this stub, while Firebase throws
     * IllegalArgumentException for a query that already has a limit.
     */
    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        Query q = with("limitToFirst:" + limit);
        q.limit = limit;
        q.fromLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        Query q = with("limitToLast:" + limit);
        q.limit = limit;
        q.fromLast = true;
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.listen(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.listen(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.unlisten(this, listener);
    }

    /** Everything is in memory already. */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(tree, path);
    }
}
