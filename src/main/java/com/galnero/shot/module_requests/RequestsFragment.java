/*
 * Lists the own user's pending connection entries from the Realtime Database. onCreateView builds
 * an adapter over an empty list and checks both contacts permissions. Once they are granted,
 * directly or through onRequestPermissionsResult or onActivityResult, getConnections attaches a
 * value listener on users/<own mobileNo>/connections. Every snapshot rebuilds two parallel lists,
 * keeps only pending entries and hands them to RequestsAdapter, whose rows accept or reject. The
 * static context is set by newInstance and replaced with the activity in onCreateView, and
 * onDestroyView removes the listener stored by getConnections.
 */
package com.galnero.shot.module_requests;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;

import com.galnero.shot.R;
import com.galnero.shot.database.DBOperations;
import com.galnero.shot.utility.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;

public class RequestsFragment extends Fragment {


    /**
     * The context goes into a static field shared by every instance, and the fragment gets no
     * arguments.
     */
    public static Fragment newInstance(Context context_) {
        context = context_;
        return new RequestsFragment();
    }

    @Bind(R.id.recyclerView)
    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // With no parent given, the layout_ attributes of the inflated root are not applied.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_all_contacts, null);
        // A fragment that the system restores is not made by newInstance.
        context = getActivity();
        recyclerView = root.findViewById(R.id.recyclerView);
        dbOperations = new DBOperations(context);
        okwuContacts = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter holds okwuContacts by reference until its first updateData, which copies;
        // the snapshot handler later assigns new lists instead of filling this one.
        requestsAdapter = new RequestsAdapter(okwuContacts, context);
        recyclerView.setAdapter(requestsAdapter);
        checkPermissions(recyclerView);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener that getConnections added goes with the view that it fills; onCreateView
        // adds it again.
        if (connectionsListener != null) {
            connectionsRef.removeEventListener(connectionsListener);
        }
    }

    /**
     * Loading starts only when READ_CONTACTS and WRITE_CONTACTS are both granted; otherwise both
     * are requested and loading waits for the permission result.
     */
    public void checkPermissions(View view) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            requestPermission();
        } else
            getConnections();
    }

    /**
     * Both branches ask for the same two permissions under REQUEST_CODE, the code that
     * onRequestPermissionsResult matches.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, READ_CONTACTS, is checked. A denial goes back through
        // checkPermissions, which asks again while either permission is missing, unless the user
        // chose never to be asked.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getConnections();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
            checkPermissions(recyclerView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is handled, and it checks READ_CONTACTS alone, whereas
        // checkPermissions needs WRITE_CONTACTS too.
        switch (requestCode) {
            case 2:
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission();
                } else
                    getConnections();
        }
    }

    boolean listRefresh = true;

    ArrayList<ConnectionPojo> ConnectionPojos;
    RequestsAdapter requestsAdapter = null;
    String myNumber = null;
    static Context context;
    /**
     * Hold the reference and listener of the latest getConnections call so onDestroyView can
     * detach them; both stay null until permissions allow loading.
     */
    DatabaseReference connectionsRef;
    ValueEventListener connectionsListener;

    /**
     * Attaches a persistent listener, so onDataChange runs on every change under
     * users/<own>/connections. The two lists are made anew for each snapshot.
     */
    void getConnections() {

        final FirebaseDatabase fb_db_instance = Utils.getDatabase();
        final String myNum = Utils.getString(context, "mobileNo");

        final DatabaseReference db_ref_Main = fb_db_instance.getReference("users").child(myNum).child("connections");

        connectionsRef = db_ref_Main;
        connectionsListener = db_ref_Main.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no children the rows are cleared and a toast is shown.
                okwuContactsOnlyNumberList = new ArrayList<>();
                okwuContacts = new ArrayList<>();
                // incCounter starts at 1 and rises after each child, so it matches count after the
                // second-to-last child: with three children the adapter is reset and given the
                // first two entries, then the call after the loop gives all three. With one child
                // it never matches.
                long count = dataSnapshot.getChildrenCount();
                long incCounter = 1;
                if (count == 0) {
                    requestsAdapter.updateData(okwuContacts);
                    Toast.makeText(context, "No Connections Pending !", Toast.LENGTH_SHORT).show();
                } else {
                    for (DataSnapshot childSnapShot : dataSnapshot.getChildren()) {
                        // Each child is read as a map; a child lacking mobileNo or status, or a
                        // pending one lacking type or timestamp, throws NullPointerException from
                        // toString.
                        Map<?, ?> value = (Map<?, ?>) childSnapShot.getValue();
                        Log.e("ConnectionPojo ", childSnapShot.getValue().toString());
                        ConnectionPojo connectionPojo = new ConnectionPojo();
                        connectionPojo.mobileNo = value.get("mobileNo").toString();
                        connectionPojo.status = value.get("status").toString();

                        // Only pending entries reach the list; the timestamp is parsed as a long
                        // and turned into the shown value by Utils.
                        if (connectionPojo.status.equals("pending")) {
                            connectionPojo.type = value.get("type").toString();
                            connectionPojo.timestamp = Utils.getDateTimeFromTimestamp(Long.parseLong(value.get("timestamp").toString()));
                            // okwuContactsOnlyNumberList mirrors okwuContacts index for index, so
                            // a later child with the same mobileNo replaces the earlier entry in
                            // place instead of adding a row.
                            if (okwuContactsOnlyNumberList.contains(connectionPojo.mobileNo)) {
                                okwuContacts.set(okwuContactsOnlyNumberList.indexOf(connectionPojo.mobileNo), connectionPojo);
                            } else {
                                if (connectionPojo.status.equals("pending")) {
                                    okwuContacts.add(connectionPojo);
                                    okwuContactsOnlyNumberList.add(connectionPojo.mobileNo);
                                } else {
                                    int removeIndex = okwuContactsOnlyNumberList.indexOf(connectionPojo.mobileNo);
                                    okwuContactsOnlyNumberList.remove(removeIndex);
                                    okwuContacts.remove(removeIndex);
                                }
                            }
                        } else {
                            // Non-pending entries read grant and are then dropped, so approved
                            // connections are not listed.
                            connectionPojo.grant = value.get("grant").toString();
                        }
                        incCounter++;
                        if (incCounter == count) {
                            listRefresh = true;
                            recyclerView.setAdapter(requestsAdapter);
                            requestsAdapter.updateData(okwuContacts);
                        }

                    }
                    // updateData copies the finished list into the adapter and already notifies
                    // it.
                    requestsAdapter.updateData(okwuContacts);
                    requestsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parallel lists made anew for each snapshot; the same index names the same connection.
     */
    ArrayList<String> okwuContactsOnlyNumberList;
    ArrayList<ConnectionPojo> okwuContacts;
    DBOperations dbOperations = null;
    /**
     * Request code for the permission request, matched in onRequestPermissionsResult.
     */
    int REQUEST_CODE = 0;
}
