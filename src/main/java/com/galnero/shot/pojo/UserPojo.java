package com.galnero.shot.pojo;

import com.galnero.shot.module_requests.ConnectionPojo;

import java.util.Map;

/**
 * A registered user as a row of the friends list: the record under users/<mobileNo> and the
 * contact's name.
 */
public class UserPojo {

    public String mobileNo;
    public String username;
    public String talkingTo;
    public String notificationId;
    public int callStatus;
    public int batteryStatus;
    public int chargingStatus;
    public int soundProfile;
    /**
     * This user's connection entry keyed by the own number, if any.
     */
    public ConnectionPojo connectionPojo;
    /**
     * The entries under this user's "connections", by number.
     */
    public Map<String, ConnectionPojo> connections;

    public UserPojo() {
    }

    public UserPojo(String username, String mobileNo) {
        this.username = username;
        this.mobileNo = mobileNo;
    }

    @Override
    public String toString() {
        return "UserPojo{" +
                "mobileNo='" + mobileNo + '\'' +
                ", username='" + username + '\'' +
                ", talkingTo='" + talkingTo + '\'' +
                ", callStatus=" + callStatus +
                ", batteryStatus=" + batteryStatus +
                ", chargingStatus=" + chargingStatus +
                ", soundProfile=" + soundProfile +
                ", connectionPojo=" + connectionPojo +
                '}';
    }
}
