/*
 * Feeds a ListView with contact rows and keeps two separate selection states: a position-keyed
 * highlight set used for multi-select, and a checkbox flag stored on each model. getView binds
 * each row from the shared list, loads the device photo on every bind, colors the background from
 * the position set, and wires the checkbox through one shared listener that finds the row's
 * position in the checkbox tag. filter rebuilds the shared list in place from a full list the
 * caller keeps, so that source list must be a different object from the one given to the
 * constructor. getcheckedposition then collects the models whose checkbox flag is set.
 */
package com.torrevex.cashewnut.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.util.ContactPhotoHandler;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsFragmentAdapter extends BaseAdapter
{

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ContactsModel> arraylist;
    ContactPhotoHandler cph = new ContactPhotoHandler();
    /**
     * Holds only selected positions, each mapped to true. A deselected position is deleted, not
     * stored as false, so size() equals the selection count. Keys are list indexes, so after
     * filter changes the list they point at whatever item now sits there.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public ContactsFragmentAdapter(Context ctx, ArrayList<ContactsModel> listArray)
    {
        this.ctx = ctx;
        this.arraylist = listArray;
        lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so an unselected row becomes
     * selected and a selected one is deselected.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    // Remove selection after unchecked
    public void removeSelection() {
        // Swaps in a new array instead of clearing the old one, so a reference returned earlier by
        // getSelectedIds still holds the old selections.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    // Item checked on selection

    public void selectView(int position, boolean value) {
        // Only true values are stored, so the count stays exact: selecting 2 and 5 and then
        // deselecting 2 leaves size 1.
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
        // Returns the live array, so later toggles show through it until removeSelection replaces
        // the instance.
        return mSelectedItemsIds;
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
        // The id is only the position, so the same contact gets a different id after a filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        // Inflates and caches child views in a ViewHolder tag only when no recycled row is passed
        // in.
        if (convertView == null)
        {
            convertView = lInflater.inflate(R.layout.contact_list_item, parent, false);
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

        // Read contact profile from local device with number
        Bitmap bitmap = new ContactPhotoHandler().getContactProfilePicture(ctx, model.getPhone(), model.getFirstName());

        // The photo lookup runs on every bind and overwrites the model's picture, so scrolling
        // repeats it for each row that comes into view.
        model.setContactPicture(bitmap);

        holder.icon.setImageBitmap(model.getContactPicture());

        holder.name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
        // Joining with "" shows a null first name as the text "null" instead of passing null to
        // setText.
        holder.name.setText(""+model.getFirstName());

        holder.cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
        holder.cashewnutID.setText("" + model.getCashewnutId());

        // The listener and the new tag are set before setChecked. If setChecked fires the
        // listener, the listener then reads this row's position and writes this model's own flag
        // back to it. With the tag set later, a recycled view would write the new row's state into
        // the model of the row it showed before.
        holder.chkbox.setOnCheckedChangeListener(myCheckChangList);
        holder.chkbox.setTag(position);
        holder.chkbox.setChecked(model.ischeckedflag);


        // Highlight selected rows
        int selectedColor = AppConfiguration.ACTIONMODE_SELECTIONCOLOR;
        // The highlight comes from the position set, not the checkbox flag. 0 is a fully
        // transparent color, so a recycled row loses any highlight it had before.
        convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? selectedColor : 0);

        return convertView;

    }

    ContactsModel getselectedposition(int position){
        return getItem(position);
    }


    /**
     * Walks only the current, possibly filtered, list, so a checked contact that a filter has
     * hidden is not returned.
     */
    public ArrayList<ContactsModel> getcheckedposition(){
        ArrayList<ContactsModel> checkUsers = new ArrayList<ContactsModel>();
        for (ContactsModel modelList : arraylist){
            if(modelList.ischeckedflag){
                checkUsers.add(modelList);
            }
        }
        return checkUsers;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The position comes from the tag set in getView. The flag is stored on the model, so
            // it survives view recycling.
            getselectedposition((Integer) buttonView.getTag()).ischeckedflag = isChecked;

        }
    };

    /**
     * Lowercases the query and keeps contacts whose first name or cashewnut id contains it. A
     * blank or all-whitespace query restores the whole source list. Example: "An" becomes "an" and
     * matches "Daniel" and the id "ANA12". A null query throws before the list is cleared and
     * leaves it unchanged. Any exception is printed and swallowed, and notifyDataSetChanged runs
     * only when the rebuild finishes.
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
                if (mName.toLowerCase(Locale.getDefault()).contains(charText) || mName2.toLowerCase(Locale.getDefault()).contains(charText)) {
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

    /**
     * Keeps a row's child views in its tag so rebinding needs no findViewById calls.
     */
    private class ViewHolder
    {
        ImageView icon;
        TextView name,cashewnutID;
        CheckBox chkbox;
    }
}
