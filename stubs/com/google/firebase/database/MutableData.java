// Stand-in for the Firebase Realtime Database client's MutableData: the value a transaction
// works on, or one child of it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class MutableData {

    /** holder[0] is the whole value of the transaction; path leads from it to this part. */
    private final Object[] holder;
    private final List<String> path;

    MutableData(Object value) {
        this(new Object[]{value}, new ArrayList<String>());
    }

    private MutableData(Object[] holder, List<String> path) {
        this.holder = holder;
        this.path = path;
    }

    public MutableData child(String pathString) {
        return new MutableData(holder, FirebaseDatabase.append(path, pathString));
    }

    public Object getValue() {
        return FirebaseDatabase.get(holder[0], path);
    }

    public <T> T getValue(Class<T> valueType) {
        return new DataSnapshot(getValue()).getValue(valueType);
    }

    public void setValue(Object value) {
        holder[0] = FirebaseDatabase.put(holder[0], path, FirebaseDatabase.toTree(value));
    }
}
