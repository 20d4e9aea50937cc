/*
 * Static helpers: string and boolean settings in the default SharedPreferences, the shared
 * FirebaseDatabase instance, and the date text for timestamps.
 */
package com.galnero.shot.utility;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings on the default SharedPreferences, the database instance and the date text of the
 * requests rows.
 */
public class Utils {

    public static String getString(Context context, String key) {
        // Returns null for a key that was never stored, and SendNotification checks for that null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static void storeString(Context context, String key, String value) {
        // commit writes synchronously, so the value is saved by the time the call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void storeBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    /**
     * An epoch-millisecond timestamp as e.g. "05 Aug 2026, 04:30 PM".
     */
    public static String getDateTimeFromTimestamp(long timestamp) {
        // Uses the device's default locale and time zone, so the same timestamp reads differently
        // on different phones.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(timestamp));
    }
}
