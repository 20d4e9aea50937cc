/*
 * End-to-end Robolectric tests of the app's user-facing jobs. Most of them add contacts and
 * database records through AppTestCase, run the real activities and fragments, and then check
 * settings, database nodes, row views, toasts or the messages a local push server received. A
 * test's own database writes reach the app as listener callbacks. Several tests therefore write
 * again after the first load to show that the views follow live data.
 */
package com.galnero.shot;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.galnero.shot.activity.NewDashboard;
import com.galnero.shot.activity.PrepareContacts;
import com.galnero.shot.module_friends.WuFriendsFragment;
import com.galnero.shot.module_requests.NewRequestsFragment;
import com.galnero.shot.module_requests.RequestsFragment;
import com.galnero.shot.utility.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import butterknife.ButterKnife;
import fcm.FcmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of shared/JOBS.md, through the app as it is joined.
 */
public class JobsTest extends AppTestCase {

    @Test
    public void prepareContactsStoresTheContactsThatAreUsersAndOpensTheDashboard() {
        // The contacts are normalized with the +91 prefix. "011 1111" becomes a number with no
        // users record, and "9000000001" becomes OWN, which is left out even though it is
        // registered. The two remaining contacts become OTHER and FRIEND.
        contact("Nobody", "011 1111");
        contact("Me", "9000000001");
        contact("Bo", "+44 7700 900123");
        contact("Asha", "098765 43210");
        user(FRIEND);
        user(OTHER);
        user(OWN);

        PrepareContacts activity = Robolectric.buildActivity(PrepareContacts.class).setup().get();

        // The list is stored as Gson JSON of PhoneContactsPojo in contact order, which is why Bo
        // comes before Asha.
        assertEquals("[{\"name\":\"Bo\",\"number\":\"+447700900123\"},{\"name\":\"Asha\",\"number\":\"+919876543210\"}]",
                Utils.getString(app, "contactList"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("contactsRefreshed", false));
        assertEquals(NewDashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A later change to a contact's record opens no second dashboard.
        write("users/" + FRIEND + "/callStatus", 999);
        // getNextStartedActivity already consumed the first intent above, so null here means the
        // callStatus write started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A phone with no contacts goes on to the dashboard with an empty list.
        Contacts.ROWS.clear();
        // A fresh run with no contact rows must still overwrite contactList with an empty JSON
        // array.
        activity = Robolectric.buildActivity(PrepareContacts.class).setup().get();
        assertEquals("[]", Utils.getString(app, "contactList"));
        assertEquals(NewDashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void friendsListShowsEachFriendsLiveStatus() {
        contact("Asha Ramachandran Iyer", FRIEND);
        // Each value here is matched by an assertion below: callStatus 999 gives "On Call" and the
        // technology icon, soundProfile 1000 gives the silent icon, and chargingStatus 900 gives
        // the charging battery icon.
        user(FRIEND, "callStatus", 999, "soundProfile", 1000, "batteryStatus", 499, "chargingStatus", 900);

        NewDashboard dashboard = dashboard();
        View row = tab(dashboard, 0).getChildAt(0);

        // A name too long for the row is cut and ends in "...".
        assertEquals("Asha Ramachandran...", text(row, R.id.userName));
        assertEquals(FRIEND, text(row, R.id.textView7));
        // The avatar text is the name's first letter.
        assertEquals("A", text(row, R.id.imageText));
        assertEquals("On Call", text(row, R.id.textView6));
        assertEquals(R.drawable.ic_technology, icon(row, R.id.status));
        assertEquals(R.drawable.ic_silent, icon(row, R.id.profile));
        assertEquals(R.drawable.ic_battery_charging, icon(row, R.id.battery));
        // With no connection yet, the row offers the send-request icon.
        assertEquals(R.drawable.ic_send_request, icon(row, R.id.sendRequest));
        // Loading the friends tab also saves the users it found under the setting "users".
        assertTrue(Utils.getString(app, "users").contains(FRIEND));

        write("users/" + FRIEND + "/callStatus", 111);
        // Setting callStatus back to the default 111 must switch the live row to the online icon
        // without reopening the tab.
        assertEquals(R.drawable.ic_online, icon(tab(dashboard, 0).getChildAt(0), R.id.status));

        // The rows come back after a rotation, and after a swipe to the last tab and back.
        dashboard.recreate();
        idle();
        // recreate builds a new activity, and its onCreate stores it in NewDashboard.context,
        // which is how the test reaches it.
        dashboard = (NewDashboard) NewDashboard.context;
        // Moving to the last tab lets the pager drop the first page's view, so the count below
        // checks that the list is rebuilt on return.
        tab(dashboard, 2);
        assertEquals(1, tab(dashboard, 0).getAdapter().getItemCount());
    }

    @Test
    public void sendingARequestWritesBothEntriesAndPushesToTheFriend() throws Exception {
        // Port 0 lets the server take any free port; that port is read back into fcmUrl, so
        // SendNotification posts here instead of to FCM.
        HttpServer fcm = FcmServer.start(0);
        Utils.storeString(app, "fcmUrl", "http://127.0.0.1:" + fcm.getAddress().getPort() + "/fcm/send");
        // Cleared so that poll below sees only this test's message.
        FcmServer.MESSAGES.clear();
        contact("Asha", FRIEND);
        user(FRIEND);
        try {
            RecyclerView friends = tab(dashboard(), 0);
            friends.getChildAt(0).findViewById(R.id.sendRequest).performClick();
            idle();

            // The request is written twice: FRIEND's entry records it as from OWN and OWN's as to
            // FRIEND, both pending with grant 0.
            assertEquals("from pending 0 " + OWN, connection(FRIEND, OWN));
            // The app stores a numeric timestamp, which Firebase reads back as a Long.
            assertTrue(read("users/" + FRIEND + "/connections/" + OWN + "/timestamp") instanceof Long);
            assertEquals("to pending 0 " + FRIEND, connection(OWN, FRIEND));
            assertEquals("Handshake Request Sent !", ShadowToast.getTextOfLatestToast());
            // The push is addressed to FRIEND's notificationId, which user() sets to "token" plus
            // the number. poll waits up to ten seconds because SendNotification posts on its own
            // thread.
            assertEquals("to token" + FRIEND + ": Connection Request ! / " + OWN + " sent you a connection request",
                    FcmServer.MESSAGES.poll(10, TimeUnit.SECONDS));

            // Once the friend has accepted, the same row's icon sends no new request.
            write("users/" + FRIEND + "/connections/" + OWN, entry("from", OWN, "approved", "1"));
            friends.getChildAt(0).findViewById(R.id.sendRequest).performClick();
            // The entry still reads approved, so the second click wrote no new pending request
            // over it.
            assertEquals("from approved 1 " + OWN, connection(FRIEND, OWN));
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            fcm.stop(0);
        }
    }

    @Test
    public void tappingTalkingToOfAnApprovedFriendCopiesIt() {
        contact("Asha", FRIEND);
        // talkingTo is shown only because FRIEND's record holds an approved entry for OWN.
        user(FRIEND, "callStatus", 999, "talkingTo", "+919111111111",
                "connections", Collections.singletonMap(OWN, entry("from", OWN, "approved", "1")));

        RecyclerView friends = tab(dashboard(), 0);
        View row = friends.getChildAt(0);
        row.findViewById(R.id.talkingTo).performClick();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives the talkingTo number itself.
        assertEquals("+919111111111", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An approved connection switches the row's icon to the connections drawable.
        assertEquals(R.drawable.ic_connetions, icon(row, R.id.sendRequest));

        // Without the connection the same row hides the number again.
        write("users/" + FRIEND + "/connections", null);
        // Deleting the connections node hides talkingTo on the row that is already bound.
        assertEquals(View.GONE, friends.getChildAt(0).findViewById(R.id.talkingTo).getVisibility());
    }

    @Test
    public void requestsTabListsPendingEntries() {
        // With no contact a registered user yet, no names are stored; a request still shows.
        user(OWN, "connections", Collections.singletonMap(FRIEND, entry("from", FRIEND, "pending", "0")));
        // OWN's record holds a request from FRIEND while no contacts exist, and the Requests tab
        // still shows one row for it.
        assertEquals(1, tab(dashboard(), 1).getAdapter().getItemCount());

        // connections() replaces OWN's record with three entries and adds Asha and Bo as contacts.
        connections();
        RecyclerView requests = tab(dashboard(), 1);

        // Only the two pending entries appear here; THIRD's approved entry does not.
        assertEquals(2, requests.getAdapter().getItemCount());
        // The sent request to OTHER is the first row and the received one from FRIEND is the
        // second.
        View received = requests.getChildAt(1);
        // A received row shows the number, the contact's name and the entry's timestamp formatted
        // by Utils, and it offers Accept.
        assertEquals(FRIEND + " Asha " + Utils.getDateTimeFromTimestamp(1785000000000L),
                text(received, R.id.mobileNo) + " " + text(received, R.id.userName) + " " + text(received, R.id.timestamp));
        assertEquals(R.drawable.ic_received, icon(received, R.id.status));
        assertEquals(View.VISIBLE, received.findViewById(R.id.accept).getVisibility());
        View sent = requests.getChildAt(0);
        assertEquals(OTHER + " Bo", text(sent, R.id.mobileNo) + " " + text(sent, R.id.userName));
        // A sent request gets its own icon and no Accept button.
        assertEquals(R.drawable.ic_connection_request, icon(sent, R.id.status));
        assertEquals(View.GONE, sent.findViewById(R.id.accept).getVisibility());
    }

    @Test
    public void connectionsTabListsEveryEntry() {
        connections();
        NewDashboard dashboard = dashboard();
        RecyclerView all = tab(dashboard, 2);

        // The Connections tab lists all three entries, whatever their status.
        assertEquals(3, all.getAdapter().getItemCount());
        // THIRD's approved entry is the middle row; it can be removed with Reject but offers no
        // Accept.
        View approved = all.getChildAt(1);
        assertEquals(THIRD, text(approved, R.id.mobileNo));
        assertEquals(R.drawable.ic_connetions, icon(approved, R.id.status));
        assertEquals(View.GONE, approved.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, approved.findViewById(R.id.reject).getVisibility());

        // A sent request takes that row; its Reject leaves the connection with THIRD alone.
        write("users/" + OWN + "/connections/+918000000000", entry("to", "+918000000000", "pending", "0"));
        // The click lands on the row now holding the new entry; THIRD's entry must stay approved.
        all.getChildAt(1).findViewById(R.id.reject).performClick();
        assertEquals("from approved 1 " + THIRD, connection(OWN, THIRD));

        // After a swipe away and back, an emptied node gives one notice from each of the two tabs.
        tab(dashboard, 0);
        // Swiping to the first tab and back makes the pager rebuild the last page's view.
        tab(dashboard, 2);
        // reset clears the toasts shown so far, so only the notices caused by the deletion are
        // counted.
        ShadowToast.reset();
        write("users/" + OWN + "/connections", null);
        // Exactly two notices, one each from the Requests and Connections pages alive with the
        // pager on the last tab; a listener left over from the earlier view would add more.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void acceptingARequestApprovesBothEntries() {
        connections();
        RecyclerView requests = tab(dashboard(), 1);
        // Row 1 is FRIEND's received request, as in requestsTabListsPendingEntries.
        requests.getChildAt(1).findViewById(R.id.accept).performClick();
        idle();

        // Accepting turns both mirrored entries to approved with grant 1 and keeps their types.
        assertEquals("from approved 1 " + FRIEND, connection(OWN, FRIEND));
        assertEquals("to approved 1 " + OWN, connection(FRIEND, OWN));
        assertEquals("Connection Added !", ShadowToast.getTextOfLatestToast());
        // The approved entry leaves the Requests list, so only the sent request to OTHER remains.
        assertEquals(1, requests.getAdapter().getItemCount());
    }

    @Test
    public void removingAConnectionDeletesBothEntries() {
        connections();
        RecyclerView all = tab(dashboard(), 2);
        // Row 1 is THIRD's approved entry.
        all.getChildAt(1).findViewById(R.id.reject).performClick();
        idle();

        assertNull(read("users/" + OWN + "/connections/" + THIRD));
        // THIRD's only entry was the one for OWN, so its whole connections node is gone once that
        // entry is deleted.
        assertNull(read("users/" + THIRD + "/connections"));
        assertEquals("Connection Rejected !", ShadowToast.getTextOfLatestToast());
        // Removing THIRD's entry from the three leaves two rows.
        assertEquals(2, all.getAdapter().getItemCount());

        // A request whose sender has already withdrawn it is still removed.
        write("users/" + FRIEND + "/connections", null);
        // With THIRD's row gone, row 1 is FRIEND's received request.
        all.getChildAt(1).findViewById(R.id.reject).performClick();
        assertNull(read("users/" + OWN + "/connections/" + FRIEND));
    }

    @Test
    public void batteryBroadcastsAreReportedForTheProfileUser() {
        user(OWN);
        // No activity is started here; the broadcast alone must update both the setting and the
        // database.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        // The low-battery value 499 is saved as an int setting.
        assertEquals(499, PreferenceManager.getDefaultSharedPreferences(app).getInt("batteryStatus", 0));
        // The database gets the same value as the text "499", written by UpdateParam.
        assertEquals("499", read("users/" + OWN + "/batteryStatus"));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        idle();
        // The battery-okay broadcast writes 500 in the same two places.
        assertEquals(500, PreferenceManager.getDefaultSharedPreferences(app).getInt("batteryStatus", 0));
        assertEquals("500", read("users/" + OWN + "/batteryStatus"));
    }

    @Test
    public void butterKnifeBindsEachFragmentsRecyclerView() throws Exception {
        // The fragments are made with newInstance but never attached; each one is bound directly
        // to a freshly inflated fragment_all_contacts view.
        for (Fragment fragment : new Fragment[]{WuFriendsFragment.newInstance(app), RequestsFragment.newInstance(app), NewRequestsFragment.newInstance(app)}) {
            View view = LayoutInflater.from(app).inflate(R.layout.fragment_all_contacts, null);
            ButterKnife.bind(fragment, view);
            // getDeclaredField on the concrete class finds recyclerView only if that fragment
            // class declares the field itself.
            Field recyclerView = fragment.getClass().getDeclaredField("recyclerView");
            recyclerView.setAccessible(true);
            // The bound field must be the inflated root view itself, so the layout's root is the
            // RecyclerView that ButterKnife looks up by id.
            assertEquals(view, recyclerView.get(fragment));
        }
    }
}
