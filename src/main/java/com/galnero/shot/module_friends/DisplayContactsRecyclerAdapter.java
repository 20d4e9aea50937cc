/*
 * Binds a list of UserPojo to display_cn_user_row rows: connection state, call status, sound
 * profile, battery icon, a tinted initial and a shortened name. Rows whose user has no
 * connectionPojo get a send-request tap that runs a chain of two Firebase transactions. The first
 * writes a "from" entry under the tapped user's connections, and on success the second writes a
 * "to" entry under the own number's connections. After that a toast shows and a push notification
 * goes to the tapped user's notificationId. updateData swaps in a copy of a new list and rebinds;
 * the own number is read from the stored "mobileNo" at each use.
 */
package com.galnero.shot.module_friends;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnero.shot.R;
import com.galnero.shot.broadcastreceiver.BatteryStatusUpdateBroadcastReceiver;
import com.galnero.shot.module_requests.ConnectionPojo;
import com.galnero.shot.module_send_notification.NotificationPojo;
import com.galnero.shot.module_send_notification.NotificationSendDataPojo;
import com.galnero.shot.module_send_notification.SendNotification;
import com.galnero.shot.pojo.UserPojo;
import com.galnero.shot.utility.MyClipboardManager;
import com.galnero.shot.utility.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;

import java.util.ArrayList;
import java.util.List;

public class DisplayContactsRecyclerAdapter extends RecyclerView.Adapter<DisplayContactsRecyclerAdapter.MyViewHolder> {

    /**
     * Row data, read by position at bind and replaced with a copy by updateData.
     */
    private List<UserPojo> usersList;
    Context context;
    /**
     * Loaded once in the constructor and shared by every row that shows a call.
     */
    Animation anim;
    Animation notifyShake;

    /**
     * Holds one row's views, looked up once when the row is inflated and reused when RecyclerView
     * recycles it.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView profile;
        public ImageView battery;

        public TextView phoneNumber;
        public TextView typeStatus;

        public ImageView sendRequest;

        public TextView talkingTo;

        public TextView userName;
        public TextView imageText;
        public ImageView BackImg;
        public ImageView status;

        public ImageView refresh;
        /**
         * Shown for calls in progress and hidden for online users.
         */
        TextView refresh1;
        public ProgressBar progressBar;

        public ImageView message;
        public ImageView call;
        public ImageView whatsapp;
        public ImageView device_type;

        public MyViewHolder(View view) {
            super(view);

            profile = view.findViewById(R.id.profile);
            battery = view.findViewById(R.id.battery);

            phoneNumber = view.findViewById(R.id.textView7);
            typeStatus = view.findViewById(R.id.textView6);

            sendRequest = view.findViewById(R.id.sendRequest);

            talkingTo = view.findViewById(R.id.talkingTo);

            userName = view.findViewById(R.id.userName);
            imageText = view.findViewById(R.id.imageText);
            BackImg = view.findViewById(R.id.backImg);
            status = view.findViewById(R.id.status);

            refresh = view.findViewById(R.id.refresh);
            refresh1 = view.findViewById(R.id.refresh1);
            progressBar = view.findViewById(R.id.progressBar);


            message = view.findViewById(R.id.message);
            call = view.findViewById(R.id.call);
            whatsapp = view.findViewById(R.id.whatsapp);
            device_type = view.findViewById(R.id.device_type);
        }
    }

    public DisplayContactsRecyclerAdapter(List<UserPojo> usersList, Context context) {
        this.usersList = usersList;
        this.context = context;

        anim = AnimationUtils.loadAnimation(context, R.anim.shake);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.display_cn_user_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final UserPojo user = usersList.get(position);

        // A user with a connection only shows its state and gets no tap action; only rows without
        // one can send a request.
        if (user.connectionPojo != null) {
            // A recycled row drops the handler bound for an earlier user.
            holder.sendRequest.setOnClickListener(null);
            // "approved" wins over direction. A pending "to" matches the entry the request chain
            // writes under the sender, so it shows as sent; any other type shows as received.
            if (user.connectionPojo.status.equals("approved")) {
                holder.sendRequest.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_connetions));
            } else {
                if (user.connectionPojo.type.equals("to")) {
                    holder.sendRequest.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_connection_request));
                } else {
                    holder.sendRequest.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_received));
                }
            }
        } else {
            holder.sendRequest.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_send_request));
            holder.sendRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the chain at the tapped user's connections with type "from" and the
                    // own number as the child.
                    addHandshakeRequest(user.mobileNo, Utils.getString(context, "mobileNo"), "from", user);
                }
            });
        }


        holder.phoneNumber.setText(user.mobileNo);


        // Only 999 and 111 are handled; any other value leaves these views as the recycled row had
        // them.
        switch (user.callStatus) {
            case 999:
                holder.typeStatus.setText("On Call");
                holder.typeStatus.setVisibility(View.VISIBLE);
                holder.refresh1.setVisibility(View.VISIBLE);

                holder.status.setImageResource(R.drawable.ic_technology);
                // The shared shake animation runs on the status icon of each row on a call.
                holder.status.setAnimation(anim);

                holder.call.setColorFilter(ContextCompat.getColor(context, R.color.a1));

                // Hidden unless this user's grant shows it, also where a recycled row showed it.
                holder.talkingTo.setVisibility(View.GONE);
                if (user.connectionPojo != null) {
                    if (user.connectionPojo.status.equals("approved")) {
                        // A grant of "0", as new requests are written, keeps talkingTo hidden; any
                        // grant containing "1" shows it.
                        if (user.connectionPojo.grant.contains("1")) {
                            holder.talkingTo.setText(user.talkingTo);
                            holder.talkingTo.setVisibility(View.VISIBLE);

                            // Tapping copies the talkingTo text to the clipboard.
                            holder.talkingTo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MyClipboardManager.copyToClipboard(context, user.talkingTo);
                                }
                            });
                        }
                    } else {
                        holder.talkingTo.setVisibility(View.GONE);
                    }
                }

                break;
            case 111:
                holder.typeStatus.setVisibility(View.GONE);
                holder.talkingTo.setVisibility(View.GONE);

                holder.status.setImageResource(R.drawable.ic_online);
                holder.status.setAnimation(null);
                holder.refresh1.setAnimation(null);
                holder.refresh1.setVisibility(View.GONE);
                holder.call.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark));

                break;
        }

        // 1000, 1001 and 1002 pick the silent, vibration and ringer icons; any other value hides
        // the profile icon.
        switch (user.soundProfile) {
            case 1000:
                holder.profile.setVisibility(View.VISIBLE);
                holder.profile.setImageResource(R.drawable.ic_silent);
                break;
            case 1001:
                holder.profile.setVisibility(View.VISIBLE);
                holder.profile.setImageResource(R.drawable.ic_vibration);
                break;
            case 1002:
                holder.profile.setVisibility(View.VISIBLE);
                holder.profile.setImageResource(R.drawable.ic_ringer);
                break;
            default:
                holder.profile.setVisibility(View.GONE);
                break;
        }

        // A status of 0 or less leaves the battery icon as last bound. chargingStatus 900 wins over
        // low battery, so a charging phone at BATTERY_LOW shows the charging icon.
        if (user.batteryStatus > 0) {
            if (user.batteryStatus == BatteryStatusUpdateBroadcastReceiver.BATTERY_LOW && user.chargingStatus == 900) {
                holder.battery.setVisibility(View.VISIBLE);
                holder.battery.setImageResource(R.drawable.ic_battery_charging);
            } else if (user.batteryStatus == BatteryStatusUpdateBroadcastReceiver.BATTERY_LOW) {
                holder.battery.setVisibility(View.VISIBLE);
                holder.battery.setImageResource(R.drawable.ic_low_battery);
            } else if (user.chargingStatus == 900) {
                holder.battery.setVisibility(View.VISIBLE);
                holder.battery.setImageResource(R.drawable.ic_battery_charging);
            } else {
                holder.battery.setVisibility(View.GONE);
            }
        }

        // The first character of the uppercased username becomes the avatar letter, so username
        // must not be empty.
        String SectionLetter = user.username.toUpperCase().charAt(0) + "";

        // The tint follows the position, not the user: position 20 gives 2 and a3, and position 27
        // gives 9 and a18. Cases 8 and 9 use a17 and a18, while 10 to 17 use a9 to a16.
        int colorVal = position % 18;

        switch (colorVal) {
            case 0:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a1));
                break;
            case 1:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a2));
                break;
            case 2:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a3));
                break;
            case 3:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a4));
                break;
            case 4:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a5));
                break;
            case 5:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a6));
                break;
            case 6:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a7));
                break;
            case 7:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a8));
                break;
            case 8:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a17));
                break;
            case 9:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a18));
                break;
            case 10:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a9));
                break;
            case 11:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a10));
                break;
            case 12:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a11));
                break;
            case 13:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a12));
                break;
            case 14:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a13));
                break;
            case 15:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a14));
                break;
            case 16:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a15));
                break;
            case 17:
                holder.BackImg.setColorFilter(ContextCompat.getColor(context, R.color.a16));
                break;
        }
        holder.imageText.setText(SectionLetter);

        String shownName = user.username;
        // Names over 18 characters keep their first 17 plus "...": a 25-character name shows as 20
        // characters, while one of exactly 18 is shown whole.
        if (shownName.length() > 18) {
            shownName = shownName.substring(0, 17);
            shownName = shownName + "...";
        }

        holder.userName.setText(shownName);
    }

    public void updateData(ArrayList<UserPojo> usersList) {

        Log.i("Update Data", "Called");
        // A copy, so later changes to the caller's list show only after another updateData.
        this.usersList = new ArrayList<>(usersList);

        Log.i("Contacts", "" + usersList.toString());
        // Rebinds the rows, as no finer change is reported.
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return usersList.size();
    }

    /**
     * Writes a pending entry of the given type under user.mobileNo's connections. On success a
     * "from" write is followed by a "to" write for a UserPojo built from the current user's number,
     * which notifies friend, the user whose row was tapped.
     */
    void addHandshakeRequest(final UserPojo user, final String type, final UserPojo friend) {

        FirebaseDatabase instance = FirebaseDatabase.getInstance();
        DatabaseReference db_ref_Main = instance.getReference("users").child(user.mobileNo).child("connections");

        // The entry is keyed by the other party: the own number in the "from" pass, the friend in
        // the "to" pass.
        final ConnectionPojo requestPojo = new ConnectionPojo(type, type.equals("from") ? Utils.getString(context, "mobileNo") : friend.mobileNo);
        // ServerValue.TIMESTAMP is a placeholder the server replaces with its own time when the
        // entry is written.
        requestPojo.status = "pending";
        requestPojo.timestamp = ServerValue.TIMESTAMP;

        db_ref_Main.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child(requestPojo.mobileNo).setValue(requestPojo);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    // On error the chain stops: a failed "from" write is followed by no "to"
                    // write, toast or notification.
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                } else {
                    if (type.equals("from")) {
                        // The "to" pass writes under the own number, keeping friend for the
                        // notification.
                        addHandshakeRequest(new UserPojo("me", Utils.getString(context, "mobileNo")), "to", friend);
                    } else {
                        Toast.makeText(context, "Handshake Request Sent !", Toast.LENGTH_SHORT).show();

                        NotificationSendDataPojo notificationSendDataPojo = new NotificationSendDataPojo();
                        notificationSendDataPojo.registration_ids = new String[]{friend.notificationId};
                        NotificationPojo data = new NotificationPojo();
                        data.title = "Connection Request !";
                        // In the "to" pass user holds the own number, so the message names the
                        // sender.
                        data.message = user.mobileNo + " sent you a connection request";
                        notificationSendDataPojo.data = data;
                        SendNotification sendNotification = new SendNotification();
                        sendNotification.sendNotification(notificationSendDataPojo, context);

                    }
                }
            }
        });

    }

    /**
     * Stores a pending connection to childMobileNo under parentMobileNo's connections;
     * a "from" entry is then mirrored as a "to" entry under the current user.
     */
    void addHandshakeRequest(final String parentMobileNo, final String childMobileNo, final String type, final UserPojo friend) {

        FirebaseDatabase instance = FirebaseDatabase.getInstance();
        DatabaseReference db_ref_Main = instance.getReference("users").child(parentMobileNo).child("connections");

        // The second argument is childMobileNo: the own number in the "from" step and the tapped
        // user's number in the "to" step.
        final ConnectionPojo requestPojo = new ConnectionPojo(type, childMobileNo);
        requestPojo.status = "pending";
        requestPojo.timestamp = ServerValue.TIMESTAMP;
        // New entries start with grant "0", which keeps talkingTo hidden in bound rows until a
        // grant containing "1" is stored.
        requestPojo.grant = "0";

        db_ref_Main.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reruns with fresh data if the node changes in between; only this one child is
                // overwritten.
                mutableData.child(requestPojo.mobileNo).setValue(requestPojo);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    // An error here ends the chain, so after a failed "from" step no mirror entry
                    // or notification follows.
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                } else {
                    Log.i("Connection Added", parentMobileNo);
                    if (type.equals("from")) {
                        // Swaps the numbers: the own number becomes the parent and the tapped user
                        // the child, so the mirror entry sits under the sender.
                        addHandshakeRequest(Utils.getString(context, "mobileNo"), parentMobileNo, "to", friend);
                    } else {

                        Toast.makeText(context, "Handshake Request Sent !", Toast.LENGTH_SHORT).show();

                        NotificationSendDataPojo notificationSendDataPojo = new NotificationSendDataPojo();
                        // The recipient is the friend whose row was tapped, however the list has
                        // changed since. The sender is the own number, parentMobileNo in this "to"
                        // step.
                        notificationSendDataPojo.registration_ids = new String[]{friend.notificationId};
                        NotificationPojo data = new NotificationPojo();
                        data.title = "Connection Request !";
                        data.message = parentMobileNo + " sent you a connection request";
                        notificationSendDataPojo.data = data;
                        SendNotification sendNotification = new SendNotification();
                        sendNotification.sendNotification(notificationSendDataPojo, context);

                    }
                }
            }
        });

    }

}
