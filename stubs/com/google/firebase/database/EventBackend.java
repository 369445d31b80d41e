// Stand-in for the event backend's server functions (they run on the event's server, which can't be had here): after
// each write to the in-process tree (Tree), it keeps the totals the app reads but never writes, each counted (or
// averaged) from the facts the app writes, and mirrors joins into event-participant-sessions. Its results are written
// back through the tree, so listeners see them as a server's write. It writes only outside the facts it reads, so its
// own write changes no fact and ends there. Points are left alone: the app gives no rule for them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EventBackend {

    private EventBackend() {
    }

    /** Called by Tree after each write with the root before and after it; writes the totals that changed facts move. */
    static void written(Tree tree, Object before, Object after) {
        Map<String, Object> totals = new HashMap<>();
        for (String post : changed(before, after, "event-post-likes", 2)) {
            count(after, totals, "event-posts/" + post, "total_likes", "event-post-likes/" + post);
        }
        for (String post : changed(before, after, "event-post-comments", 2)) {
            count(after, totals, "event-posts/" + post, "total_comments", "event-post-comments/" + post);
        }
        for (String question : changed(before, after, "event-session-question-likes", 3)) {
            count(after, totals, "event-session-questions/" + question, "total_likes",
                    "event-session-question-likes/" + question);
        }
        // A poll's answers sit under each user: event-participant-poll-answers/{event}/{user}/{poll}/{choice}.
        Set<String> polls = new LinkedHashSet<>();
        for (String answer : changed(before, after, "event-participant-poll-answers", 3)) {
            String[] keys = answer.split("/");
            polls.add(keys[0] + "/" + keys[2]);
        }
        for (String poll : polls) {
            tallyPoll(after, totals, poll.split("/"));
        }
        String[][] ratings = {{"event-session-ratings", "event-sessions"}, {"event-speaker-ratings", "event-speakers"},
                {"event-exhibitor-ratings", "event-partners"}};
        for (String[] table : ratings) {
            for (String item : changed(before, after, table[0], 2)) {
                rate(after, totals, table[1] + "/" + item, Tree.get(after, table[0] + "/" + item));
            }
        }
        // A join, event-session-participants/{event}/{session}/{user}, is mirrored as
        // event-participant-sessions/{event}/{user}/{session}.
        for (String join : changed(before, after, "event-session-participants", 3)) {
            String[] keys = join.split("/");
            totals.put("event-participant-sessions/" + keys[0] + "/" + keys[2] + "/" + keys[1],
                    Tree.get(after, "event-session-participants/" + join) != null ? Boolean.TRUE : null);
        }
        if (!totals.isEmpty()) {
            tree.update("", totals);
        }
    }

    /**
     * The paths (below table) of the nodes depth levels down that the write changed. A write copies only the maps
     * along its path, so an untouched node is the same object before and after.
     */
    private static List<String> changed(Object before, Object after, String table, int depth) {
        List<String> paths = new ArrayList<>();
        changed(Tree.get(before, table), Tree.get(after, table), depth, "", paths);
        return paths;
    }

    private static void changed(Object before, Object after, int depth, String path, List<String> paths) {
        if (before == after) {
            return;
        }
        if (depth == 0) {
            paths.add(path);
            return;
        }
        Set<String> keys = new LinkedHashSet<>();
        for (Object node : new Object[] {before, after}) {
            if (node instanceof Map) {
                keys.addAll(((Map<String, ?>) node).keySet());
            }
        }
        for (String key : keys) {
            changed(Tree.get(before, key), Tree.get(after, key), depth - 1, Tree.join(path, key), paths);
        }
    }

    private static int size(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    /** Sets field of the item to the number of facts, if the item (a post, a question) still exists. */
    private static void count(Object root, Map<String, Object> totals, String item, String field, String facts) {
        if (Tree.get(root, item) instanceof Map) {
            totals.put(item + "/" + field, (long) size(Tree.get(root, facts)));
        }
    }

    /** A poll's total_answers counts the users who answered it; each choice's, the users who chose it. */
    private static void tallyPoll(Object root, Map<String, Object> totals, String[] keys) {
        String poll = "event-polls/" + keys[0] + "/" + keys[1];
        if (!(Tree.get(root, poll) instanceof Map)) {
            return;
        }
        long answered = 0;
        Map<Object, Long> chosen = new HashMap<>();
        Object users = Tree.get(root, "event-participant-poll-answers/" + keys[0]);
        if (users instanceof Map) {
            for (Object user : ((Map<?, ?>) users).values()) {
                Object answer = Tree.get(user, keys[1]);
                if (size(answer) > 0) {
                    answered++;
                    for (Object choice : ((Map<?, ?>) answer).keySet()) {
                        chosen.merge(choice, 1L, Long::sum);
                    }
                }
            }
        }
        totals.put(poll + "/total_answers", answered);
        Object options = Tree.get(root, poll + "/options");
        if (options instanceof Map) {
            for (Object option : ((Map<?, ?>) options).keySet()) {
                totals.put(poll + "/options/" + option + "/total_answers", chosen.getOrDefault(option, 0L));
            }
        }
    }

    /** ratings_count and average_rating of an item from its ratings ({user: {rating, review...}}); no mean of none. */
    private static void rate(Object root, Map<String, Object> totals, String item, Object ratings) {
        if (!(Tree.get(root, item) instanceof Map)) {
            return;
        }
        long count = 0;
        double sum = 0;
        if (ratings instanceof Map) {
            for (Object rating : ((Map<?, ?>) ratings).values()) {
                Object stars = Tree.get(rating, "rating");
                if (stars instanceof Number) {
                    count++;
                    sum += ((Number) stars).doubleValue();
                }
            }
        }
        totals.put(item + "/ratings_count", count);
        totals.put(item + "/average_rating", count > 0 ? (Object) (sum / count) : null);
    }
}
