package com.galnero.shot.module_requests;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnero.shot.R;
import com.galnero.shot.module_send_notification.NotificationPojo;
import com.galnero.shot.module_send_notification.NotificationSendDataPojo;
import com.galnero.shot.module_send_notification.SendNotification;
import com.galnero.shot.pojo.UserPojo;
import com.galnero.shot.utility.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the connection entries under the user's own node. Pending rows can offer accept and
 * reject, and every other status is shown as an established connection with reject only.
 */
public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.MyViewHolder> {


    private List<ConnectionPojo> connectionList;
    String toBeNotifiedId;
    Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView refresh1;
        public TextView accept, reject, userName, mobileNo, timestamp;
        public ImageView status;
        public ProgressBar progressBar;

        public MyViewHolder(View rowView) {
            super(rowView);
            accept = rowView.findViewById(R.id.accept);
            reject = rowView.findViewById(R.id.reject);
            userName = rowView.findViewById(R.id.userName);
            mobileNo = rowView.findViewById(R.id.mobileNo);
            status = rowView.findViewById(R.id.status);
            timestamp = rowView.findViewById(R.id.timestamp);
            progressBar = rowView.findViewById(R.id.progressBar);
        }
    }

    /**
     * The own mobile number and the cached user list are read once, here. Later changes to either
     * stored value are not seen by this adapter; with no user list stored yet, no names are found.
     * The list passed in is held by reference until updateData replaces it.
     */
    public RequestsAdapter(List<ConnectionPojo> connectionList, Context context_) {
        this.connectionList = connectionList;
        this.context = context_;
        myNumber = Utils.getString(context_, "mobileNo");
        Gson gson = new Gson();
        userPojos = gson.fromJson(Utils.getString(context, "users"), new TypeToken<ArrayList<UserPojo>>() {
        }.getType());
        if (userPojos == null) {
            userPojos = new ArrayList<>();
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_connection_request_adapter, parent, false);
        return new MyViewHolder(itemView);
    }

    Animation anim;

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final ConnectionPojo connectionPojo = connectionList.get(position);
        Log.i("Connection", connectionPojo.toString());

        if (connectionPojo.status.equals("pending")) {
            holder.mobileNo.setText(connectionPojo.mobileNo);
            holder.timestamp.setText(connectionPojo.timestamp.toString());
            // The display name is looked up by mobile number. If several cached users share the
            // number, the last match sets the text.
            for (UserPojo userPojo : userPojos) {
                if (userPojo.mobileNo.equals(connectionPojo.mobileNo))
                    holder.userName.setText(userPojo.username);
            }

            // Entries of type "to" get the request icon and have the accept button hidden. A
            // recycled row drops the reject handler bound for an earlier entry.
            if (connectionPojo.type.equals("to")) {
                holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_connection_request));
                holder.accept.setVisibility(View.GONE);
                holder.reject.setOnClickListener(null);
            } else {

                holder.reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Arguments are (other number, own number), so the first pass works on
                        // users/<other>/connections/<own>.
                        rejectConnection(connectionPojo.mobileNo, myNumber);
                    }
                });
                holder.reject.setVisibility(View.VISIBLE);

                holder.accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptRequest(connectionPojo.mobileNo, myNumber);
                    }
                });
                holder.accept.setVisibility(View.VISIBLE);
                holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_received));
            }
        } else {
            holder.mobileNo.setText(connectionPojo.mobileNo);
            holder.timestamp.setText(connectionPojo.timestamp.toString());
            // The name is looked up as for pending rows; a recycled row drops the one it showed.
            holder.userName.setText("");
            for (UserPojo userPojo : userPojos) {
                if (userPojo.mobileNo.equals(connectionPojo.mobileNo))
                    holder.userName.setText(userPojo.username);
            }
            holder.status.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_connetions));
            holder.reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rejectConnection(connectionPojo.mobileNo, myNumber);
                }
            });
            holder.reject.setVisibility(View.VISIBLE);
            holder.accept.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a copy, so later edits to the caller's list reach the rows only through another call
     * here.
     */
    public void updateData(ArrayList<ConnectionPojo> connectionList) {
        Log.i("Update Data", "Called");
        this.connectionList = new ArrayList<>(connectionList);
        Log.i("Contacts", connectionList.toString());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return connectionList.size();
    }


    /**
     * Writes a pending entry of the given type under users/<user.mobileNo>/connections. A "from"
     * pass chains a "to" pass built from the stored own number. Only the "to" pass shows the toast
     * and sends a notification, to friend, the entry whose row was tapped.
     */
    void addHandshakeRequest(final ConnectionPojo user, final String type, final ConnectionPojo friend) {
        final DatabaseReference db_ref_Main = FirebaseDatabase.getInstance().getReference("users").child(user.mobileNo).child("connections");
        // The entry is keyed by the other party: the own number in the "from" pass, the friend's
        // number in the "to" pass.
        final ConnectionPojo requestPojo = new ConnectionPojo(type, type.equals("from") ? Utils.getString(context, "mobileNo") : friend.mobileNo);
        requestPojo.status = "pending";
        // A server-side placeholder that the database replaces with epoch milliseconds when the
        // write lands.
        requestPojo.timestamp = ServerValue.TIMESTAMP;
        db_ref_Main.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The child is overwritten whatever it held. doTransaction can rerun on
                // contention, so it does nothing besides building the value.
                mutableData.child(requestPojo.mobileNo).setValue(requestPojo);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                } else {
                    if (type.equals("from")) {
                        addHandshakeRequest(new ConnectionPojo("me", Utils.getString(context, "mobileNo")), "to", friend);
                    } else {
                        Toast.makeText(context, "Handshake Request Sent !", Toast.LENGTH_SHORT).show();
                        SendNotification sendNotification = new SendNotification();
                        NotificationSendDataPojo notificationSendDataPojo = new NotificationSendDataPojo();
                        // The friend is told of the request; the sender is the own number, user in
                        // this "to" pass.
                        notificationSendDataPojo.registration_ids = new String[]{friend.notificationId};
                        NotificationPojo notificationPojo = new NotificationPojo();
                        notificationPojo.title = "Connection Request !";
                        notificationPojo.message = user.mobileNo + " sent you a connection request";
                        notificationSendDataPojo.data = notificationPojo;
                        sendNotification.sendNotification(notificationSendDataPojo, context);

                    }
                }
            }
        });
    }


    /**
     * Deletes users/<childNode>/connections/<connectionNode>, then runs once more with the
     * arguments swapped for the mirrored entry. The first pass is the one on the other user's node.
     */
    public void rejectConnection(final String childNode, final String connectionNode) {

        final DatabaseReference db_ref_Main = Utils.getDatabase().getReference("users").child(childNode).child("connections").child(connectionNode);
        db_ref_Main.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Nothing to delete: the entry is gone, or not cached yet, in which case the
                // transaction runs again on the server's value.
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Log.i("Value Stock", mutableData.getValue().toString());
                ConnectionPojo pojo = mutableData.getValue(ConnectionPojo.class);
                pojo.status = "approved";
                pojo.mobileNo = connectionNode;
                Log.i("Pojo", pojo.toString());
                // Writing null deletes the entry at this path.
                mutableData.setValue(null);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                } else {
                    // First pass done: repeat once for the mirrored entry on the own side
                    if (!childNode.equals(myNumber)) {
                        rejectConnection(connectionNode, childNode);
                    } else {
                        Toast.makeText(context, "Connection Rejected !", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    ArrayList<UserPojo> userPojos;
    String myNumber;

    /**
     * Marks users/<childNode>/connections/<connectionNode> approved with the current grant string,
     * then repeats once for the mirrored entry. The first pass is the one on the other user's node.
     */
    public void acceptRequest(final String childNode, final String connectionNode) {
        ArrayList<Integer> permissionsList = new ArrayList<>();
        permissionsList.add(1);
        // With the single entry 1 this gives "1". Adding 2 would give "1,2".
        choice = TextUtils.join(",", permissionsList);
        final DatabaseReference db_ref_Main = Utils.getDatabase().getReference("users").child(childNode).child("connections").child(connectionNode);
        db_ref_Main.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // With no cached value the transaction runs on null first, then again on the
                // server's value. An entry that is gone is not made anew.
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }
                Log.i("Value Stock", mutableData.getValue().toString());
                ConnectionPojo pojo = mutableData.getValue(ConnectionPojo.class);
                // choice is read when doTransaction runs, which may be later than this call and
                // more than once.
                pojo.grant = choice;
                pojo.status = "approved";
                pojo.mobileNo = connectionNode;
                Log.i("Pojo", pojo.toString());
                mutableData.setValue(pojo);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    System.out.println("could not establish onDisconnect event:" + databaseError.getMessage());
                } else {
                    // First pass done: repeat once for the mirrored entry on the own side
                    if (!childNode.equals(myNumber)) {
                        acceptRequest(connectionNode, childNode);
                    } else {
                        Toast.makeText(context, "Connection Added !", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    String choice;

}
