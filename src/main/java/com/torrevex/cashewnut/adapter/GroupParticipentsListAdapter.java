/*
 * Shows a group's member list, one row per member with photo, name, member type, cashewnut id and
 * a colored status. Each row's id is looked up in the local contacts table. A match supplies the
 * device photo and the display name, the account owner's row is labelled "You", and members with
 * no stored name show " .. ". The status line is hidden when it reads "Available", and on every
 * row when the adapter is built with the group-feature flag off. The owner's id is read once, in
 * the constructor, from DBAccountsMapper.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;

import java.util.ArrayList;

public class GroupParticipentsListAdapter extends BaseAdapter
{

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ContactsModel> arraylist;
    ContactPhotoHandler cph = new ContactPhotoHandler();
    /**
     * Holds the account owner's id, compared with each row's id to pick the row shown as "You".
     */
    String cashewnutId = "";
    private boolean isGroupFeatrue = false;

    public GroupParticipentsListAdapter(Context ctx, ArrayList<ContactsModel> listArray,boolean isGroupFeatrue)
    {
        this.ctx = ctx;
        this.arraylist = listArray;
        this.isGroupFeatrue = isGroupFeatrue;
        lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The field starts as "" before the constructor body runs, so this branch always loads the
        // owner id from the stored account.
        if(cashewnutId == null || cashewnutId.trim().equals(""))
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
    }


    @Override
    public int getCount()
    {
        return arraylist.size();
    }

    @Override
    public ContactsModel getItem(int position)
    {
        return arraylist.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        if (convertView == null)
        {
            convertView = lInflater.inflate(R.layout.group_profile_item, parent, false);
            holder = new ViewHolder();

            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.memberType = (TextView)convertView.findViewById(R.id.memberType);
            holder.cashewnutID = (TextView)convertView.findViewById(R.id.cashewnutId);
            holder.memberStatus = (TextView)convertView.findViewById(R.id.memberStatus);
            // Hides status at inflate time; the same flag is checked again at the end of every
            // bind, including for recycled rows.
            if(!isGroupFeatrue)
                holder.memberStatus.setVisibility(View.INVISIBLE);


            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        ContactsModel model = getselectedposition(position);

        // A database lookup runs on every bind. A null result means the member is not a stored
        // contact.
        ContactsModel modelBuddy = DBContactsMapper.getInstance().getContact(model.getCashewnutId());

        // Any exception thrown while binding the photo, name, type or status is swallowed. The id
        // line after this block still runs.
        try
        {
            // Read contact profile from local device with number
            Bitmap bitmap = modelBuddy != null ? new ContactPhotoHandler().getContactProfilePicture(ctx, modelBuddy.getPhone(), modelBuddy.getFirstName()) : model.getContactPicture();

            // Uses the device photo when a stored contact exists; otherwise keeps the picture
            // already on the list model.
            model.setContactPicture(bitmap);
            holder.icon.setImageBitmap(model.getContactPicture());


            {

                // A real name is shown only for a stored contact with a non-blank first name;
                // anything else goes to the placeholder branch.
                if (modelBuddy != null && modelBuddy.getFirstName() != null && !(modelBuddy.getFirstName().trim().equals(""))) {

                    // The owner's own row shows "You" in place of the stored name.
                    if(cashewnutId.equals(model.getCashewnutId()))
                    {
                        holder.name.setText("You");

                        holder.memberType.setText(model.getType());
                        // The status text sets the color, ignoring case: "busy" is orange,
                        // "Unavailable" is red, and anything else is green. The else branch below
                        // repeats the same mapping.
                        if(model.getMemberStatus().equalsIgnoreCase("busy"))
                        {
                            holder.memberStatus.setTextColor(ContextCompat.getColor(ctx, R.color.orange));

                        }
                        else if(model.getMemberStatus().equalsIgnoreCase("Unavailable"))
                        {
                            holder.memberStatus.setTextColor(ContextCompat.getColor(ctx, R.color.red));

                        }
                        else
                        {
                            holder.memberStatus.setTextColor(ContextCompat.getColor(ctx, R.color.green));

                        }

                        holder.memberStatus.setText(model.getMemberStatus());
                    }
                    else
                    {
                        // Other members show the stored contact's first name, not the name on the
                        // list model.
                        holder.name.setText(""+modelBuddy.getFirstName());

                        holder.memberType.setText(model.getType());
                        if(model.getMemberStatus().equalsIgnoreCase("busy"))
                        {
                            holder.memberStatus.setTextColor(ContextCompat.getColor(ctx, R.color.orange));

                        }
                        else if(model.getMemberStatus().equalsIgnoreCase("Unavailable"))
                        {
                            holder.memberStatus.setTextColor(ContextCompat.getColor(ctx, R.color.red));

                        }
                        else
                        {
                            holder.memberStatus.setTextColor(ContextCompat.getColor(ctx, R.color.green));

                        }
                        holder.memberStatus.setText(model.getMemberStatus());
                    }
                }
                else
                {
                    // Here type and status come from the list model only.
                    holder.name.setText(" .. ");
                    holder.memberType.setText(model.getType());
                    holder.memberStatus.setText(model.getMemberStatus());
                }

                // Visibility follows the text just set: "available" in any letter case is hidden,
                // and any other status, even empty, is shown. The feature flag then forces it
                // hidden.
                if(holder.memberStatus.getText().toString().equalsIgnoreCase("Available")) {
                    holder.memberStatus.setVisibility(View.INVISIBLE);
                }
                else{
                    holder.memberStatus.setVisibility(View.VISIBLE);
                }
                if(!isGroupFeatrue)
                    holder.memberStatus.setVisibility(View.INVISIBLE);

            }
        }
        catch (Exception e)
        {

        }


        // Sits outside the try, so the id appears even when binding threw.
        holder.cashewnutID.setText("" + model.getCashewnutId());

        return convertView;


    }

    ContactsModel getselectedposition(int position){
        return getItem(position);
    }


    private class ViewHolder
    {
        ImageView icon;
        TextView name,memberType,cashewnutID,memberStatus;
    }
}
