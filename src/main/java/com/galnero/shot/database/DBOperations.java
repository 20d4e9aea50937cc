/*
 * Keeps the app's SQLite file "shot.db" with one table, profile, keyed by mobile number.
 * SQLiteOpenHelper calls onCreate to create that table the first time the file is opened at
 * version 1. getProfileUser opens a readable connection, reads the first row into a UserPojo and
 * closes its cursor before returning.
 */
package com.galnero.shot.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnero.shot.pojo.UserPojo;

/**
 * The app's own database. Its table "profile" holds the signed-in user, written by the sign-in
 * part of the app.
 */
public class DBOperations extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "shot.db";
    static final int DATABASE_VERSION = 1;
    static final String CREATE_PROFILE = "CREATE TABLE profile (mobileNo TEXT PRIMARY KEY, username TEXT, notificationId TEXT)";

    public DBOperations(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PROFILE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The signed-in user, or null before sign-in.
     */
    public UserPojo getProfileUser() {
        // The limit "1" takes a single row, and the column order given here fixes the indexes 0 to
        // 2 read below.
        Cursor cursor = getReadableDatabase().query("profile", new String[]{"username", "mobileNo", "notificationId"},
                null, null, null, null, null, "1");
        UserPojo userPojo = null;
        if (cursor.moveToFirst()) {
            // The constructor takes the username first and the number second, matching this column
            // order.
            userPojo = new UserPojo(cursor.getString(0), cursor.getString(1));
            userPojo.notificationId = cursor.getString(2);
        }
        cursor.close();
        return userPojo;
    }
}
