/*
 * Turns a push message into JSON with Gson on the caller's thread, then POSTs it on a new
 * background thread, so sendNotification returns before any network work starts. The endpoint and
 * key are read from the default SharedPreferences through Utils on each call. The outcome,
 * including any exception, is only logged under the tag FCM; the caller gets nothing back.
 */
package com.galnero.shot.module_send_notification;

import android.content.Context;
import android.util.Log;

import com.galnero.shot.utility.Utils;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a push message through FCM's legacy HTTP send API. The address is the setting "fcmUrl"
 * (FCM's own when unset) and the server key the setting "fcmServerKey".
 */
public class SendNotification {

    static final String FCM_URL = "https://fcm.googleapis.com/fcm/send";

    public void sendNotification(NotificationSendDataPojo notificationSendDataPojo, Context context) {
        String address = Utils.getString(context, "fcmUrl");
        String key = Utils.getString(context, "fcmServerKey");
        // If no fcmUrl setting is stored, FCM's own address is used; the tests store a local
        // server's address here.
        final String url = address == null ? FCM_URL : address;
        // If no key is stored, the header becomes just "key=".
        final String serverKey = key == null ? "" : key;
        // The JSON is built before the thread starts, so the body reflects the pojo as it was when
        // sendNotification was called.
        final byte[] body = new Gson().toJson(notificationSendDataPojo).getBytes(StandardCharsets.UTF_8);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Authorization", "key=" + serverKey);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // Reading the response code is what sends the request and waits for the reply.
                    Log.i("FCM", connection.getResponseCode() + " " + connection.getResponseMessage());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e("FCM", "sending failed", e);
                }
            }
        }).start();
    }
}
