/*
 * Shows a plain participant list: each row has the name and cashewnut id, plus the same bundled
 * user icon loaded through Picasso at 70 by 70 pixels. There is no ViewHolder, so child views are
 * looked up on every bind. A null model leaves that row's icon and text untouched.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.ContactsModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ParticipentsListAdapter extends BaseAdapter
{
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ContactsModel> arraylist;


    public ParticipentsListAdapter(Context ctx, ArrayList<ContactsModel> arraylist)
    {
        this.ctx = ctx;
        this.arraylist = arraylist;
        lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = lInflater.inflate(R.layout.profile_item, parent, false);
        }

        ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        final ContactsModel model = getselectedposition(position);
        if(model != null) {
            // Loads the bundled drawable through Picasso with the application object as context,
            // not ctx, and resizes it to 70 by 70 pixels.
            Picasso.with(CashewnutApplication.app).load(R.drawable.ic_user).resize(70, 70).into(icon);
            ((TextView) convertView.findViewById(R.id.name)).setText(model.getFirstName());
            ((TextView) convertView.findViewById(R.id.cashewnutId)).setText(model.getCashewnutId());
        }
        return convertView;


    }

    ContactsModel getselectedposition(int position){
        return getItem(position);
    }
}
