/*
 * Shows incoming contact requests, each with a name, a comment and allow and ignore buttons. When
 * the network is connected, either button sends a status for the request's server id through
 * ReceiverHandler's flag contact sender: 1 for allow, 2 for ignore. It then removes the row from
 * the list shared with the caller. When offline, the buttons only show a toast.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.FlagsStatusModel;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.receiver.ReceiverHandler;

import java.util.ArrayList;

public class RequestAdapter extends ArrayAdapter<ContactMessageModel> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list that is passed to ArrayAdapter, so removing from it also removes from the
     * adapter's data.
     */
    private ArrayList<ContactMessageModel> list = null;
    ViewHolder holder = null;

    public RequestAdapter(Context context, int textViewResourceId, ArrayList<ContactMessageModel> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.list = objects;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactMessageModel details = getItem(position);
        // Reuses convertView and the ViewHolder stored in its tag. The holder field is overwritten
        // on every call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.request_item, null);
            holder.contactName = (TextView) convertView.findViewById(R.id.contact_names);
            holder.contactComments = (TextView) convertView.findViewById(R.id.contact_comments);
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String userName = "";
        // A null item leaves the previous texts of a recycled view in place.
        if (details != null) {
            userName = details.getServerName();
            holder.contactName.setText(userName);
            holder.contactComments.setText(details.getComments());
        }

        // The buttons are looked up on every bind, so recycled holders also have them.
        holder.allow = (ImageButton) convertView.findViewById(R.id.allow);
        holder.ignore = (ImageButton) convertView.findViewById(R.id.ignore);

        // The row index is stored as the tag so each listener reads it at click time instead of
        // capturing a position.
        holder.allow.setTag(position);
        holder.allow.setClickable(true);
        holder.ignore.setTag(position);
        holder.ignore.setClickable(true);

        // Button ignore contact
        holder.ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (CashewnutApplication.isNetworkConnected()) {
                        // The Integer tag gives the row index; getItem then reads the same shared
                        // list.
                        int index = (Integer) v.getTag();
                        String serverId = getItem(index).getServerId();
                        System.out.println("The server id is :" + serverId);
                        setAcceptedStatus(serverId, 2);
                        // The row is removed right after the status is sent, without waiting for
                        // any reply.
                        list.remove(index);
                        notifyDataSetChanged();
                    } else {
                        CashewnutApplication.showShortToast(context.getApplicationContext(),
                                context.getString(R.string.no_interner_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Button allow contact
        holder.allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (CashewnutApplication.isNetworkConnected()) {
                        int index = (Integer) v.getTag();
                        String serverId = getItem(index).getServerId();
                        setAcceptedStatus(serverId, 1);
                        list.remove(index);
                        notifyDataSetChanged();
                    } else {
                        CashewnutApplication.showShortToast(context.getApplicationContext(),
                                context.getString(R.string.no_interner_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }

    /**
     * Wraps the server id and status in a FlagsStatusModel and hands it to ReceiverHandler's flag
     * contact sender.
     */
    private void setAcceptedStatus(String messageId, int status) {
        FlagsStatusModel flagsModel = new FlagsStatusModel();
        flagsModel.setMessageId(messageId);
        flagsModel.setStatus(status);
        ReceiverHandler.getInstance().getFlagContact().sendContactMessage(flagsModel);
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById for the text and image
     * views.
     */
    public static class ViewHolder {
        public TextView contactName;
        public ImageButton allow;
        public ImageButton ignore;
        public TextView contactComments;
        ImageView contactImage;
    }
}
