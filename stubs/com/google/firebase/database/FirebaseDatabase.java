// Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database), which
// no registry here serves. One in-memory tree per process stands for the server; listeners are
// called synchronously on the thread that wrote.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static FirebaseDatabase instance;

    /** The whole database: nested TreeMaps with String, Long, Double or Boolean leaves. */
    Object root;
    private final List<Object[]> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The value at path, or null. */
    static Object get(Object tree, List<String> path) {
        for (String key : path) {
            if (!(tree instanceof Map)) {
                return null;
            }
            tree = ((Map<?, ?>) tree).get(key);
        }
        return tree;
    }

    /**
     * Puts a value (already a tree) at path under the map holder; null deletes, and a node left
     * empty disappears. Gives the holder's new content.
     */
    @SuppressWarnings("unchecked")
    static Object put(Object holder, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Map<String, Object> node = holder instanceof Map ? (Map<String, Object>) holder : new TreeMap<String, Object>();
        String key = path.get(0);
        Object child = put(node.get(key), path.subList(1, path.size()), value);
        if (child == null) {
            node.remove(key);
        } else {
            node.put(key, child);
        }
        return node.isEmpty() ? null : node;
    }

    /**
     * A Java value as a tree: a POJO's non-null public fields as a node, whole numbers as Long,
     * ServerValue.TIMESTAMP as the time of the write.
     */
    static Object toTree(Object value) {
        if (value == null) {
            return null;
        }
        return normalise(GSON.fromJson(GSON.toJsonTree(value), Object.class));
    }

    private static Object normalise(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey().toString(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        return value;
    }

    /** A deep copy, so that no caller holds the stored tree. */
    static Object copy(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        Map<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
            node.put(entry.getKey().toString(), copy(entry.getValue()));
        }
        return node;
    }

    /** Stores a tree at path, then tells every listener at, above or below it. */
    synchronized void write(List<String> path, Object tree) {
        root = put(root, path, copy(tree));
        for (Object[] registration : new ArrayList<>(listeners)) {
            List<String> at = ((Query) registration[0]).path;
            int common = Math.min(at.size(), path.size());
            if (at.subList(0, common).equals(path.subList(0, common))) {
                ((Query) registration[0]).fire((ValueEventListener) registration[1]);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        listeners.add(new Object[]{query, listener});
        query.fire(listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.removeIf(registration -> registration[1] == listener);
    }

    static List<String> append(List<String> path, String child) {
        List<String> keys = new ArrayList<>(path);
        keys.addAll(split(child));
        return keys;
    }
}
