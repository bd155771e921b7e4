/*
 * Lists contacts with checkboxes for choosing group members. A pick is recorded in three places:
 * the model's selected flag, the selectedItems map from cashewnut id to the last checked state,
 * and a LinkedHashSet of chosen models. Every checkbox change goes through one listener, which
 * updates the model and the map and then refreshes the list. getcheckedposition reconciles the map
 * with the set, reloading each checked contact from DBContactsMapper, and returns the chosen
 * models in the order they were added. Picks are keyed by id, not position, so they survive filter
 * rebuilding the shared list.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GroupCreateAdapter extends BaseAdapter
{
    /**
     * Keyed by cashewnut id. An unchecked contact stays in the map with false instead of being
     * removed, and that false entry is what lets getcheckedposition drop the contact from
     * selectedContactItems.
     */
    public HashMap<String, Boolean> selectedItems = new HashMap<>();
    /**
     * Declared as HashSet but built as LinkedHashSet, so iteration follows insertion order. It
     * persists across calls to getcheckedposition and builds up models over time.
     */
    HashSet<ContactsModel> selectedContactItems = new LinkedHashSet<>();


    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ContactsModel> arraylist;

    ContactPhotoHandler cph = new ContactPhotoHandler();
    /**
     * The singleton mapper is used only to reload full contact records when the selection is
     * collected.
     */
    DBContactsMapper profileMapper = DBContactsMapper.getInstance();

    public GroupCreateAdapter(Context ctx, ArrayList<ContactsModel> arraylist)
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        if (convertView == null)
        {
            convertView = lInflater.inflate(R.layout.group_create_item, parent, false);
            holder = new ViewHolder();

            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.cashewnutID = (TextView)convertView.findViewById(R.id.cashewnutid);
            holder.chkbox = (CheckBox)convertView.findViewById(R.id.cbBox);


            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        final ContactsModel model = getselectedposition(position);

        // The photo handler fills the ImageView straight from the model; no Bitmap is handled
        // here.
        cph.setContactProfilePicture(ctx,model,holder.icon);


        holder.name.setText(""+model.getFirstName());
        holder.cashewnutID.setText("" + model.getCashewnutId());

        // The listener and tag are set before setChecked, so a listener call fired by setChecked
        // writes this same model's state under this row's id.
        holder.chkbox.setOnCheckedChangeListener(myCheckChangList);
        holder.chkbox.setTag(position);
        holder.chkbox.setChecked(model.isItemSelected());


        return convertView;


    }

    ContactsModel getselectedposition(int position){
        return getItem(position);
    }


    /**
     * Works in two passes. First, each id mapped to true is reloaded from the database, given its
     * id and flag, and added to the set. Each id mapped to false removes any set member with that
     * id, compared case-insensitively. Then the set is copied out, keeping only models whose
     * selected flag is on. Example: check A, check B, uncheck A gives the map {A=false, B=true};
     * the set ends holding only B, and the result is [B].
     */
    public ArrayList<ContactsModel> getcheckedposition()
    {
        ArrayList<ContactsModel> selectedContactsList = new ArrayList<ContactsModel>();
        if(selectedItems.size() > 0)
        {
            Set<Map.Entry<String, Boolean>> setFriendList = selectedItems.entrySet();
            for (Map.Entry<String, Boolean> entry : setFriendList)
            {
                if (entry.getValue())
                {
                    ContactsModel c = profileMapper.getContact(entry.getKey());
                    c.setCashewnutId(entry.getKey());
                    c.setItemSelected(entry.getValue());
                    selectedContactItems.add(c);
                }
                else if (!entry.getValue() && selectedItems.containsKey(entry.getKey()) && selectedContactItems.size() > 0)
                {
                    Iterator<ContactsModel> itemIterator = selectedContactItems.iterator();
                    while (itemIterator.hasNext())
                    {
                        if (itemIterator.next().getCashewnutId().equalsIgnoreCase(entry.getKey()))
                            itemIterator.remove();
                    }

                }
            }
        }

        // Filters a second time on each item's own flag, so items added in earlier calls are
        // returned only while still flagged.
        Iterator<ContactsModel> iter = selectedContactItems.iterator();
        while (iter.hasNext())
        {
            ContactsModel item = iter.next();
            if (item.isItemSelected()) {
                selectedContactsList.add(item);

            }
        }
        return selectedContactsList;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Updates the model through both its public field and setItemSelected, and records the
            // state in the map under the contact's id. That id key is what lets a pick outlive
            // list filtering.
            getselectedposition((Integer) buttonView.getTag()).isItemSelected = isChecked;
            selectedItems.put(getItem((Integer) buttonView.getTag()).getCashewnutId(), isChecked);
            getItem((Integer) buttonView.getTag()).setItemSelected(isChecked);
            // Redraws every row after each tick.
            notifyDataSetChanged();

        }
    };

    /**
     * Keeps contacts whose first name or cashewnut id contains the lowercased query. A null field
     * is skipped, so that contact is matched on the other field alone. Example: "jo" matches the
     * name "John" even when the id is null. A blank query restores the full source list.
     * Exceptions are printed and swallowed.
     */
    public void filter(ArrayList<ContactsModel> mySectionList, String titleName) {
        if (mySectionList == null)
            return;
        try
        {
        String charText = titleName.toLowerCase(Locale.getDefault());
        if (charText.trim().length() > 0) {
            arraylist.clear();
            for (ContactsModel nn : mySectionList) {
                String mName = nn.getFirstName();
                String mName2 = nn.getCashewnutId();
                if ((mName != null && mName.toLowerCase(Locale.getDefault()).contains(charText)) || (mName2 != null && mName2.toLowerCase(Locale.getDefault()).contains(charText))) {
                    arraylist.add(nn);
                }
            }
        } else {
            arraylist.clear();
            arraylist.addAll(mySectionList);
        }
        notifyDataSetChanged();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private class ViewHolder
    {
        ImageView icon;
        TextView name,cashewnutID;
        CheckBox chkbox;
    }
}
