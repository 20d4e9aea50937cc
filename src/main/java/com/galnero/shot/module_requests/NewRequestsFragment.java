/*
 * Lists the connection entries stored under users/<stored mobileNo>/connections in the realtime
 * database and keeps that list live. onCreateView sets up the RecyclerView and adapter. Then
 * checkPermissions either calls getConnections or asks for both contacts permissions, and a
 * granted result or a return from the settings page (request code 2) also leads to getConnections.
 * getConnections attaches a value listener, held in connectionsRef and connectionsListener, which
 * onDestroyView detaches. Each snapshot is rebuilt into a fresh list with one row per mobileNo and
 * handed to RequestsAdapter.
 */
package com.galnero.shot.module_requests;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

public class NewRequestsFragment extends Fragment {
    @Bind(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Static, so every instance shares it. onCreateView replaces the value given to newInstance
     * with the current activity, and the permission checks and toasts use it.
     */
    static Context context;
    boolean  listRefresh=true;

    RequestsAdapter requestsAdapter = null;
    String myNumber = null;
    DBOperations dbOperations = null;
    int REQUEST_CODE = 0;
    /**
     * okwuContacts and okwuContactsOnlyNumberList stay aligned: the number at index i is the
     * mobileNo of the entry at index i.
     */
    ArrayList<ConnectionPojo> okwuContacts;
    ArrayList<String> okwuContactsOnlyNumberList;
    ArrayList<ConnectionPojo> ConnectionPojos;
    /**
     * Set together in getConnections; onDestroyView uses them to detach the listener.
     */
    DatabaseReference connectionsRef;
    ValueEventListener connectionsListener;
    public static Fragment newInstance(Context _context) {
        context = _context;
        return new NewRequestsFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_all_contacts, null);
        // A fragment that the system restores is not made by newInstance.
        context = getActivity();


        recyclerView = root.findViewById(R.id.recyclerView);

        dbOperations = new DBOperations(context);

        okwuContacts = new ArrayList<ConnectionPojo>();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts empty, and each snapshot passes it a new list through updateData.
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
     * Requires both READ_CONTACTS and WRITE_CONTACTS. If either is missing, the pair is requested
     * instead of loading.
     */
    public void checkPermissions(View view) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        }
        else {
            getConnections();
        }
    }
    /**
     * Both branches make the same request for the pair, under REQUEST_CODE.
     */
    private void requestPermission()
    {
        if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS))
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS},
                    REQUEST_CODE);
        }
        else
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS},
                    REQUEST_CODE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result, READ_CONTACTS, is checked. A denial goes back through
        // checkPermissions, which requests again, unless the user chose never to be asked.
        if((requestCode==REQUEST_CODE) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)) {

            getConnections();


        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
            checkPermissions(recyclerView);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 marks a return from the app settings page; only READ_CONTACTS is checked
        // again.
        if (requestCode == 2) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                requestPermission();
            else {
                getConnections();

            }
        }
    }

    /**
     * The owner's number comes from the stored "mobileNo" string and selects the connections node
     * to watch. Each call attaches a listener and overwrites the two fields that hold it.
     */
    void getConnections()
    {
        FirebaseDatabase fb_db_instance = Utils.getDatabase();

        String myNum = Utils.getString(context,"mobileNo");

        final DatabaseReference db_ref_Main = fb_db_instance.getReference("users").child(myNum).child("connections");
        connectionsRef = db_ref_Main;
        connectionsListener = db_ref_Main.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both lists are made anew for each snapshot, so removed entries leave the rows.
                okwuContactsOnlyNumberList=new ArrayList<>();
                okwuContacts=new ArrayList<>();

                // With no children, the adapter gets an empty list and a toast says nothing is
                // pending.
                if(dataSnapshot.getChildrenCount()==0){
                    requestsAdapter.updateData(new ArrayList<ConnectionPojo>());
                    Toast.makeText(context, "No Connections Pending !", Toast.LENGTH_SHORT).show();

                }
                else {
                    // A later child whose mobileNo is already in the list replaces that row in
                    // place. Example: children with mobileNo x, y, x give two rows, with the third
                    // child's x at index 0 and y at index 1.
                    for(DataSnapshot childSnapshot : dataSnapshot.getChildren()){
                        Map value = (Map) childSnapshot.getValue();

                        Log.e("ConnectionPojo ",childSnapshot.getValue().toString());
                        ConnectionPojo connectionPojo = new ConnectionPojo();
                        connectionPojo .mobileNo= value.get("mobileNo").toString() ;


                        connectionPojo.status= value.get("status").toString();
                        // Pending and other statuses fill the same fields and are both listed, so
                        // status does not filter rows; only the order of reads differs.
                        if(connectionPojo.status.equals("pending")) {
                            connectionPojo.type = value.get("type").toString();

                            // timestamp is read as a long, and the Object field holds whatever
                            // Utils.getDateTimeFromTimestamp returns for it.
                            connectionPojo.timestamp =Utils.getDateTimeFromTimestamp( Long.parseLong(value.get("timestamp").toString()));

                            connectionPojo.grant =value.get("grant").toString() ;

                            if(okwuContactsOnlyNumberList.contains(connectionPojo.mobileNo)){

                                okwuContacts.set(okwuContactsOnlyNumberList.indexOf(connectionPojo.mobileNo),connectionPojo);
                            }else{
                                okwuContacts.add(connectionPojo);
                                okwuContactsOnlyNumberList.add(connectionPojo.mobileNo);
                            }
                        }else{
                            connectionPojo.grant =value.get("grant").toString() ;
                            connectionPojo.type = value.get("type").toString();

                            connectionPojo.timestamp =Utils.getDateTimeFromTimestamp( Long.parseLong(value.get("timestamp").toString()));

                            if(okwuContactsOnlyNumberList.contains(connectionPojo.mobileNo)){

                                okwuContacts.set(okwuContactsOnlyNumberList.indexOf(connectionPojo.mobileNo),connectionPojo);
                            }else{
                                okwuContacts.add(connectionPojo);
                                okwuContactsOnlyNumberList.add(connectionPojo.mobileNo);
                            }
                        }
                    }

                    requestsAdapter.updateData(okwuContacts);
                    // notifyDataSetChanged redraws every row once the new list has been handed
                    // over.
                    requestsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed or refused read shows the database error message as a toast.
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


}
