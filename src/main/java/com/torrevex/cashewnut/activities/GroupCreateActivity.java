/*
 * Shows a searchable, checkable contact list. It is used either to create a group (status 1) or to
 * add members to an existing group (status 2, with group_id). addToList rebuilds the list from the
 * contacts database. It drops the user's own id, "CASHEW" and, in add mode, the group's active
 * members, then sorts by first name and removes duplicate ids. The menu actions validate the
 * selection and run GroupCreateTask on a background thread. To create a group, it inserts the
 * group locally, sends it, polls for a server id, and then opens the conversation. To add members,
 * it sends the new ids and polls until the stored member count grows.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.adapter.GroupCreateAdapter;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.ProgressController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends CashewnutActivity {


    private static String TAG = "GroupCreateActivity";
    /**
     * 1 means new group and 2 means add members, taken from the "status" extra; it is 0 when the
     * extra is absent.
     */
    private int status = 0;
    /**
     * Server id of the group being extended, from the "group_id" extra; only the add path uses it.
     */
    private String groupId = "";
    ListView listView;
    View line;
    GroupCreateAdapter listAdapter;
    ArrayList<ContactsModel> contactList;

    /**
     * listitems is the filtered and sorted working list, resultItems is the deduplicated list
     * given to the adapter, and arraylist is a snapshot of resultItems taken when a search starts.
     */
    ArrayList<ContactsModel> listitems = new ArrayList<ContactsModel>();
    ArrayList<ContactsModel> resultItems = new ArrayList<ContactsModel>();
    ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
    /**
     * The user's own id: it is excluded from the list and becomes the first member of a new group.
     */
    String cashewnutId = "";
    EditText groupName;
    GroupModel groupModel;
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        try {

            Intent intent = getIntent();
            if (intent != null) {
                status = intent.getIntExtra("status", 0);
                groupId = intent.getStringExtra("group_id");
            }
            setContentView(R.layout.group_create_activity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            groupName = (EditText) findViewById(R.id.groupname);
            line = findViewById(R.id.line);
            // Create mode shows the name field and divider. Add mode hides them, changes the title
            // and loads the group so its current members can be left out.
            if (status == 1) {
                groupName.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            } else if (status == 2) {
                getSupportActionBar().setTitle(getResources().getString(R.string.select_contact));
                groupName.setVisibility(View.GONE);
                line.setVisibility(View.GONE);

                groupModel = Helper.getGroupDetails(groupId);
            }
            groupName.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                    // Returning false lets the EditText handle the touch as usual, placing the
                    // cursor and showing the keyboard.
                    return false;
                }
            });

            listView = (ListView) findViewById(R.id.list);

            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0);

            contactList = new ArrayList<ContactsModel>();

            // Must be set before addToList, which compares every contact against it.
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            // The adapter has to exist before addToList runs, because addToList reads its
            // selectedItems map.
            listAdapter = new GroupCreateAdapter(this, resultItems);
            listView.setAdapter(listAdapter);

            // groupModel is still null in create mode, so no members are excluded there.
            addToList(groupModel);

        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater menuInflater = getSupportMenuInflater();
            // The menu variant follows the mode; the search item is looked up from whichever menu
            // was inflated.
            if (status == 1)
                menuInflater.inflate(R.menu.newgroup_menu, menu);
            else if (status == 2)
                menuInflater.inflate(R.menu.addgroup_menu, menu);

            MenuItem items = menu.findItem(R.id.action_search);
            SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
            MenuItemCompat.setShowAsAction(items, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            // The SearchView is built in code and attached as a collapsible action view of the
            // search item.
            MenuItemCompat.setActionView(items, searchView);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        if (newText.length() > 0) {

                            // The first non-empty query snapshots the full list, and every later
                            // query filters that same snapshot. For example, typing "ab" and then
                            // backspacing to "a" still filters over all contacts.
                            if (arraylist.size() == 0) {
                                arraylist.addAll(resultItems);
                            }
                            listAdapter.filter(arraylist, newText);
                            listAdapter.notifyDataSetChanged();
                        } else {

                            // Clearing the query rebuilds the list from the database and drops the
                            // snapshot, so the next search takes a fresh one.
                            addToList(groupModel);
                            if (arraylist.size() > 0)
                                arraylist.clear();
                            listAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {

                        TorrevexLog.i(TAG + e.getMessage());
                    }

                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }
            });
            return true;
        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.next:
                try {

                    if (!CashewnutApplication.isNetworkConnected()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                            }
                        });

                        return false;
                    }
                    ArrayList<ContactsModel> selectedContactsList = GetSelectedPositions();

                    // In create mode an empty selection just returns without a message; add mode
                    // shows a toast instead.
                    if (selectedContactsList == null || selectedContactsList.size() < 1)
                        return false;

                    String onlyGroupName = groupName.getText().toString();
                    // A blank or whitespace-only name puts an error on the field instead of
                    // starting the task.
                    if (onlyGroupName == null || onlyGroupName.trim().equals("")) {

                        groupName.setError(getString(R.string.error_field_required));
                        groupName.requestFocus();
                        return false;
                    }

                    // Argument 0 selects the create path in GroupCreateTask.
                    new GroupCreateTask().execute(0);

                } catch (Exception e) {

                    TorrevexLog.i(TAG + e.getMessage());
                }


                break;
            case R.id.add_member:
                try {

                    ArrayList<ContactsModel> selectedContactsList = GetSelectedPositions();

                    if (selectedContactsList == null || selectedContactsList.size() <= 0) {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.please_select_atleast_one_contact));
                        return false;
                    }

                    // The add path runs only with a non-blank groupId; otherwise nothing happens
                    // and true is returned.
                    if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                        new GroupCreateTask().execute(2);
                        return true;
                    }

                } catch (Exception e) {

                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
        }

        return true;
    }

    /**
     * Rebuilds resultItems from the contacts table. It restores each contact's checked state from
     * listAdapter.selectedItems, keyed by id, so selections survive a rebuild after a search is
     * cleared.
     */
    void addToList(GroupModel group) {
        try {
            resultItems.clear();
            listitems.clear();
            ArrayList<ContactsModel> listData = DBContactsMapper.getInstance().getContactNameAndIDList();

            if (listData != null) {
                for (int i = 0; i < listData.size(); i++) {
                    ContactsModel contact = listData.get(i);
                    if (listAdapter.selectedItems.containsKey(contact.getCashewnutId())) {
                        contact.setItemSelected(listAdapter.selectedItems.get(contact.getCashewnutId()));
                    }
                    // The user's own id and the "CASHEW" id are never offered.
                    if (!cashewnutId.equals(contact.getCashewnutId()) && !contact.getCashewnutId().equals("CASHEW")) {

                        if (group != null && group.getMembers() != null) {
                            ArrayList<ContactsModel> filterContacts = new ArrayList<>();
                            // Contacts that are already active members of the group are left out
                            JSONArray groupMembers = group.getMembers();
                            for (int j = 0; j < groupMembers.length(); j++) {
                                if (groupMembers.get(j) instanceof String) {
                                    String mem = groupMembers.getString(j);
                                    if(mem.equals(contact.getCashewnutId()) ){
                                        filterContacts.add(contact);
                                    }
                                } else {
                                    JSONObject mem = groupMembers.getJSONObject(j);
                                    if(mem.has("cashew_id")){
                                        String memCid = mem.getString("cashew_id");
                                        int status = Integer.parseInt(mem.getString("status"));
                                        if (status > 0) {
                                            if (memCid.equals(contact.getCashewnutId())) {
                                                filterContacts.add(contact);
                                            }
                                        }
                                    }
                                }
                            }


                            // filterContacts only ever receives the current contact, so this is
                            // true exactly when no active member matched it.
                            if (!filterContacts.contains(contact)) {
                                listitems.add(contact);
                            }
                        } else {
                            listitems.add(contact);
                        }
                    }
                }
                // compareTo is case-sensitive, so uppercase first names sort before lowercase
                // ones: "Zoe" comes before "adam".
                Collections.sort(listitems, new Comparator<ContactsModel>() {
                    @Override
                    public int compare(ContactsModel lhs, ContactsModel rhs) {
                        return lhs.getFirstName().compareTo(rhs.getFirstName());
                    }
                });

                // Set.add is false for an id already seen, so only the first contact per id after
                // sorting is kept; that is the one with the smallest first name.
                Set<String> set = new HashSet<>();
                for (ContactsModel contact : listitems) {
                    if (set.add(contact.getCashewnutId())) {
                        resultItems.add(contact);
                    }
                }
            }

        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Argument 0 creates a group and 2 adds members. The progress dialog spans the work, and a
     * returned Intent is started before the activity finishes.
     */
    private class GroupCreateTask extends AsyncTask<Object,Void,Intent>{

        @Override
        protected void onPreExecute() {
            ProgressController.showProgressDialog(activity);
        }

        @Override
        protected Intent doInBackground(Object... params) {
            // The cast unboxes the Integer that execute(0) or execute(2) autoboxed.
            int status = (int) params[0];
            if (status == 0) {
                return createNewGroup();
            } else if (status == 2) {
                // The add path always returns null, so onPostExecute only dismisses the dialog.
                if (addMember()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            ProgressController.dismissProgressDialog();

            if (intent != null) {
                try {
                    // Uses the shared context from CashewnutActivity to open the conversation.
                    if (context != null) {
                        context.startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        }
    }
    /**
     * Runs on the task's background thread. It returns an Intent for the new group's conversation,
     * or null when nothing is selected, the server id never arrives, or an error occurs.
     */
    private Intent createNewGroup() {
        try {

            ArrayList<ContactsModel> selectedContactsList = GetSelectedPositions();
            String onlyGroupName = groupName.getText().toString();

            if (selectedContactsList == null || selectedContactsList.size() < 1)
                return null;

            JSONArray members = new JSONArray();
            // The creator is added first; getStringIndexOfJSONArray skips repeats, so own id "me"
            // with selections a, b, a gives [me, a, b].
            members.put(cashewnutId);
            for (int i = 0; i < selectedContactsList.size(); i++) {
                if (getStringIndexOfJSONArray(members, selectedContactsList.get(i).getCashewnutId()) < 0) {
                    members.put(selectedContactsList.get(i).getCashewnutId());
                }
            }

            GroupModel groups = new GroupModel();
            groups.setGroupName(onlyGroupName);
            groups.setOwner(cashewnutId);
            groups.setMembers(members);
            groups.setStatus(getString(R.string.group_available));
            groups.setFrom(cashewnutId);

            try {
                // The local row id becomes the local group id; operation 0 marks a create for
                // SenderHandler.
                int grpId = (int) DBGroupsMapper.getInstance().insert(groups);
                groups.setGroupId(grpId);
                groups.setOperation(0);
                SenderHandler.getInstance().sendGroup(groups);

                // Wait until the server has assigned a group id
                int i = 0;
                String cusGrpId;
                do {
                    Thread.sleep(2000);
                    cusGrpId = getGroupDetails("" + grpId);
                    if (cusGrpId != null && !cusGrpId.equals(""))
                        break;
                    i++;

                }
                while (i < 9);

                // On timeout null is returned and no conversation opens, though the group row
                // stays in the local database.
                if (cusGrpId != null && !cusGrpId.equals("")) {
                    Intent i2 = new Intent(this, ConversationViewActivity.class);
                    i2.putExtra("from", cashewnutId);
                    i2.putExtra("to", "");
                    // The conversation is keyed by the server group id for both the thread and the
                    // group extras.
                    i2.putExtra("threadId", cusGrpId);
                    i2.putExtra("groupId", cusGrpId);
                    return i2;
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }

        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the index of the first element that is s itself, or an object whose cashew_id equals
     * s, and -1 otherwise. An element that throws JSONException is logged and skipped.
     */
    int getStringIndexOfJSONArray(JSONArray jsonArray, String s) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i) instanceof String) {
                    if (s.equals(jsonArray.get(i))) {
                        return i;
                    }
                } else {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if(jsonObject.has("cashew_id")){
                        String cashew = jsonObject.getString("cashew_id");
                        if (s.equals(cashew)) {
                            return i;
                        }
                    }
                }
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Runs on the task's background thread. It returns false when offline, with no selection, or
     * on an error. It returns true once the add request has been sent and the polling has ended.
     */
    public boolean addMember() {


        try {
            if (!CashewnutApplication.isNetworkConnected()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.sender_network_unavailable));
                    }

                });

                return false;
            }

            ArrayList<ContactsModel> selectedContactsList = GetSelectedPositions();


            if (selectedContactsList == null || selectedContactsList.size() < 1)
                return false;

            if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                GroupModel groups = DBGroupsMapper.getInstance().getGroup(groupId, true);

                if (groups != null && groups.getGroupId() > -1) {
                    // Member count before the request, used as the baseline to detect that the add
                    // took effect.
                    int memLen = groups.getMembers().length();
                    // Holds only the newly selected ids, deduplicated, not the existing members.
                    JSONArray members = new JSONArray();
                    for (int i = 0; i < selectedContactsList.size(); i++) {
                        if (getStringIndexOfJSONArray(members, selectedContactsList.get(i).getCashewnutId()) < 0) {
                            members.put(selectedContactsList.get(i).getCashewnutId());
                        }
                    }

                    if (members.length() < 1)
                        return true;

                    GroupModel group = new GroupModel();
                    group.setGroupId(groups.getGroupId());
                    group.setGroupName(groups.getGroupName());
                    group.setServerGroupId(groupId);
                    group.setFrom(cashewnutId);
                    group.setMembers(members);
                    // Operation 2 marks an add; the server id ties the request to the existing
                    // group.
                    group.setOperation(2);

                    try {
                        SenderHandler.getInstance().sendGroup(group);

                        // Wait until the stored group shows more members than before
                        int j = 0;
                        boolean addStatus = false;
                        do {
                            Thread.sleep(2000);
                            GroupModel updatedGroup = DBGroupsMapper.getInstance().getGroup("" + groups.getGroupId(), false);
                            if (updatedGroup.getServerGroupId() != null && !updatedGroup.getServerGroupId().equals("")) {
                                int memLenUpdated = updatedGroup.getMembers().length();
                                if (memLenUpdated > memLen)
                                    addStatus = true;
                                else
                                    addStatus = false;
                                if (addStatus) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.member_added_successfully));
                                        }
                                    });
                                    break;
                                }
                            }
                            j++;

                        }
                        while (j < 9);

                        return true;
                    } catch (Exception e) {

                        TorrevexLog.i(TAG + e.getMessage());
                        return false;
                    }
                }
            }
        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }

        return false;
    }

    /**
     * Returns the server id stored for a local group id. It returns null for blank input, a
     * missing server id or any exception.
     */
    private String getGroupDetails(String grpId) {
        try {
            if (grpId != null && !grpId.trim().equalsIgnoreCase("")) {
                GroupModel group = DBGroupsMapper.getInstance().getGroup(grpId, false);
                if (group.getServerGroupId() != null && !group.getServerGroupId().equals("")) {
                    return group.getServerGroupId();
                }
            }
        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }

        return null;
    }

    /**
     * Reuses contactList, cleared on each call, so every caller gets the same list object holding
     * only the checked contacts the adapter reports.
     */
    public ArrayList<ContactsModel> GetSelectedPositions() {
        try {
            contactList.clear();

            for (ContactsModel item : listAdapter.getcheckedposition()) {
                if (item.isItemSelected()) {
                    contactList.add(item);
                }
            }
        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());
        }
        return contactList;
    }
}
