/*
 * On the system's low-battery and battery-okay broadcasts, and only while the "login" preference
 * is true, saves BATTERY_LOW or BATTERY_OK under "batteryStatus" in the default shared
 * preferences. It then sends the same value to the profile user's "batteryStatus" under "users"
 * through UpdateParam. onReceive keeps its context in a field for updateStatus, which looks up the
 * profile's mobileNo through DBOperations.
 */
package com.galnero.shot.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galnero.shot.database.DBOperations;
import com.galnero.shot.pojo.UserPojo;
import com.galnero.shot.utility.UpdateParam;

public class BatteryStatusUpdateBroadcastReceiver extends BroadcastReceiver {

    /**
     * The contacts adapter shows its low-battery icon for BATTERY_LOW.
     */
    public static final int BATTERY_LOW = 499;
    /**
     * Sent on battery okay; the contacts adapter hides the battery icon for it unless the charging
     * status is 900.
     */
    public static final int BATTERY_OK = 500;


    Context context;
    int statusOk = 0;

    DBOperations dbOperations;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for updateStatus, which takes no context parameter.
        this.context = context;

        String action = intent.getAction();
        // only report battery changes for a logged-in user
        boolean user_login = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("login", false);
        if (user_login) {
            if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                saveMyStatus(context, BATTERY_LOW);
                updateStatus(BATTERY_LOW);
            } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                statusOk = 1;
                saveMyStatus(context, BATTERY_OK);
                updateStatus(BATTERY_OK);
            }
        }
    }

    void saveMyStatus(Context context, int status) {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("batteryStatus", status);
        // commit writes synchronously and blocks until the value is saved.
        editor.commit();
    }

    void updateStatus(int status) {
        dbOperations = new DBOperations(context);
        UserPojo userPojo = dbOperations.getProfileUser();

        UpdateParam updateParam = new UpdateParam();
        Log.i("Val", "users" + userPojo.mobileNo + status + "callStatus" + true);
        // The status goes out as text, for example "499" for low battery, keyed by the profile's
        // mobileNo.
        updateParam.updateParam("users", userPojo.mobileNo, "" + status, "batteryStatus", true);
    }


}
