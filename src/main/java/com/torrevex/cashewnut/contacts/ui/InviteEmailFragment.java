/*
 * Builds a checkable list of device email contacts, filtered against a set of addresses to leave
 * out, and lets the user search it and send an email invite to the checked addresses. On creation,
 * a background task runs setData. setData reads stored JSON text and either uses the addresses it
 * holds as the exclusion set, or falls back to addToInviteListWithLocalCheck, which excludes the
 * addresses in the local contacts table. Both loaders post each new row to the UI thread and then
 * post a name sort, so the adapter's shared list is only changed there. Check state lives on each
 * InviteModel and in selectedItems, keyed by address. Search snapshots the full list into
 * arrayList and rewrites the adapter's list from it.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class InviteEmailFragment extends Fragment {
    /**
     * Account id, read in onCreateView and written into the invite body by sendEmail; it is
     * static, so every instance shares the last value read.
     */
    private static String cashewnutId = "";
    ListView listView;
    private EditText editsearch;
    private InviteFriendsAdapter inviteAdapter;
    /**
     * The same list object the adapter holds, so filter rewrites it in place; during a search it
     * holds only the matching rows.
     */
    ArrayList<InviteModel> inviteFriendsList = new ArrayList<InviteModel>();
    /**
     * Check state by exact, untrimmed address; setData consults it when rebuilding rows, so checks
     * survive a reload through that path.
     */
    private HashMap<String, Boolean> selectedItems = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> emailMap = new HashMap<String, Boolean>();
    View rootView = null;
    /**
     * Full-list snapshot taken on the first non-empty search keystroke and emptied when the query
     * is cleared.
     */
    ArrayList<InviteModel> arrayList = new ArrayList<InviteModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.invite_contact_list, container, false);
        setHasOptionsMenu(true);
        cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        // The adapter wraps inviteFriendsList directly, so adding to that list and calling
        // notifyDataSetChanged is enough to show a row.
        inviteAdapter = new InviteFriendsAdapter(getActivity(), R.layout.invite_item, inviteFriendsList);
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(inviteAdapter);
        listView.getDrawingCache(false);
        listView.setScrollingCacheEnabled(false);
        listView.setCacheColorHint(0);

        try {

            // From Honeycomb on, executeOnExecutor runs the task on the thread pool rather than
            // the serial default; the "-1" and true arguments are not read by doInBackground.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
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
     * Fallback loader, run on the background thread: scans every Email row in the contacts
     * provider, skips addresses found in DBContactsMapper's email list or already seen, posts each
     * new row, then posts a sort. It needs getActivity() to be non-null; any exception is printed
     * and loading stops where it failed.
     */
    public void addToInviteListWithLocalCheck() {
        try {
            ContentResolver cr = CashewnutApplication.app.getContentResolver();
            List<String> items;
            HashMap<String, String> emailIds = new HashMap<>();
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);

            try {
            items = DBContactsMapper.getInstance().getEmailList();
            while (pCur.moveToNext()) {

                final InviteModel inviteEmail = new InviteModel();
                String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                if (phoneContains(email.trim(), items) || emailIds.containsKey(email.trim())) {
                    continue;
                }else{
                    emailIds.put(email.trim(), email);
                }
                // The display-name column is read through the Phone constant; the label's string
                // resource comes from the row's type code via Phone.getTypeLabelResource.
                String contactsName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                int type = pCur.getInt(pCur
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                String label = CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                inviteEmail.setLabel(label);
                inviteEmail.setName(contactsName);
                inviteEmail.setEmail(email);

                // Each row is posted separately, so rows appear one by one and the list is mutated
                // only on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inviteFriendsList.add(inviteEmail);
                        inviteAdapter.notifyDataSetChanged();
                    }
                });

            }
            } finally {
                pCur.close();
            }
            // Posted after every add from the same background thread, so the UI queue runs this
            // sort only after all the queued adds.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {
                        @Override
                        public int compare(InviteModel lhs, InviteModel rhs) {
                            // String.compareTo is case-sensitive: "Zed" sorts before "bob".
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    });
                    inviteAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True when the address equals any entry of the list, ignoring surrounding spaces.
    public boolean phoneContains(String email, List<String> phoneList) {
        // Linear scan per contact row; an empty list returns false at once.
        for(String phone:phoneList){
            if (phone.trim().equals(email.trim())){
                return true;
            }
        }
        return false;
    }


    /**
     * Main loader, run from LoadDataTask and when the search is cleared. It clears the list, reads
     * stored JSON, and either loads contacts excluding the JSON's addresses or defers to
     * addToInviteListWithLocalCheck.
     */
    public void setData() {
        try {
            // The clear is posted before any add, so old rows go before new ones are queued.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inviteFriendsList.clear();
                    inviteAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        String onhikeEmail = "";
        List<String> items;
        HashMap<String, String> emailIds = new HashMap<>();
        // Only the last row's column 1 survives the loop; earlier rows are overwritten.
        Cursor cur = InviteFriendsMapper.getInstance().getInviteData();
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    do {
                        onhikeEmail = cur.getString(1);
                    }
                    while (cur.moveToNext());
                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no stored text (null or blank), the local exclusion list is used instead.
        if(onhikeEmail == null || onhikeEmail.trim().equals("") ) {
            addToInviteListWithLocalCheck();
            return;
        }
        try {
            JSONObject json = new JSONObject(onhikeEmail);
            // A status other than 0 takes the else branch, which uses the local fallback.
            if (json.getInt("status") == 0) {
                // Falls back unless contacts.email exists and is a JSON array of length at least
                // 1.
                if(json.optJSONObject("contacts") == null || json.optJSONObject("contacts").optJSONArray("email") == null
                        || json.optJSONObject("contacts").optJSONArray("email").length() <= 0){
                    addToInviteListWithLocalCheck();
                    return;
                }
                JSONObject contactsObject = json.getJSONObject("contacts");
                ContentResolver cr = CashewnutApplication.app.getContentResolver();
                try {
                    if (contactsObject.has("email")) {
                        JSONObject onHikeEmails = null;
                        Object objVal = contactsObject.get("email");
                        // Only a JSON object value is used below; a value of any other type leaves
                        // onHikeEmails null and triggers the fallback.
                        if (objVal instanceof JSONObject) {
                            onHikeEmails = (JSONObject) objVal;
                        }
                        if (onHikeEmails == null) {
                            addToInviteListWithLocalCheck();
                            return;
                        }
                        // The object's keys are the addresses to exclude; its values are ignored.
                        Iterator<?> keys = onHikeEmails.keys();

                        items = new ArrayList<>();
                        while (keys.hasNext()) {
                            String email = (String) keys.next();
                            items.add(email);
                        }
                        // Same scan as the local path, plus restoring each row's check state from
                        // selectedItems.
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
                        try {
                            while (pCur.moveToNext()) {
                                final InviteModel inviteEmail = new InviteModel();
                                String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                if (phoneContains(email.trim(), items) || emailIds.containsKey(email.trim())) {
                                    continue;
                                }else{
                                    emailIds.put(email.trim(), email);
                                }
                                String contactsName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                int type = pCur.getInt(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                                String label = CashewnutApplication.app.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                                inviteEmail.setLabel(label);
                                inviteEmail.setName(contactsName);
                                inviteEmail.setEmail(email);

                                // Lookup uses the untrimmed address, matching how setCheckBox
                                // stores it.
                                if (selectedItems.containsKey(email)) {
                                    inviteEmail.setEmailSelected(selectedItems.get(email));
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        inviteFriendsList.add(inviteEmail);
                                        inviteAdapter.notifyDataSetChanged();
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            pCur.close();
                        }
                    }

                } catch (Exception e) {
                }
                // Posted after all the adds above, so the sort sees the complete list.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Collections.sort(inviteFriendsList, new Comparator<InviteModel>() {
                                @Override
                                public int compare(InviteModel lhs, InviteModel rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                            inviteAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                addToInviteListWithLocalCheck();
        } catch (JSONException e) {
            // Text that is not valid JSON, or lacks "status", lands here and uses the local path.
            addToInviteListWithLocalCheck();
        } catch (Exception e) {

        }
    }

    /**
     * Adapter over the fragment's shared list. getView inflates a fresh invite_fragment_item row
     * on every call, and the layout id passed to the constructor is handed only to super.
     */
    public class InviteFriendsAdapter extends ArrayAdapter<InviteModel> implements android.widget.Filterable {

        private List<InviteModel> items;
        LayoutInflater inflater = null;


        public InviteFriendsAdapter(Context context, int textViewResourceId, List<InviteModel> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Counts the shared list, so count and getItem always follow the fragment's current
            // (possibly filtered) contents.
            return items.size();
        }

        @Override
        public InviteModel getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes when filtering reorders rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return setInviteMessageView(items.get(position), parent, position);
        }

        /**
         * Fills name, label and address, then binds the checkbox through setCheckBox. An
         * exception, such as a null name, is printed and the partly filled row is still returned.
         */
        private View setInviteMessageView(InviteModel conversation, ViewGroup parent, final int position) {
            View v = inflater.inflate(R.layout.invite_fragment_item, parent, false);
            try {
                ViewHolder holder = new ViewHolder();
                holder.name = ((TextView) v.findViewById(R.id.name));
                holder.name.setText(conversation.getName().toString());
                holder.label = ((TextView) v.findViewById(R.id.label));
                holder.label.setText(conversation.getLabel());
                holder.phNumber = ((TextView) v.findViewById(R.id.phnum));
                holder.phNumber.setText(conversation.getEmail());
                holder.cb = ((CheckBox) v.findViewById(R.id.checkBox));

                setCheckBox(position, v, conversation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }

        public void filter(ArrayList<InviteModel> objects, String searchString) {

            try {
                if (objects == null)
                    return;
                String filterText = searchString.toLowerCase(Locale.getDefault());

                // A query of only spaces counts as empty and restores all rows.
                if (filterText.trim().length() > 0) {
                    items.clear();
                    for (InviteModel wp : objects) {
                        String name = wp.getName();
                        String email = wp.getEmail();
                        if (name.toLowerCase(Locale.getDefault()).contains(filterText) || email.toLowerCase(Locale.getDefault()).contains(filterText)) {
                            items.add(wp);
                        }
                    }
                } else {
                    items.clear();
                    items.addAll(objects);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the row's views; a new holder is built for each inflated row.
         */
        private class ViewHolder {
            TextView name;
            TextView label;
            TextView phNumber;
            CheckBox cb;
        }


    }

    /**
     * Shows the model's check state. A click stores the new state in selectedItems and on the
     * model at this position, the position in the current, possibly filtered, list.
     */
    private void setCheckBox(final int position, View v, final InviteModel model) {
        try {
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            checkBox.setChecked(model.isEmailSelected());
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    boolean isSelected = checkBox.isChecked();
                    // Recording by address lets a reload through setData restore the check.
                    selectedItems.put(inviteAdapter.getItem(position).getEmail(), isSelected);
                    inviteAdapter.getItem(position).setEmailSelected(isSelected);
                    inviteAdapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater is used. The cast requires the host to be InviteFriendsTabs,
        // whose action bar supplies the SearchView's themed context.
        getActivity().getMenuInflater().inflate(R.menu.invite_friends, menu);
        final MenuItem searchItem = (MenuItem) menu.findItem(R.id.action_search);

        SearchView searchView = new SearchView(((InviteFriendsTabs) getActivity()).getSupportActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("search query submit");
                // Returning false leaves submit handling to SearchView's default.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    // The first non-empty keystroke snapshots the full list. Later keystrokes
                    // filter from that snapshot, so going from "jo" to "j" widens the results
                    // again.
                    if (newText.length() > 0) {
                        if (arrayList.size() == 0)
                            arrayList.addAll(inviteFriendsList);
                        inviteAdapter.filter(arrayList, newText);
                        inviteAdapter.notifyDataSetChanged();
                    } else {
                        // setData runs here on the UI thread itself, and its posted clear and adds
                        // follow.
                        setData(); // reload the full list once the search is cleared
                        // Emptying the snapshot makes the next search take a fresh copy of the
                        // reloaded list.
                        if(arrayList.size() > 0)
                            arrayList.clear();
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

            // Home returns RESULT_OK to the caller and closes the activity.
            case android.R.id.home:
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            case R.id.invite:
                StringBuilder message = new StringBuilder();
                // Walks only the rows the list currently shows, so checked rows hidden by a search
                // are not sent. Each selected address is appended with a trailing comma
                // ("a@x,b@y,") and its model flag is reset.
                for (int position = 0; position < listView.getCount(); position++) {
                    if (inviteAdapter.getItem(position).isEmailSelected()) {
                        message.append(((InviteModel) listView.getItemAtPosition(position)).getEmail().toString());
                        message.append(",");
                        inviteAdapter.getItem(position).setEmailSelected(false);
                        inviteAdapter.notifyDataSetChanged();
                    }
                }

                // With nothing checked, no intent is sent.
                if (message.length() > 0) {
                    sendEmail(message.toString());
                }
                break;
        }
        return true;
    }



    /**
     * Runs setData off the UI thread; setData posts its list changes back itself, so the pre and
     * post hooks do nothing further.
     */
    private class LoadDataTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            setData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Builds the body from string resources, the account id and two store links, joined by the
     * system line separator. It opens an email app through ACTION_SENDTO and shows a toast if no
     * app handles the intent.
     */
    private void sendEmail(String to) {
        String url = getString(R.string.app_link);
        String url2 = getString(R.string.app_link2);
        String message = getString(R.string.i_like_this_app_cashew) + System.getProperty("line.separator")
                + getString(R.string.message_to_my_cashewid) + " " + cashewnutId + System.getProperty("line.separator")
                + getString(R.string.get_cashew) + getString(R.string.play_store) + " " + url + System.getProperty("line.separator")+ getString(R.string.app_store) + " " + url2;
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The mailto URI carries the comma-joined list, trailing comma included; the same string
        // also goes in EXTRA_EMAIL as a single String.
        intent.setData(Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, CashewnutApplication.app.getString(R.string.emailsubject));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CashewnutApplication.showShortToast(CashewnutApplication.app, "No email clients installed.");
        }
    }

}
