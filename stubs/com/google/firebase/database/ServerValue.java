// Stand-in for the Firebase Realtime Database client's ServerValue: the placeholder that a write
// turns into its time in milliseconds.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
