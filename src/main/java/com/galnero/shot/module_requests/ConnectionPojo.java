/*
 * Plain data holder for one connection entry. Its public fields and no-argument constructor let
 * the database mapper fill it, as WuFriendsFragment's getValue(ConnectionPojo.class) does, while
 * NewRequestsFragment fills it field by field.
 */
package com.galnero.shot.module_requests;

import java.io.Serializable;

public class ConnectionPojo implements Serializable {

    public String type;
    public String notificationId;
    public String mobileNo;
    public String grant;
    public String status;
    public Object timestamp;

    @Override
    public String toString() {
        return "ConnectionPojo{" +
                "type='" + type + '\'' +
                ", notificationId='" + notificationId + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", grant='" + grant + '\'' +
                ", status='" + status + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }

    public ConnectionPojo() {
    }

    /**
     * Sets only type and mobileNo; the other fields stay null.
     */
    public ConnectionPojo(String type, String mobileNo) {
        this.type = type;
        this.mobileNo = mobileNo;

    }
}
