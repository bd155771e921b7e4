/*
 * Shows the groups the signed-in account belongs to as a searchable list, loads them from the
 * local group store, and keeps them current by reacting to NotificationCenter events. resultItems
 * is the one list the adapter renders, and groupIdSet records which server group ids have already
 * been handled. Most changes go through updateGroupItem or updateGroupDataNotification, which
 * refetch the group, check membership with isGroupMember, and post the list edit and a sort by
 * name to the ListView's message queue. Pull-to-refresh, or the tab becoming visible, runs
 * GetMessagesFromDBTask, whose addToList rebuilds the whole list. The context menu lets a member
 * set their status in a group; the change is sent through SenderHandler, followed by a second
 * request for the group's details.
 */
package com.torrevex.cashewnut.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.GroupCreateActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer registration happens in onCreateView and removal in onDestroy, so the two event lists
 * must stay identical. The inner adapter reads this fragment's fields directly.
 */
public class GroupFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, NotificationCenter.NotificationCenterDelegate {

    /**
     * Prefix for log lines; it is concatenated straight onto the exception message with no
     * separator.
     */
    private static String TAG = "GroupFragment";
    private FloatingActionButton fab;
    ListView listView;
    GroupsFragmentAdapter listAdapter;
    /**
     * Rows currently displayed. The adapter holds this same list object, so any change here shows
     * up once notifyDataSetChanged runs.
     */
    ArrayList<GroupModel> resultItems = new ArrayList<>();
    /**
     * Full-list snapshot taken when a search query first becomes non-empty; it is emptied again
     * when the query is cleared.
     */
    ArrayList<GroupModel> arraylist = new ArrayList<>();
    /**
     * Own account id, used both for membership checks and as the sender on outgoing group
     * requests; it stays null if the account lookup fails.
     */
    String cashewnutId = null;
    DBGroupsMapper profileMapper;
    String filePath = "";
    String mimeType = "";
    String msg = "";
    /**
     * Forwarding payload that onItemClick passes on only when filePath is non-empty.
     */
    String forwarded_attchment = "";
    Context context = null;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Server group ids already seen, so that the update paths can choose between editing an
     * existing row and adding a new one.
     */
    Set<String> groupIdSet = new HashSet<>();
    /**
     * Holds the last value delivered by a groupcheckFeature event.
     */
    private boolean notifiedGroupFeature = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.group_fragment_list, container, false);
        setHasOptionsMenu(true);
        try {
            context = getActivity();
            swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.main_swipe_refresh_layout);
            listView = (ListView) layout.findViewById(R.id.list);
            // Turns off the list's scrolling cache and uses a zero (transparent) cache colour hint
            // for the rows.
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0);

            fab = (FloatingActionButton) layout.findViewById(R.id.fab);
            fab.setOnClickListener(this);

            // If the account or mapper lookup throws, cashewnutId stays null, and isGroupMember
            // then returns false for every group.
            try {
                cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
                profileMapper = DBGroupsMapper.getInstance();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }

            // The adapter is given resultItems itself rather than a copy, which is what lets every
            // later edit of resultItems reach the screen.
            listAdapter = new GroupsFragmentAdapter(getActivity(), resultItems);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.addMessage);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateMessage);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.deleteMessage);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroupMessage);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.addGroupMessage);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.missedCalls);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.callDuration);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroupImage);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.resetAllData);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroup);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.groupcheckFeature);

            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(this);

            // The initial context-menu state follows the static feature flag; a later
            // groupcheckFeature event can switch it either way.
            if (!CashewnutActivity.isGroupFeatureEnable) {
                unregisterForContextMenu(listView);
            } else {
                registerForContextMenu(listView);
            }

            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    try {
                        // executeOnExecutor only exists from API 11. Using THREAD_POOL_EXECUTOR
                        // lets this task run alongside other AsyncTasks instead of queuing behind
                        // them. doInBackground ignores the "-1" and true arguments.
                        if (Build.VERSION.SDK_INT >= 11) {
                            new GetMessagesFromDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                        } else {
                            new GetMessagesFromDBTask().execute("-1", true);
                        }
                    } catch (Exception e) {
                        try {
                            TorrevexLog.i(TAG + e.getMessage());
                        } catch (Exception npe) {
                            TorrevexLog.i(TAG + npe.getMessage());
                        }
                    }
                }
            });

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return layout;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // An empty or null status is treated as "available", so the menu then offers Busy and
        // Unavailable.
        String status = resultItems.get(info.position).getStatus();
        if (status == null || status.equalsIgnoreCase("")) {
            status = getString(R.string.group_available);
        }
        // Only members get menu items. A non-member gets a toast and an empty menu.
        if (isGroupMember(resultItems.get(info.position).getServerGroupId().trim())) {
            // Each branch offers the statuses other than the current one. For example, current
            // "busy" yields Available and Unavailable. The order value 1 places Unavailable after
            // the order-0 item.
            if (status.equalsIgnoreCase(getString(R.string.group_unavailable))) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.group_available));

            } else if (status.equalsIgnoreCase(getString(R.string.group_busy))) {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.group_available));
                menu.add(Menu.NONE, v.getId(), 1, getString(R.string.group_unavailable));

            } else {
                menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.group_busy));
                menu.add(Menu.NONE, v.getId(), 1, getString(R.string.group_unavailable));

            }
        } else {
            CashewnutApplication.showShortToast(context, getString(R.string.you_are_not_a_member_of_this_group));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // All items carry the same id (the list view's id), so the chosen status is read from the
        // item title instead.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getTitle() != null) {
            // groupModel is the row's own object, so these setters change what the row holds until
            // a later update replaces it. Its members array is reduced to just the own id.
            GroupModel groupModel = resultItems.get(info.position);
            JSONArray groupMembers = new JSONArray();
            groupMembers.put(cashewnutId);
            if (groupModel != null) {
                groupModel.setMembers(groupMembers);
                groupModel.setOperation(11);
                groupModel.setFrom(cashewnutId);
                // The title becomes the status in lower case; for example "Busy" is sent as
                // "busy".
                groupModel.setStatus(item.getTitle().toString().toLowerCase());
                groupModel.setStatusMessage(true);
                // The status change goes out with operation 11. getGroupDetailsFromServer then
                // reuses the same object with operation 1 on a separate thread.
                SenderHandler.getInstance().sendGroup(groupModel);
                getGroupDetailsFromServer(groupModel);
            }

        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreateView one for one; an event left registered would
        // still be delivered here after destruction.
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.addMessage);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateMessage);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.deleteMessage);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateGroupMessage);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.addGroupMessage);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.missedCalls);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.callDuration);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateGroupImage);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.resetAllData);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateGroup);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.groupcheckFeature);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        try {
            // Checked first because it needs no arguments. Every other branch reads args[0], and
            // an empty args array throws into the outer catch.
            if (id == NotificationCenter.resetAllData) {
                try {
                    // Clearing on the list's queue keeps this after any row edits that are already
                    // posted.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            resultItems.clear();
                            groupIdSet.clear();
                            listAdapter.notifyDataSetChanged();

                        }
                    });
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            } else if (args[0] instanceof HeaderModel) {
                HeaderModel headerModel = (HeaderModel) args[0];
                //checking for group headers
                if (headerModel != null && headerModel.getGroupId() != null && !headerModel.getGroupId().equals("")) {
                    updateGroupItem(id, headerModel);
                }
            } else if (args[0] instanceof GroupModel) {

                //checking for group model for avatar image
                updateGroupItem(id, (GroupModel) args[0]);
            } else if (args[0] instanceof GroupModel || args[0] instanceof String) {
                String groupId = (String) args[0];
                if (groupId != null) {
                    GroupModel gModel = DBGroupsMapper.getInstance().getGroup(groupId, true);

                    //adding group to list
                    if (gModel != null && gModel.getGroupName() != null && !gModel.getGroupName().equals("")) {
                        ContactPhotoHandler handler = new ContactPhotoHandler();
                        gModel.setGroupPicture(handler.getGroupProfilePicture(context, gModel.getServerGroupId(), gModel.getGroupName()));
                        updateGroupDataNotification(groupId, gModel);
                    }
                }
            } else if (id == NotificationCenter.groupcheckFeature) {
                // A Boolean true enables the status context menu. Anything else, including a
                // missing or false value, disables it. The redraw shows or hides the status
                // badges.
                if (args[0] instanceof Boolean && (Boolean) args[0]) {
                    registerForContextMenu(listView);
                    notifiedGroupFeature = true;
                    listAdapter.notifyDataSetChanged();

                } else {
                    //for disabling feature
                    unregisterForContextMenu(listView);
                    notifiedGroupFeature = false;
                    listAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Runs with no network check on the preceding send; when offline it returns at once and only
     * the status change goes out.
     */
    private void getGroupDetailsFromServer(GroupModel groupModel) {
        if (!CashewnutApplication.isNetworkConnected()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Switches the shared model to operation 1, which is the request sent after
                    // the status update.
                    groupModel.setOperation(1);
                    groupModel.setFrom(cashewnutId);
                    groupModel.setStatusMessage(true);
                    SenderHandler.getInstance().sendGroup(groupModel);
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Merges a group that was reloaded from a String notification. A present row is updated or
     * removed depending on current membership. An absent group is added only if the account is a
     * member.
     */
    private void updateGroupDataNotification(String groupId, final GroupModel gModel) {
        try {
            // groupIdSet decides between editing an existing row and inserting a new one. The
            // index is looked up again because sorting moves rows.
            if (groupIdSet.contains(groupId)) {
                final int index = getGroupItemIndex(groupId);
                if (index > -1) {
                    GroupModel existingGroupModel = resultItems.get(index);
                    if (isGroupMember(gModel.getServerGroupId().trim())) {
                        // Only count, picture, members and name are copied; the row's status is
                        // left as it is.
                        existingGroupModel.setMessageCount(gModel.getMessageCount());
                        existingGroupModel.setGroupPicture(gModel.getGroupPicture());
                        existingGroupModel.setMembers(gModel.getMembers());
                        existingGroupModel.setGroupName(gModel.getGroupName());

                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Case-insensitive ascending order by name. For example, "beta"
                                // and "Alpha" compare as "beta" against "alpha", so Alpha comes
                                // first.
                                Collections.sort(resultItems, new Comparator<GroupModel>() {
                                    @Override
                                    public int compare(GroupModel item1, GroupModel item2) {
                                        return item1.getGroupName().toLowerCase().compareTo(item2.getGroupName().toLowerCase());
                                    }
                                });
                                listAdapter.notifyDataSetChanged();

                            }
                        });
                    } else {
                        // Membership was lost, so the row and its id are dropped using the index
                        // found before posting.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (index > -1) {
                                    groupIdSet.remove(groupId);
                                    resultItems.remove(index);
                                    Collections.sort(resultItems, new Comparator<GroupModel>() {
                                        @Override
                                        public int compare(GroupModel item1, GroupModel item2) {
                                            return item1.getGroupName().toLowerCase().compareTo(item2.getGroupName().toLowerCase());
                                        }
                                    });
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            } else {
                if (isGroupMember(gModel.getServerGroupId().trim())) {
                    // The id is recorded at once, while the row itself is only added when the
                    // posted Runnable runs on the list's queue.
                    groupIdSet.add(groupId);
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            resultItems.add(gModel);
                            Collections.sort(resultItems, new Comparator<GroupModel>() {
                                @Override
                                public int compare(GroupModel item1, GroupModel item2) {
                                    return item1.getGroupName().toLowerCase().compareTo(item2.getGroupName().toLowerCase());
                                }
                            });
                            listAdapter.notifyDataSetChanged();

                        }
                    });
                }
            }
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Handles message, call and group events for one group. It reloads the group from the
     * database, fills in the message count and picture, then updates, removes or adds the row.
     */
    private void updateGroupItem(int id, Object object) {
        try {
            // Other ids, such as deleteMessage and updateGroupImage, fall through without changing
            // the list.
            if (id == NotificationCenter.addGroupMessage || id == NotificationCenter.addMessage || id == NotificationCenter.missedCalls || id == NotificationCenter.callDuration || id == NotificationCenter.updateMessage || id == NotificationCenter.updateGroupMessage || id == NotificationCenter.updateGroup) {
                // Header events identify the group through getGroupId, while GroupModel events use
                // getServerGroupId.
                String groupId = object instanceof HeaderModel ? ((HeaderModel) object).getGroupId() : ((GroupModel) object).getServerGroupId();
                final GroupModel gModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
                // A group is only shown if it has an id, a non-empty name and at least one member;
                // anything else leaves the list untouched.
                if (gModel != null && gModel.getServerGroupId() != null && gModel.getGroupName() != null && !gModel.getGroupName().equals("") && gModel.getMembers() != null && gModel.getMembers().length() > 0) {
                    gModel.setMessageCount(DBHeaderMapper.getInstance().getGroupMessageCount(gModel.getServerGroupId().trim()));
                    ContactPhotoHandler handler = new ContactPhotoHandler();
                    gModel.setGroupPicture(handler.getGroupProfilePicture(context, gModel.getServerGroupId(), gModel.getGroupName()));
                    if (groupIdSet.contains(groupId)) {
                        final int index = getGroupItemIndex(groupId);
                        if (index > -1) {
                            GroupModel existingGroupModel = resultItems.get(index);
                            if (isGroupMember(gModel.getServerGroupId().trim())) {
                                existingGroupModel.setMessageCount(gModel.getMessageCount());
                                existingGroupModel.setGroupPicture(gModel.getGroupPicture());
                                existingGroupModel.setMembers(gModel.getMembers());
                                existingGroupModel.setGroupName(gModel.getGroupName());
                                // Unlike updateGroupDataNotification, this path also copies the
                                // status, so badge changes made elsewhere reach the row.
                                existingGroupModel.setStatus(gModel.getStatus());

                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Collections.sort(resultItems, new Comparator<GroupModel>() {
                                            @Override
                                            public int compare(GroupModel item1, GroupModel item2) {
                                                return item1.getGroupName().toLowerCase().compareTo(item2.getGroupName().toLowerCase());
                                            }
                                        });
                                        listAdapter.notifyDataSetChanged();

                                    }
                                });

                            } else {
                                // The index is looked up again inside the Runnable because posted
                                // sorts and removals may have moved the row by the time it runs.
                                final String finalGroupId = groupId;
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int currentIndex = getGroupItemIndex(finalGroupId);
                                            if (currentIndex > -1) {
                                                groupIdSet.remove(finalGroupId);
                                                resultItems.remove(currentIndex);
                                                Collections.sort(resultItems, new Comparator<GroupModel>() {
                                                    @Override
                                                    public int compare(GroupModel item1, GroupModel item2) {
                                                        return item1.getGroupName().toLowerCase().compareTo(item2.getGroupName().toLowerCase());
                                                    }
                                                });
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            TorrevexLog.i(TAG + e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // This path adds the group without a membership check, relying on the
                        // validity test above.
                        groupIdSet.add(groupId);
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                resultItems.add(gModel);
                                Collections.sort(resultItems, new Comparator<GroupModel>() {
                                    @Override
                                    public int compare(GroupModel item1, GroupModel item2) {
                                        return item1.getGroupName().toLowerCase().compareTo(item2.getGroupName().toLowerCase());
                                    }
                                });
                                listAdapter.notifyDataSetChanged();

                            }
                        });

                    }
                }

            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Returns the position of the row whose server id equals serverGroupId exactly
     * (case-sensitive), or -1. getCount is the size of resultItems because the adapter shares that
     * list.
     */
    private int getGroupItemIndex(String serverGroupId) {
        if (listAdapter == null) {
            return -1;
        }
        for (int i = 0; i < listAdapter.getCount(); i++) {
            String groupId = resultItems.get(i).getServerGroupId();
            if (serverGroupId.equals(groupId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The SearchView is created by hand with the action bar's themed context, so the host must
        // be a MainTabsActivity.
        getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);

        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = new SearchView(((MainTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
        MenuItemCompat.setShowAsAction(myActionMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(myActionMenuItem, searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String text) {
                try {
                    // The first non-empty query snapshots the full list; later keystrokes filter
                    // from that snapshot into resultItems. For example, with [Alpha, Beta], typing
                    // "al" leaves [Alpha] shown and keeps [Alpha, Beta] in arraylist.
                    if (text.length() > 0) {
                        if (arraylist.size() == 0) {
                            arraylist.addAll(resultItems);
                        }
                        listAdapter.filter(arraylist, text);
                        listAdapter.notifyDataSetChanged();
                    } else {
                        // A cleared query restores the snapshot and empties it, so the next search
                        // takes a fresh one.
                        if (arraylist.size() > 0) {
                            resultItems.clear();
                            resultItems.addAll(arraylist);
                            listAdapter.notifyDataSetChanged();
                            arraylist.clear();
                        }

                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only records an analytics select-content event; filtering already
                // happened as the text changed.
                System.out.println("search query submit");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "search_group_id");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Search in group fragment");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Opens group creation in "new" mode (status 1, empty group_id) and finishes the host
        // activity.
        if (item.getItemId() == R.id.contacts_new) {
            try {
                Intent dial = new Intent(getActivity(), GroupCreateActivity.class);
                dial.putExtra("status", 1);
                dial.putExtra("group_id", "");
                getActivity().startActivityForResult(dial, 100);
                getActivity().finish();

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());

            }
        }
        // Returns true for every item, so the selection is reported as handled even for ids this
        // method ignores.
        return true;
    }

    /**
     * Method to add group model to list view
     */
    void addToList() {
        // The posted Runnable does the database query and all list edits on the list's queue, so
        // GetMessagesFromDBTask only schedules the rebuild.
        try {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // The list and id set are cleared first so that the rebuild starts from
                    // nothing, and the cleared list is drawn before rows come back.
                    resultItems.clear();
                    groupIdSet.clear();
                    listAdapter.notifyDataSetChanged();
                    ArrayList<GroupModel> groupsList = profileMapper.getActiveGroupsList(cashewnutId);
                    if (groupsList != null && groupsList.size() > 0) {
                        for (int i = 0; i < groupsList.size(); i++) {
                            final GroupModel gModel = groupsList.get(i);
                            // Set.add returns false for a repeated id, so duplicates from the
                            // query are skipped. A non-member's id is recorded here too, before
                            // the membership check.
                            if (groupIdSet.add(gModel.getServerGroupId())) {
                                if (isGroupMember(gModel.getServerGroupId().trim())) {
                                    // Each member row is posted separately after its message count
                                    // is loaded. Rows keep the order the query returned, with no
                                    // sort here.
                                    listView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            gModel.setMessageCount(DBHeaderMapper.getInstance().getGroupMessageCount(gModel.getServerGroupId().trim()));
                                            resultItems.add(gModel);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Members are either plain id strings or objects holding cashew_id and status. An object
     * member counts only when its status parses to a number above zero. For example,
     * {"cashew_id":"x","status":"0"} does not match "x". Ids are compared case-insensitively, with
     * only the own id trimmed.
     */
    public boolean isGroupMember(String groupServerId) {
        GroupModel groupDetails = Helper.getGroupDetails(groupServerId);
        if (groupDetails != null) {
            try {
                JSONArray jsonArray = groupDetails.getMembers();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.get(i) instanceof String) {
                        if (cashewnutId != null && cashewnutId.trim().equalsIgnoreCase(jsonArray.getString(i))) {
                            return true;
                        }
                    } else {
                        JSONObject member = (JSONObject) jsonArray.get(i);
                        if (member.has("cashew_id")) {
                            String memberId = member.getString("cashew_id");
                            String memberStatus = member.getString("status");
                            if (Integer.parseInt(memberStatus) > 0) {
                                if (cashewnutId != null && cashewnutId.trim().equalsIgnoreCase(memberId)) {
                                    return true;
                                }
                            }
                        }
                    }

                }

            } catch (JSONException e) {
                // A malformed members array is logged and treated as non-membership.
                TorrevexLog.i(TAG + e.getMessage());
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both threadId and groupId carry the server group id, and "to" is left empty, which marks
        // a group conversation.
        GroupModel groupModel = resultItems.get(position);
        Intent dial = new Intent(getActivity(), ConversationViewActivity.class);
        dial.putExtra("from", cashewnutId);
        dial.putExtra("to", "");
        dial.putExtra("threadId", groupModel.getServerGroupId());
        dial.putExtra("groupId", groupModel.getServerGroupId());
        // Forwarded content is attached only when filePath holds a path; with the default empty
        // string the conversation opens plain.
        if (!filePath.equals("")) {
            dial.putExtra("filePath", filePath);
            dial.putExtra("mimeType", mimeType);
            dial.putExtra("forwarded_message", msg);
            dial.putExtra("forwarded_attchment", forwarded_attchment);
        }
        startActivityForResult(dial, 100);
    }

    private void onListItemSelect(int position) {
        listAdapter.toggleSelection(position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            try {
                Intent groupFormIntent = new Intent(getActivity(), GroupCreateActivity.class);
                groupFormIntent.putExtra("status", 1);
                groupFormIntent.putExtra("group_id", "");
                startActivity(groupFormIntent);
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }

    /**
     * Refresh task whose background step only posts addToList's work, and which stops the
     * pull-to-refresh spinner when done.
     */
    private class GetMessagesFromDBTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            addToList();
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // isVisible is false until the view is attached, so an early hint does nothing. The
            // reload runs only when 5 or fewer rows are shown; a 6-row list is left as is.
            if (isVisible() && isVisibleToUser) {
                if (resultItems.size() <= 5) {
                    try {
                        if (Build.VERSION.SDK_INT >= 11) {
                            new GetMessagesFromDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                        } else {
                            new GetMessagesFromDBTask().execute("-1", true);
                        }
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Renders GroupModel rows from the list it was given. filter rewrites that list in place,
     * which also changes the fragment's resultItems.
     */
    public class GroupsFragmentAdapter extends BaseAdapter {
        Context ctx;

        LayoutInflater lInflater;
        /**
         * Same object as the fragment's resultItems, not a copy; this field shadows the fragment's
         * snapshot of the same name.
         */
        ArrayList<GroupModel> arraylist;
        ContactPhotoHandler cph = new ContactPhotoHandler();
        /**
         * Holds selected positions only. Deselected positions are deleted rather than stored as
         * false, so size() equals the selection count.
         */
        private SparseBooleanArray mSelectedItemsIds;

        public GroupsFragmentAdapter(final Context context, final ArrayList<GroupModel> message) {
            this.ctx = context;
            this.arraylist = message;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectedItemsIds = new SparseBooleanArray();
        }

        public void toggleSelection(int position) {
            // SparseBooleanArray.get returns false for a missing key, so an untouched position
            // becomes selected.
            selectView(position, !mSelectedItemsIds.get(position));
        }

        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        public void selectView(int position, boolean value) {
            if (value) {
                mSelectedItemsIds.put(position, value);
            } else
                mSelectedItemsIds.delete(position);
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }

        @Override
        public int getCount() {
            return arraylist.size();
        }

        @Override
        public GroupModel getItem(int position) {
            return arraylist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever rows are sorted, added or removed.
            return position;
        }

        @Override
        public View getView(int p, View cv, ViewGroup arg2) {

            ViewHolder holder;
            // Views are inflated once per recycled row; later calls reuse the ViewHolder stored in
            // the tag.
            if (cv == null) {
                cv = lInflater.inflate(R.layout.group_fragment_item_status, arg2, false);
                holder = new ViewHolder();

                holder.icon = (ImageView) cv.findViewById(R.id.icon);
                holder.name = (TextView) cv.findViewById(R.id.name);
                holder.cashewnutID = (TextView) cv.findViewById(R.id.cashewnutid);
                holder.memberStatus = (TextView) cv.findViewById(R.id.memberstatus);
                holder.memberStatusColor = (TextView) cv.findViewById(R.id.member_status_color);

                cv.setTag(holder);
            } else {
                holder = (ViewHolder) cv.getTag();
            }
            try {
                GroupModel gModel = getselectedposition(p);
                if (gModel != null) {
                    Bitmap bitmap;
                    // A picture is generated only the first time and cached on the model. The
                    // redraw that follows finds it set, so it is not generated again.
                    if (gModel.getGroupPicture() == null) {
                        bitmap = cph.getGroupProfilePicture(context, gModel.getServerGroupId(), gModel.getGroupName());
                        gModel.setGroupPicture(bitmap);
                        notifyDataSetChanged();
                    } else {
                        bitmap = gModel.getGroupPicture();
                    }
                    holder.icon.setImageBitmap(bitmap);
                }
                // Produces a line such as "3 members with 12 messages" from the members array
                // length and the stored message count.
                StringBuffer sb = new StringBuffer();
                sb.append(gModel.getMembers().length() + " members");
                sb.append(" with " + gModel.getMessageCount() + " messages");
                holder.name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
                // The stored name is unescaped from Java escape sequences before display.
                holder.name.setText("" + StringEscapeUtils.unescapeJava(gModel.getGroupName()));
                holder.cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
                holder.cashewnutID.setText("" + sb.toString());
                holder.cashewnutID.setHorizontallyScrolling(false);
                holder.cashewnutID.setSingleLine(true);
                holder.cashewnutID.setMaxLines(1);

                // The badge colour comes from the status: "busy" is orange, "Unavailable" is red,
                // and any other non-empty value is green. The text gets a capital first letter,
                // for example "busy" becomes "Busy".
                if ((gModel.getStatus() != null && !gModel.getStatus().equalsIgnoreCase(""))) {
                    if (gModel.getStatus().equalsIgnoreCase("busy")) {
                        holder.memberStatusColor.setBackgroundResource(R.drawable.orange_bg);

                    } else if (gModel.getStatus().equalsIgnoreCase("Unavailable")) {
                        holder.memberStatusColor.setBackgroundResource(R.drawable.red_bg);
                    } else {
                        holder.memberStatusColor.setBackgroundResource(R.drawable.green_bg);
                    }

                    holder.memberStatus.setText(gModel.getStatus().substring(0, 1).toUpperCase() + gModel.getStatus().substring(1));
                }

                // The badge is hidden for an empty status or when the shown text reads "Available"
                // or "Null". Otherwise it shows only while the group feature is enabled.
                if (gModel.getStatus() == null || gModel.getStatus().equalsIgnoreCase("")
                        || holder.memberStatus.getText().toString().equalsIgnoreCase("Available")
                        || holder.memberStatus.getText().toString().equalsIgnoreCase("null")) {
                    holder.memberStatus.setVisibility(View.INVISIBLE);
                    holder.memberStatusColor.setVisibility(View.INVISIBLE);
                } else {

                    if (CashewnutActivity.isGroupFeatureEnable) {
                        holder.memberStatus.setVisibility(View.VISIBLE);
                        holder.memberStatusColor.setVisibility(View.VISIBLE);
                    } else {
                        holder.memberStatus.setVisibility(View.INVISIBLE);
                        holder.memberStatusColor.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }

            return cv;
        }

        GroupModel getselectedposition(int position) {
            return getItem(position);
        }

        /**
         * The source must be a different list from the adapter's own, because the adapter list is
         * cleared before the source is read. Matching is a locale-lowercased substring test, so
         * "Be" matches "Beta". A whitespace-only query copies the whole source back.
         */
        public void filter(ArrayList<GroupModel> arraylistAdapter, String charText) {
            if (arraylistAdapter == null) {
                return;
            }
            try {
                charText = charText.toLowerCase(Locale.getDefault());
                if (charText.trim().length() > 0) {
                    arraylist.clear();
                    for (GroupModel wp : arraylistAdapter) {
                        if (wp.getGroupName().toLowerCase(Locale.getDefault()).contains(charText)) {
                            arraylist.add(wp);
                        }
                    }
                } else {
                    arraylist.clear();
                    arraylist.addAll(arraylistAdapter);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }

        /**
         * Caches one row's child views so getView avoids repeated findViewById calls.
         */
        private class ViewHolder {
            ImageView icon;
            TextView name;
            TextView cashewnutID;
            TextView memberStatus;
            TextView memberStatusColor;
        }
    }
}
