// Stand-in for the Firebase Realtime Database client's Query: a path of the in-memory tree, with an
// optional orderByChild(key).equalTo(value) filter on its children.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    /** Called at once with the current value, then after every write at, above or below it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    void fire(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(read()));
    }

    private Object read() {
        Object value;
        synchronized (database) {
            value = FirebaseDatabase.copy(FirebaseDatabase.get(database.root, path));
        }
        if (orderBy == null || !(value instanceof Map)) {
            return value;
        }
        Map<String, Object> matches = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            if (child.getValue() instanceof Map && Objects.equals(((Map<?, ?>) child.getValue()).get(orderBy), equalTo)) {
                matches.put(child.getKey().toString(), child.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
