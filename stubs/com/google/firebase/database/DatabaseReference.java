// Stand-in for the Firebase Realtime Database client's DatabaseReference: a path of the in-memory
// tree that FirebaseDatabase holds.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.append(path, pathString));
    }

    /** Stores the value as a tree; null deletes. */
    public void setValue(Object value) {
        database.write(path, FirebaseDatabase.toTree(value));
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        fire(listener);
    }

    /** Runs the handler on the current value, stores what it gives and reports the new value. */
    public void runTransaction(Transaction.Handler handler) {
        Object current;
        synchronized (database) {
            current = FirebaseDatabase.copy(FirebaseDatabase.get(database.root, path));
        }
        MutableData data = new MutableData(current);
        Transaction.Result result = handler.doTransaction(data);
        Object value = result.data.getValue();
        database.write(path, value);
        handler.onComplete(null, true, new DataSnapshot(value));
    }
}
