/*
 * Lists the user's groups. Each row shows a group picture, the unescaped group name and a one-line
 * summary of member and message counts. Like the contacts list, it keeps a position-keyed
 * SparseBooleanArray for multi-select, which callers read through getSelectedIds and
 * getSelectedCount. filter rebuilds the shared list in place by group-name substring, from a full
 * list the caller keeps.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class GroupsFragmentAdapter extends BaseAdapter
{

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<GroupModel> arraylist;
    ContactPhotoHandler cph = new ContactPhotoHandler();
    /**
     * Holds only positions mapped to true; deselecting deletes the key, so size() is the selection
     * count.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public GroupsFragmentAdapter(Context ctx, ArrayList<GroupModel> listArray)
    {
        this.ctx = ctx;
        this.arraylist = listArray;
        lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * A missing key reads as false, so toggling an unselected row selects it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    // Remove selection after unchecked
    public void removeSelection() {
        // Swaps in a new instance, so references returned earlier by getSelectedIds keep the old
        // state.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    // Item checked on selection

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }


    // Get number of selected item

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    // Return all selected ids

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }


    @Override
    public int getCount()
    {
        return arraylist.size();
    }

    @Override
    public GroupModel getItem(int position)
    {
        return arraylist.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position, so it changes whenever filter reorders or trims the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        if (convertView == null)
        {
            convertView = lInflater.inflate(R.layout.group_fragment_item, parent, false);
            holder = new ViewHolder();

            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.cashewnutID = (TextView)convertView.findViewById(R.id.cashewnutid);


            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }



        final GroupModel model = getselectedposition(position);

        if(model != null) {
            // Looks up the picture by server group id and name on every bind and stores it on the
            // model before showing it.
            model.setGroupPicture(new ContactPhotoHandler().getGroupProfilePicture(ctx, model.getServerGroupId(), model.getGroupName()));

            holder.icon.setImageBitmap(model.getGroupPicture());
        }
        // Builds "<n> members with <m> messages", where n is getMembers().length(). For example, a
        // length of 4 with 12 messages gives "4 members with 12 messages".
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append(model.getMembers().length() + " members");
        stringBuffer.append(" with "+model.getMessageCount()+ " messages");

        holder.name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
        holder.name.setText(""+ StringEscapeUtils.unescapeJava (model.getGroupName()));

        holder.cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
        holder.cashewnutID.setText("" +stringBuffer.toString());
        // These three calls keep the summary on a single line.
        holder.cashewnutID.setHorizontallyScrolling(false);
        holder.cashewnutID.setSingleLine(true);
        holder.cashewnutID.setMaxLines(1);


        return convertView;

    }

    GroupModel getselectedposition(int position){
        return getItem(position);
    }


    /**
     * Keeps groups whose name contains the lowercased query; for example, "fam" matches "Family".
     * A blank query restores the full source list. A null query throws before clear and leaves the
     * list unchanged. Exceptions are printed and swallowed.
     */
    public void filter(ArrayList<GroupModel> mySectionList, String titleName) {
        if (mySectionList == null)
            return;
        try
        {
        String charText = titleName.toLowerCase(Locale.getDefault());
        if (charText.trim().length() > 0) {
            arraylist.clear();
            for (GroupModel nn : mySectionList) {
                String mName = nn.getGroupName();
                if (mName.toLowerCase(Locale.getDefault()).contains(charText)) {
                    arraylist.add(nn);
                }
            }
        } else {
            arraylist.clear();
            arraylist.addAll(mySectionList);
        }
        notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private class ViewHolder
    {
        ImageView icon;
        TextView name,cashewnutID;
    }
}
