/*
 * Finds which phone contacts have a record under the Firebase "users" node, stores them as JSON
 * and then opens NewDashboard. onCreate shows a progress dialog and checks that both contacts
 * permissions are granted, asking for them if not; a grant leads to prepareData. prepareData reads
 * the device contacts, starts one single-value read per contact number, and each answer, whether
 * found, missing or refused, adds one to the shared answered counter. The answer that brings the
 * counter to the contact count calls contactsPrepared, which saves okwuContacts, dismisses the
 * dialog and finishes. Both fields are reset at the start of each prepareData pass, and the
 * callbacks fill them in any order.
 */
package com.galnero.shot.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galnero.shot.R;
import com.galnero.shot.module_friends.PhoneContactsPojo;
import com.galnero.shot.utility.NumberFormatUtils;
import com.galnero.shot.utility.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;

public class PrepareContacts extends ParentActivity {
    /**
     * Matches collected by the read callbacks, without the own number; serialised by
     * contactsPrepared.
     */
    ArrayList<PhoneContactsPojo> okwuContacts;
    /**
     * Own number read from the stored "mobileNo"; a contact equal to it is not added.
     */
    String myNum = null;
    TextView info;
    /**
     * Sent with the permission request and checked when the answer arrives.
     */
    int REQUEST_CODE = 0;
    /**
     * Answers received in the current prepareData pass; reaching the contact count triggers
     * contactsPrepared.
     */
    int answered;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_contacts);
        // Stays up until contactsPrepared dismisses it.
        showProgressDialog("Preparing Contacts...");
        myNum = Utils.getString(PrepareContacts.this, "mobileNo");
        info = findViewById(R.id.info);
        checkPermissions(info);
    }
    /**
     * Either permission missing leads to a request for both; the view argument is not read.
     */
    public void checkPermissions(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            prepareData();
        }
    }


    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, READ_CONTACTS, decides. After a denial checkPermissions asks
        // again, unless the user chose never to be asked: Android would answer at once, for ever.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            prepareData();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            checkPermissions(info);
        }
    }

    /**
     * Stores the contacts found as JSON under "contactList", sets "contactsRefreshed" and opens
     * NewDashboard.
     */
    void contactsPrepared() {
        Utils.storeString(PrepareContacts.this, "contactList", new Gson().toJson(okwuContacts));
        Utils.storeBoolean(PrepareContacts.this, "contactsRefreshed", true);
        dismissProgressDialog();
        startActivity(new Intent(PrepareContacts.this, NewDashboard.class));
        finish();
    }

    void prepareData() {
        ArrayList<PhoneContactsPojo> phoneContactsPojos;
        // Device contacts read through the content resolver, with "+91" handed to
        // NumberFormatUtils; each entry supplies the name and number used below.
        phoneContactsPojos = NumberFormatUtils.getNumber(getContentResolver(), "+91", PrepareContacts.this);
        // Reset here so a repeated pass starts from an empty list and a zero count.
        okwuContacts = new ArrayList<>();
        answered = 0;

        FirebaseDatabase fb_db_instance = Utils.getDatabase();

        // Each contact's record is read once. With no contacts none is read, so the empty list is
        // stored at once.
        if (phoneContactsPojos.isEmpty()) {
            contactsPrepared();
        }
        for (int i = 0; i < phoneContactsPojos.size(); i++) {
            final PhoneContactsPojo contactsPojo = phoneContactsPojos.get(i);

            // The number is used as the key exactly as returned, so only a record stored under
            // that same string matches.
            DatabaseReference db_ref_Main = fb_db_instance.getReference("users").child(contactsPojo.getNumber());
            // A single-value listener answers once, so each contact adds exactly one to answered.
            db_ref_Main.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.getValue() != null) {
                        Log.e("OKWU CONTACT ", dataSnapshot.getValue().toString());
                        // Example: three contacts with records, one of them equal to myNum, leave
                        // two in okwuContacts.
                        if (!contactsPojo.getNumber().equals(myNum)) {
                            okwuContacts.add(new PhoneContactsPojo(contactsPojo.getName(), contactsPojo.getNumber()));
                            Log.i("Okwu Contact", "" + okwuContacts.toString());
                        }
                    }

                    // Storing and leaving wait until every contact's read has answered, in
                    // whatever order the answers come.
                    answered++;
                    // Example: with four contacts the fourth answer, whichever contact it is for,
                    // sees answered == 4 and stores the list.
                    if (answered == phoneContactsPojos.size()) {
                        Log.i("Final Contact", "" + okwuContacts.toString());
                        contactsPrepared();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A refused read counts as a contact with no record.
                    answered++;
                    if (answered == phoneContactsPojos.size()) {
                        contactsPrepared();
                    }
                }
            });
        }
    }
}
