package com.galnero.shot.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.galnero.shot.module_friends.PhoneContactsPojo;

import java.util.ArrayList;

/**
 * Reads the phone's contacts with their numbers in international form, the form users are keyed
 * by.
 */
public class NumberFormatUtils {

    /**
     * A number that starts with + keeps its own code; any other gets the given code in front of
     * its digits, leading zeros dropped: "098765 43210" with "+91" gives "+919876543210".
     */
    public static ArrayList<PhoneContactsPojo> getNumber(ContentResolver contentResolver, String code, Context context) {
        ArrayList<PhoneContactsPojo> contacts = new ArrayList<>();
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor == null) {
            return contacts;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String digits = number.replaceAll("[^0-9]", "");
            if (number.trim().startsWith("+")) {
                number = "+" + digits;
            } else {
                number = code + digits.replaceFirst("^0+", "");
            }
            contacts.add(new PhoneContactsPojo(name, number));
        }
        cursor.close();
        return contacts;
    }
}
