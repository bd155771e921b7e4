/*
 * Lists contacts from the device contact book that can be invited by SMS. The user can tick rows,
 * filter them by name or number, and send one invitation SMS to every ticked number. When the view
 * is created, a background task runs setData. setData clears the list and reads a stored server
 * response. Depending on that response, it either lists every contact-book number in digits-only
 * form, or hands off to addToInviteListWithLocalCheck, which skips numbers found in
 * DBContactsMapper's phone list. Rows are read on the worker thread but added to inviteFriendsList
 * through runOnUiThread, then sorted by name. selectedItems keeps tick state by number so that
 * setData can restore it on a rebuild.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.database.mapper.InviteFriendsMapper;
import com.torrevex.cashewnut.contacts.model.InviteModel;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitePhoneFragment extends Fragment {
    ListView listView;
    /**
     * The adapter wraps this same list. Additions and sorts happen on the UI thread through posted
     * Runnables, and the adapter's filter rewrites its contents in place.
     */
    ArrayList<InviteModel> inviteFriendsList = new ArrayList<>();
    private InviteFriendsAdapter inviteAdapter;
    View rootView = null;
    /**
     * Tick state keyed by phone number, written by checkbox clicks. setData reapplies it to
     * rebuilt rows; addToInviteListWithLocalCheck does not read it.
     */
    private HashMap<String, Boolean> selectedItems = new HashMap<>();
    /**
     * Snapshot of the full list taken on the first non-empty search text. Later queries filter
     * this snapshot instead of the already narrowed list. It is emptied when the search text is
     * cleared.
     */
    ArrayList<InviteModel> arrayList = new ArrayList<>();
    /**
     * Static, so every instance of the fragment shares it. It is set from the account in
     * onCreateView and inserted into the SMS body.
     */
    private static String cashewnutId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.invite_contact_list, container, false);
        // Required so that onCreateOptionsMenu is called to add the search and invite items.
        setHasOptionsMenu(true);
        // getAccount() is used without a null check, so an account must be stored before this
        // fragment is shown.
        cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        inviteAdapter = new InviteFriendsAdapter(getActivity(), R.layout.invite_item, inviteFriendsList);
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(inviteAdapter);
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);
        try {
            // Loading invite friend data task
            if (Build.VERSION.SDK_INT >= 11) {
                new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            } else {
                new LoadDataTask().execute("-1", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Lists every contact-book number that phoneContains does not match against DBContactsMapper's
     * phone list. Numbers are kept as stored, without normalising. Runs on the worker thread and
     * posts each row to the UI thread. It does not clear the list itself; setData clears it before
     * calling here. Tick state is not restored.
     */
    public void addToInviteListWithLocalCheck() {
        try {
            final HashMap<String, String> contactMap = new HashMap<>();
            List<String> cashewnutPhones = DBContactsMapper.getInstance().getPhoneList();
            // Android build-in contact book
            Cursor phones = CashewnutApplication.app.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, null, null, null);
            // The finally closes the cursor even when reading a row throws. The outer catch then
            // only logs the error.
            try {
            while (phones.moveToNext()) {
                final InviteModel invite = new InviteModel();
                String name;
                String phNumber;
                int type;
                String label;
                phNumber = phones.getString(phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Matching is by substring in either direction. For example, a stored "5551234"
                // matches the contact number "+1 5551234", because the contact number contains it.
                if (!phoneContains(phNumber, cashewnutPhones)) {
                    // contactMap serves as a set of raw numbers. A number saved under two contacts
                    // appears once, with the name from the first row read.
                    if (!contactMap.containsKey(phNumber)) {
                        contactMap.put(phNumber, phNumber);
                        name = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        // will give an integer which can be converted to a String
                        // label by using a resource file
                        type = phones
                                .getInt(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // getTypeLabelResource turns the type integer into a string resource id,
                        // which is then resolved to text such as a mobile or home label.
                        label = CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Phone.
                                getTypeLabelResource(type));
                        invite.setLabel(label);
                        invite.setName(name);
                        invite.setPhoneNumber(phNumber);
                        // Each row is posted separately, so the list grows visibly while loading
                        // and notifyDataSetChanged runs once per row.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                inviteFriendsList.add(invite);
                                inviteAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            } finally {
                phones.close();
            }
            // Posts from a worker thread to the main thread run in the order they were posted. So
            // this sort runs after every queued row has been added.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {
                        public int compare(InviteModel one, InviteModel other) {
                            // compareTo is case-sensitive. For example, "bob" sorts after "Zoe"
                            // because lowercase letters come after uppercase ones.
                            return one.getName().compareTo(other.getName());
                        }
                    });
                    inviteAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs setData on a worker thread. The parameters and result are unused, and the pre- and
     * post-execute hooks add nothing.
     */
    private class LoadDataTask extends AsyncTask<Object, Void, Void> {
        // Before running code in separate thread
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            setData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Binds a row's checkbox to its model. The checkbox shows isPhoneSelected, and a click records
     * the new state in two places: in selectedItems by phone number, and on the model at this
     * position.
     */
    private void setCheckBox(final int position, View view, InviteModel listModel) {
        try {
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            // To check weather checkbox clicked or not
            boolean isChecked = listModel.isPhoneSelected();
            checkBox.setChecked(isChecked);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean checked = checkBox.isChecked();
                    // position is captured when the row is bound. getView builds a new view on
                    // every call, so it stays matched to the row that is shown.
                    selectedItems.put(inviteAdapter.getItem(position).getPhoneNumber(), checked);
                    inviteAdapter.getItem(position).setPhoneSelected(checked);
                    inviteAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as any list entry and the number contain one another, checked in both
     * directions. Only the containing side is trimmed. An empty list always gives false.
     */
    public boolean phoneContains(String PhoneNumber, List<String> stringArray) {
        for (String text : stringArray) {
            if (text.trim().contains(PhoneNumber) || PhoneNumber.trim().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the list. It falls back to addToInviteListWithLocalCheck when the stored response
     * is empty, has a non-zero status, has no "contacts" object, has no usable "phone" value, or
     * is not valid JSON. Otherwise it lists every contact-book number in digits-only form with
     * saved ticks restored. Called from LoadDataTask and from the search listener when the query
     * is cleared.
     */
    public void setData() {
        String response = "";
        final HashMap<String, String> contactMap = new HashMap<>();
        try {
            // Clearing first means that every path below, including the early returns, starts from
            // an empty list.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inviteFriendsList.clear();
                    inviteAdapter.notifyDataSetChanged();
                }
            });
            Cursor cursor = InviteFriendsMapper.getInstance().getInviteData();
            if (cursor != null) {
                try {
                    // Each row overwrites response, so only the second column of the last row read
                    // is used.
                    if (cursor.moveToFirst()) {
                        do {
                            response = cursor.getString(1);
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!response.equals("")) {
                JSONObject mainObject = new JSONObject(response);
                // getInt throws JSONException when "status" is missing or not numeric; the catch
                // at the bottom then falls back to the local-check listing.
                int statusService = mainObject.getInt("status");
                if (statusService == 0) {
                    JSONObject contactObject = mainObject.optJSONObject("contacts");
                    if (contactObject != null) {
                        ContentResolver contentResolver = CashewnutApplication.app.getContentResolver();
                        Cursor cursor;
                        String name;
                        String phNumber;
                        int type;
                        String label;
                        // Any failure while reading the server phone list ends loading silently
                        try {
                            JSONObject objectPhone = null;
                            JSONArray jsonPhoneArray;
                            jsonPhoneArray = contactObject.optJSONArray("phone");
                            // A missing or empty "phone" array ends here with the local-check
                            // listing.
                            if (jsonPhoneArray == null || jsonPhoneArray.length() <= 0) {
                                addToInviteListWithLocalCheck();
                                return;
                            }
                            // The cursor is opened before the type check, so the branch below must
                            // close it before returning.
                            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, null, null, null);
                            Object phoneValue = contactObject.get("phone");
                            // Loading continues only when "phone" holds a JSON object. Any other
                            // type closes the cursor and falls back to the local-check listing.
                            if (phoneValue instanceof JSONObject) {
                                objectPhone = (JSONObject) phoneValue;
                            }
                            if (objectPhone == null) {
                                cursor.close();
                                addToInviteListWithLocalCheck();
                                return;
                            }
                            Iterator<String> keysPhone = objectPhone.keys();
                            List<String> phoneList = new ArrayList<>();
                            while (keysPhone.hasNext()) {
                                String key = keysPhone.next();
                                phoneList.add(key);
                            }
                        } catch (Exception e) {
                            return;
                        }
                        try {
                            while (cursor.moveToNext()) {
                                final InviteModel invite = new InviteModel();
                                phNumber = cursor.getString(cursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Strips every non-digit, so formatting variants of one number
                                // collapse into a single row. For example, "+1 (555) 123-4567"
                                // becomes "15551234567".
                                phNumber = phNumber.replaceAll("[^0-9]+", "").trim();
                                if (!contactMap.containsKey(phNumber.trim())) {
                                    contactMap.put(phNumber.trim(), phNumber);
                                    name = cursor.getString(cursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    // will give an integer which can be converted to a String
                                    // label by using a resource file
                                    type = cursor.getInt(cursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.TYPE));
                                    label = CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Phone
                                            .getTypeLabelResource(type));
                                    invite.setLabel(label);
                                    invite.setName(name);
                                    invite.setPhoneNumber(phNumber);
                                    // Restores a tick recorded by setCheckBox. The key is the same
                                    // digits-only string shown in the row.
                                    if (selectedItems.containsKey(phNumber)) {
                                        invite.setPhoneSelected(selectedItems.get(phNumber));
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            inviteFriendsList.add(invite);
                                            inviteAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Posted after the row posts, so it sorts the complete list once all
                            // rows are in.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {
                                        public int compare(InviteModel one, InviteModel other) {
                                            return one.getName().compareTo(other.getName());
                                        }
                                    });
                                    inviteAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else {
                        addToInviteListWithLocalCheck();
                    }
                } else {
                    addToInviteListWithLocalCheck();
                }
            } else {
                addToInviteListWithLocalCheck();
            }
        } catch (JSONException e) {
            // Malformed JSON falls back to the local-check listing; any other exception is only
            // logged.
            addToInviteListWithLocalCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.invite_friends, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The cast requires the hosting activity to be InviteFriendsTabs; its action bar supplies
        // the themed context for the SearchView.
        Context context = ((InviteFriendsTabs) getActivity()).getSupportActionBar().getThemedContext();
        SearchView searchView = new SearchView(context);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("search query submit");
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    if (newText.length() > 0) {
                        // Only the first non-empty query copies the full list, because the
                        // adapter's filter clears that same list.
                        if (arrayList.size() == 0) {
                            arrayList.addAll(inviteFriendsList);
                        }
                        inviteAdapter.filter(arrayList, newText);
                        inviteAdapter.notifyDataSetChanged();
                    } else {
                        // Clearing the search reloads the list through setData and drops the
                        // snapshot, so the next query takes a fresh copy.
                        setData();
                        if (arrayList.size() > 0) {
                            arrayList.clear();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes the activity with RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.invite:
                StringBuilder sb = new StringBuilder();
                // Walks positions from last to first. It appends each ticked row's number and a
                // comma, then unticks that row. For example, ticked rows 0 and 2 give
                // "num2,num0,".
                for (int i = listView.getCount() - 1; i >= 0; i--) {
                    if (inviteAdapter.getItem(i).isPhoneSelected() && ((InviteModel)listView.getItemAtPosition(i)).getPhoneNumber() != null) {
                        sb.append(((InviteModel)(listView.getItemAtPosition(i))).getPhoneNumber().toString());
                        sb.append(",");
                        inviteAdapter.getItem(i).setPhoneSelected(false);
                        inviteAdapter.notifyDataSetChanged();
                    }
                }
                // Nothing is sent when no row was ticked.
                if (sb.length() > 0) {
                    sendSMS(sb.toString());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Method for send sms invitations
     * @param phoneNumber String
     */
    @SuppressLint("NewApi")
    private void sendSMS(String phoneNumber) {
        String buildAndroidLink = getString(R.string.app_link);
        String buildIosLink = getString(R.string.app_link2);
        // The body joins the share text, the user's cashewnutId and both store links with the
        // platform line separator.
        String smsBody = getString(R.string.i_like_this_app_cashew) + System.getProperty("line.separator") +
                getString(R.string.message_to_my_cashewid) + " " + cashewnutId + System.getProperty("line.separator")
                + getString(R.string.get_cashew) + getString(R.string.play_store) + " " + buildAndroidLink
                + System.getProperty("line.separator") + getString(R.string.app_store) + " " + buildIosLink;
        // Getting the default package for sending sms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(CashewnutApplication.app);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // The comma-joined list is URI-encoded into one smsto: address. How several recipients
            // are handled is up to the receiving SMS app.
            sendIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneNumber)));
            sendIntent.putExtra("sms_body", smsBody);
            // With no default SMS app, no package is set and the system picks the handler.
            if (defaultSmsPackage != null)
                sendIntent.setPackage(defaultSmsPackage);
            startActivity(sendIntent);
        } else {
            // Below KitKat, the older mms-sms type with an "address" extra opens the messaging
            // app.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", phoneNumber);
            sendIntent.putExtra("sms_body", smsBody);
            startActivity(sendIntent);
        }

    }

    /**
     * Adapter over the fragment's inviteFriendsList. It keeps a reference to that same list, so
     * filter changes the fragment's data in place.
     */
    public class InviteFriendsAdapter extends ArrayAdapter<InviteModel> implements android.widget.Filterable {
        private List<InviteModel> items;
        LayoutInflater inflater = null;
        ViewHolder holder = null;

        private class ViewHolder {
            CheckBox cb;
            TextView name;
            TextView label;
            TextView phNumber;
        }

        public InviteFriendsAdapter(Context context, int textViewResourceId, List<InviteModel> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public InviteModel getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row; convertView is not reused.
            return setInviteMessageView(items.get(position), parent, position);
        }

        @SuppressWarnings("unused")
        private View setInviteMessageView(final InviteModel listModel, final ViewGroup parent, final int position) {
            // Inflates invite_fragment_item. The layout id passed to the constructor only reaches
            // ArrayAdapter.
            final View view = inflater.inflate(R.layout.invite_fragment_item, parent, false);
            try {
                holder = new ViewHolder();
                holder.name = ((TextView) view.findViewById(R.id.name));
                holder.name.setText(listModel.getName().toString());
                holder.label = ((TextView) view.findViewById(R.id.label));
                holder.label.setText(listModel.getLabel());
                holder.phNumber = ((TextView) view.findViewById(R.id.phnum));
                holder.phNumber.setText(listModel.getPhoneNumber());
                holder.cb = ((CheckBox) view.findViewById(R.id.checkBox));
                setCheckBox(position, view, listModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        // Filters the items by name or phone number
        public void filter(ArrayList<InviteModel> list, String charText) {
            if (list == null) {
                return;
            }
            try {
                // Lowercasing both sides with the default locale makes the match case-insensitive.
                // For example, "ann" matches "Anna" and "Joanne".
                String charTextValue = charText.toLowerCase(Locale.getDefault());
                // A query of only spaces restores the whole source list instead of filtering.
                if (charTextValue.trim().length() > 0) {
                    // Clearing items empties inviteFriendsList itself, which is why the caller
                    // passes a separate snapshot as list.
                    items.clear();
                    for (InviteModel inviteObj : list) {
                        String name = inviteObj.getName();
                        String phoneNumber = inviteObj.getPhoneNumber();
                        if (name.toLowerCase(Locale.getDefault()).contains(charTextValue)
                                || phoneNumber.toLowerCase(Locale.getDefault()).contains(charTextValue)) {
                            items.add(inviteObj);
                        }
                    }
                } else {
                    items.clear();
                    items.addAll(list);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
