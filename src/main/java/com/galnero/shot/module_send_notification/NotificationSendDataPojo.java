package com.galnero.shot.module_send_notification;

/**
 * A push message as FCM's legacy HTTP send API takes it; the field names are its wire names.
 */
public class NotificationSendDataPojo {
    public String[] registration_ids;
    public NotificationPojo data;
}
