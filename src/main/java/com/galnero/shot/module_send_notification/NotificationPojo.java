package com.galnero.shot.module_send_notification;

/**
 * The data of a push message.
 */
public class NotificationPojo {
    public String title;
    public String message;
}
