// Part of the Firebase Realtime Database stand-in (firebase-database is not served here): the in-process tree, its
// writes, query evaluation and listener events. A node is null, Boolean, Long, Double, String or a key-ordered
// TreeMap and is never changed once built: a write copies the maps along its path, so a snapshot is just a node.
// Events are computed when a write lands and posted to the main looper, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Tree {

    /** Firebase key order: keys that are 32-bit integers first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Long x = intKey(a);
        Long y = intKey(b);
        return x != null && y != null ? x.compareTo(y) : x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };
    private static final Pattern INT = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        Object last;
        volatile boolean active = true;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPushTime;
    private Object root;

    Tree(Object data) {
        root = node(data);
    }

    // ---- nodes

    static Long intKey(String key) {
        if (!INT.matcher(key).matches()) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Long) value : null;
    }

    /** Joins two paths, dropping empty segments ("a" + "" is "a"). */
    static String join(String a, String b) {
        StringBuilder sb = new StringBuilder();
        for (String s : (a + "/" + b).split("/")) {
            if (!s.isEmpty()) {
                sb.append(sb.length() > 0 ? "/" : "").append(s);
            }
        }
        return sb.toString();
    }

    static Object get(Object node, String path) {
        for (String s : join(path, "").split("/")) {
            if (!s.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
            }
        }
        return node;
    }

    synchronized Object get(String path) {
        return get(root, path);
    }

    /** Turns a written value into a node: maps without null or empty children, lists keyed 0..n, Long or Double. */
    static Object node(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            value = map;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if ("timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            TreeMap<String, Object> node = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object child = node(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e18 ? (Object) (long) d : (Object) d;
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }

    /** A node as the app reads it: HashMap, or ArrayList when the keys are 0..n with fewer than half missing. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        long max = -1;
        for (Object key : map.keySet()) {
            Long i = intKey((String) key);
            max = i == null || i < 0 || max == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(max, i);
        }
        if (max < 2L * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies((int) max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                list.set(Integer.parseInt((String) e.getKey()), plain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put((String) e.getKey(), plain(e.getValue()));
        }
        return result;
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            map.putAll(castMap(node));
        }
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) {
            map.remove(path[i]);
        } else {
            map.put(path[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    // ---- writes

    /**
     * Applies {relative path: value} under path as one write (null deletes), raises the events it causes, then hands
     * it to the event backend (EventBackend), whose own write follows as the server's would.
     */
    synchronized void update(String path, Map<String, ?> values) {
        Object before = root;
        Object newRoot = root;
        for (Map.Entry<String, ?> e : values.entrySet()) {
            String target = join(path, e.getKey());
            newRoot = put(newRoot, target.isEmpty() ? new String[0] : target.split("/"), 0, node(e.getValue()));
        }
        root = newRoot;
        for (Registration r : new ArrayList<>(registrations)) {
            String p = r.query.path;
            boolean related = p.isEmpty() || path.isEmpty() || p.equals(path) || p.startsWith(path + "/")
                    || path.startsWith(p + "/");
            if (related && !r.once) {
                Object now = view(r.query);
                Object old = r.last;
                if (!Objects.equals(now, old)) {
                    r.last = now;
                    raise(r, old, now);
                }
            }
        }
        EventBackend.written(this, before, root);
    }

    /** A push id: 8 characters of time in ms, then 12 random ones, incremented when the ms repeats. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = pushRandom.length - 1;
            while (pushRandom[i] == 63) {
                pushRandom[i--] = 0;
            }
            pushRandom[i]++;
        } else {
            for (int i = 0; i < pushRandom.length; i++) {
                pushRandom[i] = random.nextInt(64);
            }
            lastPushTime = now;
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        }
        return new String(id);
    }

    // ---- queries

    /** Ranks values as the real client orders them: null, false, true, numbers, strings, then nodes. */
    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3
                : v instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = rank(a) - rank(b);
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static Object indexValue(Query q, Object node) {
        return q.orderChild == null ? null : get(node, q.orderChild);
    }

    /** Compares a child with a bound; a bound without key lies below (start, side 1) or above (end, -1) all keys. */
    private static int compare(Query q, String key, Object value, Object boundValue, String boundKey, int side) {
        int c = q.byKey ? 0 : compareValues(value, boundValue);
        return c != 0 ? c : boundKey == null ? side : KEYS.compare(key, boundKey);
    }

    /** The node at the query's location, or for a query its matching children in order (null if none). */
    private Object view(Query q) {
        Object node = get(root, q.path);
        if (q.spec.isEmpty() || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : castMap(node).entrySet()) {
            Object v = indexValue(q, e.getValue());
            if ((!q.hasStart || compare(q, e.getKey(), v, q.startValue, q.startKey, 1) >= 0)
                    && (!q.hasEnd || compare(q, e.getKey(), v, q.endValue, q.endKey, -1) <= 0)) {
                children.add(e);
            }
        }
        Collections.sort(children, (a, b) -> {
            int c = q.byKey ? 0 : compareValues(indexValue(q, a.getValue()), indexValue(q, b.getValue()));
            return c != 0 ? c : KEYS.compare(a.getKey(), b.getKey());
        });
        int n = children.size();
        int from = q.limit > 0 && q.fromLast ? Math.max(0, n - q.limit) : 0;
        int to = q.limit > 0 && !q.fromLast ? Math.min(n, q.limit) : n;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.subList(from, to)) {
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    // ---- listeners

    void post(Runnable runnable) {
        main.post(runnable);
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        r.last = view(query);
        registrations.add(r);
        raise(r, null, r.last);
    }

    /** Removes the listener from this query, or from every query at this location when called on a plain one. */
    synchronized void unlisten(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.path.equals(query.path)
                    && (query.spec.isEmpty() || query.spec.equals(r.query.spec))) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private synchronized void end(Registration r) {
        r.active = false;
        registrations.remove(r);
    }

    /** Posts the events that the change of a registration's view from old to now means (old null: it just began). */
    private void raise(Registration r, Object old, Object now) {
        DatabaseReference ref = r.query.getRef();
        List<Runnable> events = new ArrayList<>();
        if (r.listener instanceof ValueEventListener) {
            events.add(() -> {
                if (r.once) {
                    end(r);
                }
                ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(ref, now));
            });
        } else {
            ChildEventListener l = (ChildEventListener) r.listener;
            Map<String, Object> before = old instanceof Map ? castMap(old) : Collections.<String, Object>emptyMap();
            Map<String, Object> after = now instanceof Map ? castMap(now) : Collections.<String, Object>emptyMap();
            for (String key : before.keySet()) {
                if (!after.containsKey(key)) {
                    events.add(() -> l.onChildRemoved(new DataSnapshot(ref.child(key), before.get(key))));
                }
            }
            Map<String, String> previousBefore = previous(before, after);
            Map<String, String> previousAfter = previous(after, before);
            List<Runnable> changes = new ArrayList<>();
            String previous = null;
            for (String key : after.keySet()) {
                String prev = previous;
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), after.get(key));
                previous = key;
                if (!before.containsKey(key)) {
                    events.add(() -> l.onChildAdded(snapshot, prev));
                } else if (!before.get(key).equals(after.get(key))) {
                    if (!Objects.equals(previousBefore.get(key), previousAfter.get(key))) {
                        events.add(() -> l.onChildMoved(snapshot, prev));
                    }
                    changes.add(() -> l.onChildChanged(snapshot, prev));
                }
            }
            events.addAll(changes);
        }
        for (Runnable event : events) {
            // Like the real client, nothing reaches a listener after it is removed.
            main.post(() -> {
                if (r.active) {
                    event.run();
                }
            });
        }
    }

    /** For each key of a that b also has: the key before it among those keys, in a's order. */
    private static Map<String, String> previous(Map<String, Object> a, Map<String, Object> b) {
        Map<String, String> result = new HashMap<>();
        String prev = null;
        for (String key : a.keySet()) {
            if (b.containsKey(key)) {
                result.put(key, prev);
                prev = key;
            }
        }
        return result;
    }
}
