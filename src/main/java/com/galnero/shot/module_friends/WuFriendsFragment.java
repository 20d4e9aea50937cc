/*
 * Shows which phone contacts, stored as JSON under "contactList", also exist in the realtime
 * database's "users" node, and keeps each of those rows live. onCreateView sets up the list and
 * adapter. Then checkPermissions either runs prepareData or asks for both contacts permissions,
 * and a granted request or a return from the settings page also leads to prepareData. prepareData
 * attaches one value listener per stored contact, matched on mobileNo, and records each query and
 * its listener at matching positions so onDestroyView can detach them. Results build okwuContacts
 * in a first pass and then replace rows in place; the adapter is refreshed and the list is saved
 * under "users".
 */
package com.galnero.shot.module_friends;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;

import com.galnero.shot.R;
import com.galnero.shot.activity.NewDashboard;
import com.galnero.shot.database.DBOperations;
import com.galnero.shot.module_requests.ConnectionPojo;
import com.galnero.shot.pojo.UserPojo;
import com.galnero.shot.utility.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WuFriendsFragment extends Fragment {

    @Bind(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Static, so every instance shares it: newInstance sets it, onCreateView replaces it with the
     * current activity and onDestroy clears it. The dialogs, the permission checks and the adapter
     * all use it.
     */
    static Context context;
    /**
     * listRefresh decides whether query results append rows (the first pass) or replace existing
     * ones. prepareData sets it to true, and the callback that completes the first pass sets it to
     * false.
     */
    boolean isContactsSynced = false,listRefresh=true;
    UserPojo userPojo;
    public DisplayContactsRecyclerAdapter displayContactsAdapter = null;
    String myNumber = null;
    DBOperations dbOperations = null;
    int REQUEST_CODE = 0;
    AlertDialog alertDialogAskPermission = null;
    AlertDialog exitAppDialog = null;
    /**
     * okwuContacts and okwuContactsOnlyNumberList run in parallel: the number at index i belongs
     * to the user at index i, which is how later results find the row to replace.
     */
    ArrayList<UserPojo> okwuContacts;
    ArrayList<String> okwuContactsOnlyNumberList;
    ArrayList<UserPojo> userPojos   ;
    /**
     * Parallel lists: queryListeners.get(i) is the listener attached to queries.get(i), and
     * onDestroyView pairs them by index.
     */
    ArrayList<Query> queries = new ArrayList<>();
    ArrayList<ValueEventListener> queryListeners = new ArrayList<>();
    public static Fragment newInstance(Context _context) {
        context = _context;
        return new WuFriendsFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the adapter cleared, callbacks that still arrive skip updateData and the save under
        // "users".
        context = null;
        displayContactsAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners that prepareData added go with the view that they fill; onCreateView adds
        // them again.
        for (int i = 0; i < queries.size(); i++) {
            // Pairing by index works because prepareData adds to queries and queryListeners
            // together.
            queries.get(i).removeEventListener(queryListeners.get(i));
        }
        queries.clear();
        queryListeners.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_all_contacts, null);
        // A fragment that the system restores is not made by newInstance.
        context = getActivity();
        // The owner's record comes from the stored "user" JSON. Its mobileNo is the key looked up
        // under each found user's "connections".
        userPojo=new Gson().fromJson(Utils.getString(NewDashboard.context,"user"),UserPojo.class);
        myNumber=userPojo.mobileNo;
        okwuContacts = new ArrayList<UserPojo>();

        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts with this empty list. prepareData later makes new lists, so rows
        // reach the adapter only through updateData.
        displayContactsAdapter = new DisplayContactsRecyclerAdapter(okwuContacts, context);
        recyclerView.setAdapter(displayContactsAdapter);

        checkPermissions(recyclerView);
        return root;
    }



    /**
     * Both READ_CONTACTS and WRITE_CONTACTS must be granted before any query runs; if either is
     * missing, the pair is requested.
     */
    public void checkPermissions(View view) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        }
        else {
            prepareData();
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
        // Only the first result, READ_CONTACTS, is checked.
        if((requestCode==REQUEST_CODE) && (grantResults[0]==PackageManager.PERMISSION_GRANTED)) {

            prepareData();

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
            // A denial goes back through checkPermissions, which requests again, unless the user
            // chose never to be asked.
            checkPermissions(recyclerView);
        }
    }
    /**
     * Non-cancellable dialog. Its positive button opens this app's system settings page with
     * request code 2, which onActivityResult handles, and its negative button moves on to the exit
     * dialog.
     */
    void loadPermissionDialogue()
    {
        alertDialogAskPermission = new AlertDialog.Builder(context)
                .setTitle("grantPermission")
                .setMessage("Read perm")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 2);

                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        exit();
                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.common_google_signin_btn_icon_light)
                .show();
    }
    /**
     * Second non-cancellable dialog: EXIT ends the whole process with System.exit(0), and Grant
     * opens the same settings page under request code 2.
     */
    void exit()
    {
        exitAppDialog = new AlertDialog.Builder(context)
                .setTitle("Exit App")
                .setMessage("exitDialogMessage")
                .setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setNegativeButton("Grant", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 2);

                    }
                })
                .setCancelable(false)
                .setIcon(R.drawable.common_google_signin_btn_icon_light)
                .show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 marks a return from the app settings page; only READ_CONTACTS is checked again
        // before loading.
        if (requestCode == 2) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                requestPermission();
            else {
                prepareData();

            }
        }
    }




    /**
     * Reads the stored phone contacts and attaches one value listener per contact, so nothing is
     * shown until the database answers. With an empty stored list no query is made, the first pass
     * never completes and the adapter is not updated. Example: with three contacts whose first
     * answers arrive in the order 2, 0, 1, answered becomes [2], then [2, 0], then [2, 0, 1]; at
     * the third answer the size matches and the list is published.
     */
    void prepareData()
    {
        // get stored data
        String StringContactList =  Utils.getString(context,"contactList");
        Gson gson = new Gson();
        final ArrayList<PhoneContactsPojo> phoneContactsPojos = gson.fromJson(StringContactList, new TypeToken<List<PhoneContactsPojo>>() {   }.getType());

        okwuContacts = new ArrayList<UserPojo>();
        okwuContactsOnlyNumberList=new ArrayList<>();
        // Each call fills the new lists in a first pass of its own.
        listRefresh=true;
        final ArrayList<Integer> answered = new ArrayList<>();

        for(int i=0;i<phoneContactsPojos.size();i++){
            // Copies the index so the callback can mark this contact as answered.
            final int index=i;
            final PhoneContactsPojo contactsPojo = phoneContactsPojos.get(i);
            // Matches every user whose mobileNo equals this contact's number, and each match
            // becomes its own row.
            final Query query = Utils.getDatabase().getReference("users").orderByChild("mobileNo").equalTo(contactsPojo.getNumber());
            // The query goes into queries just before its listener goes into queryListeners, which
            // keeps the two lists aligned. Listeners from earlier calls stay in both lists until
            // onDestroyView.
            queries.add(query);

            queryListeners.add(query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // The snapshot holds zero or more matching users. Zero adds no row but still
                    // counts as this contact's answer.
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                        Log.i("Value,Wu Frag",dataSnapshot.getValue().toString());
                        UserPojo userPojo = new UserPojo();
                        Map value = (Map) dataSnapshot.getValue();

                        userPojo.mobileNo= value.get("mobileNo").toString() ;

                        userPojo.talkingTo= value.get("talkingTo").toString();
                        // callStatus, batteryStatus and chargingStatus are parsed as integers from
                        // their string form. soundProfile is read the same way only when present;
                        // otherwise it keeps its default.
                        userPojo.callStatus=Integer.parseInt( value.get("callStatus").toString()) ;

                        userPojo.batteryStatus =Integer.parseInt( value.get("batteryStatus").toString() );

                        userPojo.chargingStatus = Integer.parseInt( value.get("chargingStatus").toString() );

                        userPojo.notificationId = value.get("notificationId").toString();
                        if(value.get("soundProfile")!=null) {
                            userPojo.soundProfile = Integer.parseInt(value.get("soundProfile").toString());
                        }
                        // The displayed name comes from the phone's contact, not from the
                        // database.
                        userPojo.username = contactsPojo.getName() ;


                        // Keeps the found user's connection entry that is keyed by the owner's
                        // number, when one exists.
                        if(dataSnapshot.child("connections").hasChild(myNumber)){
                            userPojo.connectionPojo = dataSnapshot.child("connections").child(myNumber).getValue(ConnectionPojo.class) ;
                        }
                        userPojo.connections=null;

                        if(listRefresh) {

                            okwuContactsOnlyNumberList.add(userPojo.mobileNo);

                            okwuContacts.add(userPojo);

                        }else{
                            // After the first pass, a result for a number already in the list
                            // replaces the row at the same index. A number not seen in the first
                            // pass is ignored.
                            if(okwuContactsOnlyNumberList.contains(userPojo.mobileNo)) {
                                okwuContacts.set(okwuContactsOnlyNumberList.indexOf(userPojo.mobileNo),userPojo);

                            }
                        }

                    }

                    // The first pass ends once every stored contact's query has answered, in
                    // whatever order. From then on each callback switches listRefresh off, so later
                    // callbacks replace rows instead of appending, and saves the list as JSON
                    // under "users".
                    if(!answered.contains(index)) {
                        // Only the first answer from each index counts, so a change that arrives
                        // twice before the pass ends cannot finish it early.
                        answered.add(index);
                    }
                    if(answered.size()==phoneContactsPojos.size())
                    {
                        listRefresh=false;
                        if(okwuContacts!=null && displayContactsAdapter!=null)
                        {
                            displayContactsAdapter.updateData(okwuContacts);
                            Utils.storeString(NewDashboard.context,"users",new Gson().toJson(okwuContacts));
                        }
                    }

                    // On the callback that ends the first pass this block runs too, so the adapter
                    // gets updateData twice in that call.
                    if(!listRefresh) {

                        if(okwuContacts!=null && displayContactsAdapter!=null) {
                            displayContactsAdapter.updateData(okwuContacts);
                        }
                    }
                }

                // A cancelled query adds no row and does not count as an answer.
                @Override
                public void onCancelled(DatabaseError error) {
                }
            }));
        }



    }




}
