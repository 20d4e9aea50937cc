/*
 * Base class for Robolectric tests. Before each test it replaces the database singleton, grants
 * contact permissions, writes the signed-in user's settings and profile row, and installs a fake
 * contacts provider. Subclasses add contacts with contact and add users/<number> records with user
 * or connections. They drive the app with dashboard and tab, and check results with read,
 * connection, text and icon. Database listeners and UI updates are delivered through the main
 * looper, so write, dashboard and tab call idle before any assertion looks at the result.
 */
package com.galnero.shot;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnero.shot.activity.NewDashboard;
import com.galnero.shot.activity.PrepareContacts;
import com.galnero.shot.database.DBOperations;
import com.galnero.shot.pojo.UserPojo;
import com.galnero.shot.utility.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets up what the app finds on a phone after sign-in: the settings and profile row that the
 * sign-in part writes, the phone's contacts, and an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Numbers in the international form that users are keyed by; OWN is the signed-in user.
     */
    static final String OWN = "+919000000001";
    static final String FRIEND = "+919876543210";
    static final String OTHER = "+447700900123";
    static final String THIRD = "+919222222222";

    Application app;

    @Before
    public void signIn() throws Exception {
        // Sets FirebaseDatabase's private static instance field to null by reflection, so this
        // test does not reuse the previous test's instance.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // The app reads the phone's contacts, so both contact permissions are granted in advance.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The user setting holds the UserPojo as Gson JSON.
        Utils.storeString(app, "mobileNo", OWN);
        Utils.storeString(app, "user", new Gson().toJson(new UserPojo("Me", OWN)));
        Utils.storeBoolean(app, "login", true);
        ContentValues profile = new ContentValues();
        profile.put("mobileNo", OWN);
        profile.put("username", "Me");
        // getProfileUser returns this row; notificationId is left null.
        new DBOperations(app).getWritableDatabase().insert("profile", null, profile);
        // ROWS is static, so it is cleared here to keep one test's contacts out of the next.
        Contacts.ROWS.clear();
        // Registers Contacts under ContactsContract's authority, so the app's queries on
        // Phone.CONTENT_URI reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts, as ContactsContract's phone rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is {display name, number}, in the column order that query builds.
         */
        static final List<String[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores projection, selection and sort order: every query returns all rows in the
            // order they were added, with only the two columns NumberFormatUtils reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods change nothing; tests add contacts only through contact.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void contact(String name, String number) {
        Contacts.ROWS.add(new String[]{name, number});
    }

    /** users/<number> as a registered phone keeps it; fields are name, value pairs over the defaults. */
    static void user(String number, Object... fields) {
        // The defaults are put first and the name, value pairs after, so a given field overrides
        // its default. For example, user(FRIEND, "callStatus", 999) stores callStatus 999 and
        // keeps batteryStatus 500.
        Map<String, Object> record = new TreeMap<>();
        record.put("mobileNo", number);
        record.put("talkingTo", "");
        record.put("callStatus", 111);
        record.put("batteryStatus", 500);
        record.put("chargingStatus", 0);
        record.put("notificationId", "token" + number);
        // fields must alternate String names and values; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        // setValue replaces the whole record, so any connections not passed in are removed.
        write("users/" + number, record);
    }

    /**
     * One entry as stored under users/<owner>/connections/<other>. mobileNo is the other party,
     * and type is from when the other party sent the request.
     */
    static Map<String, Object> entry(String type, String number, String status, String grant) {
        Map<String, Object> entry = new TreeMap<>();
        entry.put("type", type);
        entry.put("mobileNo", number);
        entry.put("status", status);
        entry.put("grant", grant);
        // A fixed timestamp, so a test can compute the expected row date with
        // Utils.getDateTimeFromTimestamp.
        entry.put("timestamp", 1785000000000L);
        return entry;
    }

    /** Own connections: a request from FRIEND, one sent to OTHER, and an approved THIRD. */
    static void connections() {
        contact("Asha", FRIEND);
        contact("Bo", OTHER);
        // Each connection is stored twice, once under each user, with the type mirrored: FRIEND
        // holds to OWN while OWN holds from FRIEND.
        user(FRIEND, "connections", Collections.singletonMap(OWN, entry("to", OWN, "pending", "0")));
        user(OTHER, "connections", Collections.singletonMap(OWN, entry("from", OWN, "pending", "0")));
        Map<String, Object> own = new TreeMap<>();
        own.put(FRIEND, entry("from", FRIEND, "pending", "0"));
        own.put(OTHER, entry("to", OTHER, "pending", "0"));
        own.put(THIRD, entry("from", THIRD, "approved", "1"));
        // This replaces OWN's whole record, including fields written by earlier user calls for
        // OWN.
        user(OWN, "connections", own);
        user(THIRD, "connections", Collections.singletonMap(OWN, entry("to", OWN, "approved", "1")));
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        final Object[] value = new Object[1];
        // value[0] is returned right after the listener is added, with no idle in between, so the
        // tests rely on the snapshot being delivered during this call.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return value[0];
    }

    /** users/<user>/connections/<other> as "type status grant mobileNo". */
    static String connection(String user, String other) {
        // If the entry is absent, the cast gives null and the get below throws
        // NullPointerException.
        Map<?, ?> entry = (Map<?, ?>) read("users/" + user + "/connections/" + other);
        // For example, after OWN sends a request, connection(FRIEND, OWN) gives "from pending 0
        // +919000000001".
        return entry.get("type") + " " + entry.get("status") + " " + entry.get("grant") + " " + entry.get("mobileNo");
    }

    static void idle() {
        // Runs the main-looper tasks due within the next second, which covers posted listener
        // callbacks and short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the app from its launcher activity and follows it to the dashboard. */
    static NewDashboard dashboard() {
        // setup takes the launcher activity through create, start and resume. The dashboard intent
        // it starts is captured by Robolectric rather than launched.
        PrepareContacts prepare = Robolectric.buildActivity(PrepareContacts.class).setup().get();
        Intent next = shadowOf(prepare).getNextStartedActivity();
        // Building the dashboard from the captured intent gives it the same extras PrepareContacts
        // set.
        NewDashboard dashboard = Robolectric.buildActivity(NewDashboard.class, next).setup().get();
        idle();
        return dashboard;
    }

    static RecyclerView tab(NewDashboard dashboard, int position) {
        ViewPager pager = dashboard.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        idle();
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>".
        // Selecting the page without smooth scrolling and then idling makes sure that fragment and
        // its view exist before the lookup.
        View page = dashboard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
        return page.findViewById(R.id.recyclerView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from, so
        // icons can be compared as R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
