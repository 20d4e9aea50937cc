/*
 * Robolectric tests of the contacts permission flow, the dashboard tabs and a battery-low
 * broadcast. Each test sets up contacts and database users through helpers inherited from
 * AppTestCase, then starts activities and checks rows, icons, toasts and stored values. answer()
 * plays the system permission dialog: it takes the request the activity started and returns one
 * result for both contacts permissions. A test must change the shadow application's granted
 * permissions first, so that they match what it answers. Tests call idle() after clicks and
 * broadcasts, before they check results.
 */
package com.galnero.shot;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galnero.shot.activity.NewDashboard;
import com.galnero.shot.activity.PrepareContacts;
import com.galnero.shot.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends AppTestCase {

    /**
     * The order matters: answer() compares the request's names with this array element by element,
     * and it replies with one result per entry.
     */
    static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /** The user's answer to the open permission request, as the system delivers it. */
    static void answer(Activity activity, int result) {
        // Robolectric records a permission request as a started activity; taking it off the queue
        // means a later getNextStartedActivity sees only what was started afterwards.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(CONTACTS_PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The code is RESULT_OK even for a denial, because the outcome travels in the results
        // extra, with the same value for both permissions.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, CONTACTS_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
    }

    @Test
    public void launcherAsksForContactsPermissionsUntilTheyAreGranted() {
        contact("Asha", FRIEND);
        user(FRIEND);
        shadowOf(app).denyPermissions(CONTACTS_PERMISSIONS);
        // Never to be asked again: Android would answer at once, so the app stops asking.
        PrepareContacts refused = Robolectric.buildActivity(PrepareContacts.class).setup().get();
        answer(refused, PackageManager.PERMISSION_DENIED);
        // Null means the refused activity started no further request after the denial.
        assertNull(shadowOf(refused).getNextStartedActivity());

        // With the rationale flag on, a denial is not final, so this second activity must keep
        // asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        PrepareContacts activity = Robolectric.buildActivity(PrepareContacts.class).setup().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        // Nothing is stored under contactList while permission is withheld.
        assertNull(Utils.getString(app, "contactList"));

        shadowOf(app).grantPermissions(CONTACTS_PERMISSIONS);
        // This second answer() only passes if the denial above made the same activity start
        // another request.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(Utils.getString(app, "contactList").contains(FRIEND));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardHandsThePermissionAnswerToItsTabs() {
        contact("Asha", FRIEND);
        user(FRIEND);
        PrepareContacts prepare = Robolectric.buildActivity(PrepareContacts.class).setup().get();
        Intent next = shadowOf(prepare).getNextStartedActivity();
        // Permissions are withdrawn only after PrepareContacts has started the dashboard, so the
        // first tab comes up empty.
        shadowOf(app).denyPermissions(CONTACTS_PERMISSIONS);
        NewDashboard dashboard = Robolectric.buildActivity(NewDashboard.class, next).setup().get();
        assertEquals(0, tab(dashboard, 0).getAdapter().getItemCount());

        shadowOf(app).grantPermissions(CONTACTS_PERMISSIONS);
        // The dashboard itself receives the answer, and its first tab must then reload to show
        // FRIEND.
        answer(dashboard, PackageManager.PERMISSION_GRANTED);
        assertEquals(FRIEND, text(tab(dashboard, 0).getChildAt(0), R.id.textView7));
    }

    @Test
    public void friendRowsShowEachConnectionStateAndKeepNamesOf18Whole() {
        // The name is 18 characters with its full stop, and the row must show it uncut.
        contact("Asha Ramachandran.", FRIEND);
        contact("Bo", OTHER);
        // FRIEND's entry is "to" OWN, so the row is expected to show the sent-request icon; the
        // test expects batteryStatus 499 to give the low-battery icon and soundProfile 1002 the
        // ringer.
        user(FRIEND, "batteryStatus", 499, "soundProfile", 1002,
                "connections", Collections.singletonMap(OWN, entry("to", OWN, "pending", "0")));
        user(OTHER, "connections", Collections.singletonMap(OWN, entry("from", OWN, "pending", "0")));

        RecyclerView friends = tab(dashboard(), 0);
        View sent = friends.getChildAt(0);
        assertEquals("Asha Ramachandran.", text(sent, R.id.userName));
        assertEquals(R.drawable.ic_connection_request, icon(sent, R.id.sendRequest));
        assertEquals(R.drawable.ic_low_battery, icon(sent, R.id.battery));
        assertEquals(R.drawable.ic_ringer, icon(sent, R.id.profile));
        // OTHER's pending entry is "from" OWN, so the row shows the received icon and hides the
        // profile view.
        View received = friends.getChildAt(1);
        assertEquals(R.drawable.ic_received, icon(received, R.id.sendRequest));
        assertEquals(View.GONE, received.findViewById(R.id.profile).getVisibility());
    }

    @Test
    public void talkingToStaysHiddenWithoutGrant() {
        contact("Asha", FRIEND);
        // The connection is approved and call fields are set, yet the number must stay hidden.
        user(FRIEND, "callStatus", 999, "talkingTo", "+919111111111",
                "connections", Collections.singletonMap(OWN, entry("from", OWN, "approved", "0")));

        View row = tab(dashboard(), 0).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.talkingTo).getVisibility());
        // Even a click on the hidden view must leave the clipboard empty.
        row.findViewById(R.id.talkingTo).performClick();
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void requestsTabClearsItsRowsWhenNoConnectionIsLeft() {
        contact("Asha", FRIEND);
        user(FRIEND, "connections", Collections.singletonMap(OWN, entry("to", OWN, "pending", "0")));
        // Each side holds one pending entry pointing at the other, which gives the requests tab
        // one row.
        user(OWN, "connections", Collections.singletonMap(FRIEND, entry("from", FRIEND, "pending", "0")));
        RecyclerView requests = tab(dashboard(), 1);
        requests.getChildAt(0).findViewById(R.id.reject).performClick();
        idle();

        // Rejecting removed the only entry, and the in-memory database drops a node left empty, so
        // the whole connections node reads null.
        assertNull(read("users/" + OWN + "/connections"));
        assertTrue(ShadowToast.showedToast("No Connections Pending !"));
        assertEquals(0, requests.getAdapter().getItemCount());
    }

    @Test
    public void batteryBroadcastChangesNothingWhenSignedOut() {
        user(OWN);
        // Signing out is simulated by setting the login preference to false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("login", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("batteryStatus"));
        // The database keeps its batteryStatus of 500, and no local batteryStatus preference
        // appears.
        assertEquals(500L, read("users/" + OWN + "/batteryStatus"));
    }
}
