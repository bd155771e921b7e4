/*
 * Keeps a list of conversations, one row per thread, in step with the local message database and
 * with app-wide notifications. On creation a background task reads the latest header of each
 * thread and passes it to addMessageToAdapter, which either refreshes the thread's existing
 * ConversationPrimer or creates a new one. conversationList and the threadIds map are shared state
 * that the add, update and delete paths read and change together. NotificationCenter events go
 * through processMessage on the UI thread, and sortList then reorders rows with whichever
 * comparator the options menu selected. Context-menu actions open profiles, delete threads locally
 * and on the server, or leave groups, while a worker thread fetches missing contact and group
 * details.
 */
package com.torrevex.cashewnut.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.TipsActivity;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.activities.list.ConversationPrimer;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.GroupProfileActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.activities.list.ProfileActivity;
import com.torrevex.cashewnut.adapter.ConversationListAdapter;
import com.torrevex.cashewnut.connection.ReceipientConnection;
import com.torrevex.cashewnut.connection.amqp.RPCClientReceiver;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.BodyStore;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.receiver.ReceiverHandler;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for list rows, for the tips views and for the floating button. It
 * is also a NotificationCenter delegate: it is registered for eleven event ids in onCreateView and
 * removed for the same eleven in onDestroy.
 */
public class ChatsFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        NotificationCenter.NotificationCenterDelegate {

    private static String TAG = "ChatsFragment";
    protected Integer PRESENT_SIZE = 0;
    protected static final Integer OFFSET = 0;
    protected static final int LIMIT = 40;
    protected static final int MIN_LIMIT = 40;
    private ListView listView = null;
    private View rootView = null;
    private static final int REQUEST_PICK_CONTACT = 12;
    private SearchView sv = null;
    private Context context = null;
    /**
     * Backing list handed to the adapter in onCreateView. It is cleared, refilled, removed from
     * and sorted in place and never reassigned, so the adapter keeps seeing the same instance.
     * Structural changes are followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<ConversationPrimer> conversationList = new ArrayList<ConversationPrimer>();
    /**
     * Snapshot of conversationList, taken the first time the search text becomes non-empty. Later
     * keystrokes filter from this snapshot. When the text is cleared, the snapshot is copied back
     * into conversationList and then emptied.
     */
    private ArrayList<ConversationPrimer> arraylist = new ArrayList<ConversationPrimer>();
    private ConversationListAdapter adapter = null;
    private String cashewnutId = "";
    private boolean isLoading = false;
    /**
     * Maps a thread id to the creation time of the message its row currently shows. A key here
     * means the thread is treated as listed. processMessage compares the stored time with incoming
     * updates and drops any that are older than the message already shown.
     */
    private HashMap<String, Long> threadIds = new HashMap<String, Long>();
    private boolean titleProgressIsVisable = false;
    private FloatingActionButton fab = null;
    /**
     * Recorded when the search text becomes empty while no snapshot is held. It is passed to
     * loadLatestMessageHeadersByThreadId when a search is cleared.
     */
    private Long currentTime;
    /**
     * Values for selectedSortOption, which sortList and onPrepareOptionsMenu switch on. Any value
     * other than time, name or favorite falls into the unread branch of sortList.
     */
    private static final int SORT_BY_TIME = 15;
    private static final int SORT_BY_NAME = 16;
    private static final int SORT_BY_UNREAD = 17;
    private static final int SORT_BY_FAVORITE = 18;
    /**
     * Request code used when opening a conversation. onActivityResult compares the returned result
     * code against this same value.
     */
    private static final int VIEW_ID = 100;
    /**
     * Group id of the row opened last, taken from its latest message. It is null or empty for a
     * one-to-one thread, and checkAndUpdateGroupName acts only when it is non-null.
     */
    private String mGroupId = null;
    /**
     * Static queue of headers waiting for a contact and group details lookup, so all instances of
     * this fragment share it. ReceipientDetails appends to it and drains it from the head.
     * Vector's methods are synchronized, so single calls are atomic.
     */
    protected static Vector<HeaderModel> vector = new Vector();
    /**
     * Created the first time getDetails is called and reused afterwards, so only one lookup worker
     * object exists per fragment.
     */
    ReceipientDetails clientReader = null;
    private int selectedSortOption = SORT_BY_TIME;
    private SwipeRefreshLayout swipeRefreshLayout;
    boolean actionSwitch = false;
    private RelativeLayout tipsLayout;
    private TextView unread;
    private TextView tipsMenu;
    /**
     * Row opened last through onItemClick. onActivityResult and checkAndUpdateGroupName look it up
     * by reference in conversationList.
     */
    private ConversationPrimer primer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With the EXIT extra set to true the host activity is asked to finish. Setup below still
        // runs, because nothing returns early here.
        Boolean exit = getActivity().getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            getActivity().finish();
        }
        rootView = inflater.inflate(R.layout.chats_listview, container, false);
        // Required so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        context = getActivity();

        tipsLayout = (RelativeLayout) rootView.findViewById(R.id.tips_layout);
        tipsMenu = (TextView) rootView.findViewById(R.id.tips_menu);
        unread = (TextView) rootView.findViewById(R.id.unreadmsg);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        fab.setOnClickListener(this);
        tipsLayout.setOnClickListener(this);
        tipsMenu.setOnClickListener(this);

        // Banner visibility comes from the saved tips preference. The tips menu's Disable item
        // sets that preference to false.
        if (CashewnutActivity.getTipsStatusPreferences()) {
            tipsLayout.setVisibility(View.VISIBLE);
        } else {
            tipsLayout.setVisibility(View.GONE);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        listView = (ListView) rootView.findViewById(R.id.chat_list_view);

        try {

            // The adapter is given conversationList itself, so every later change to the list is
            // what the adapter renders after a notify.
            adapter = new ConversationListAdapter(getActivity(), conversationList);
            listView.setAdapter(adapter);
            listView.getDrawingCache(false);
            // Turns off the list's scrolling cache and uses a fully transparent cache colour hint.
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0x00000000);
            listView.setOnItemClickListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            // Pull to refresh clears the rows and the thread map first, so the reload rebuilds
            // every row through the new-thread path. It also resets the RPC receiver's message
            // queues before starting a fresh database load.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    conversationList.clear();
                    threadIds.clear();
                    adapter.notifyDataSetChanged();

                    RPCClientReceiver.getInstance().reSetMessageQueuse();

                    try{

                        // From Honeycomb onward, plain AsyncTask.execute runs tasks one at a time
                        // on a single background thread. executeOnExecutor with
                        // THREAD_POOL_EXECUTOR lets this load run alongside other tasks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new GetMessagesFromDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                        } else {
                            new GetMessagesFromDBTask().execute("-1", true);
                        }

                    }catch (Exception e){TorrevexLog.i(TAG+e.getMessage());}
                }
            });
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }

        try {
            // This account's id. Sender comparisons throughout the class use it to tell own
            // messages from others. It stays "" if the account lookup throws.
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            if (cashewnutId != null) {
                CashewnutApplication.setBadgeCount(cashewnutId);
            }
        } catch(Exception e){TorrevexLog.i(TAG+e.getMessage());}


        // Long-pressing a row now builds the menu in onCreateContextMenu and dispatches to
        // onContextItemSelected.
        registerForContextMenu(listView);

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // First load of conversation rows. The rows appear as doInBackground adds them,
                // and onPostExecute sorts them and stops the refresh spinner.
                new GetMessagesFromDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
            } else {
                new GetMessagesFromDBTask().execute("-1", true);
            }
        } catch (Exception e){TorrevexLog.i(TAG+e.getMessage());}

        // Notification observers
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.addMessage);
        // Each id registered here has a matching removeObserver in onDestroy. An id added to one
        // list must be added to the other.
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateMessage);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.deleteMessage);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroupMessage);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.addGroupMessage);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.missedCalls);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.callDuration);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroupImage);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.resetAllData);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateGroup);
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.showTutorial);

        return rootView;
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {

        // Reset clears the rows through listView.post, so the clear runs on the UI thread. It then
        // starts a full initial sync on a new thread, off the thread that delivered the
        // notification, and shows a toast.
        if (id == NotificationCenter.resetAllData) {
            try{

                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        conversationList.clear();
                        threadIds.clear();
                        adapter.notifyDataSetChanged();
                    }
                });

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ReceiverHandler.getInstance().requestInitialSync(true);
                    }
                });
                thread.start();

                CashewnutApplication.showShortToast(getActivity(), getString(R.string.started_initial_sync));

            }catch (Exception e){TorrevexLog.i(TAG+e.getMessage());}
        }else if(args[0] instanceof String) {
            String mGroupId = (String) args[0];
            GroupModel mModel = DBGroupsMapper.getInstance().getGroup(mGroupId,true);
            mModel.setGroupPicture(new ContactPhotoHandler().
                    getGroupProfilePicture(context,mModel.getServerGroupId(),mModel.getGroupName()));
            processMessage(mModel, MessageModel.ACTION_UPDATE);
        } else if (id == NotificationCenter.updateGroup) {
            // updateGroup carries a ready GroupModel. Only its picture is refreshed before it goes
            // to the row update.
            GroupModel mGroupModel = (GroupModel) args[0];
            mGroupModel.setGroupPicture(new ContactPhotoHandler().
                    getGroupProfilePicture(context,mGroupModel.getServerGroupId(),mGroupModel.getGroupName()));
            processMessage(mGroupModel, MessageModel.ACTION_UPDATE);
        } else if (id == NotificationCenter.showTutorial) {
            // The banner is shown only when the first argument is a Boolean true. Any other value,
            // including a non-Boolean, hides it.
            if ((args[0] instanceof Boolean) && ((Boolean) args[0])) {
                tipsLayout.setVisibility(View.VISIBLE);
            } else {
                tipsLayout.setVisibility(View.GONE);
            }
        } else {
            // add new message
            HeaderModel selectedHeaderModel = (HeaderModel) args[0];
            // Missed calls and call durations are handled as new messages, like added messages and
            // group messages. An id matching none of these branches changes no row, but the badge
            // below is still recalculated.
            if (id == NotificationCenter.addGroupMessage || id == NotificationCenter.addMessage ||
                    id == NotificationCenter.missedCalls || id == NotificationCenter.callDuration) {
                processMessage(selectedHeaderModel, MessageModel.ACTION_ADDED);
            } else if (id == NotificationCenter.updateMessage || id == NotificationCenter.updateGroupMessage) {
                // Update message
                processMessage(selectedHeaderModel, MessageModel.ACTION_UPDATE);
            } else if (id == NotificationCenter.deleteMessage) {
                // delete message
                processMessage(selectedHeaderModel, MessageModel.ACTION_DELETED);
            }
        }
        // Setting unread count on icon badge
        CashewnutApplication.setBadgeCount(cashewnutId);
    }

    /**
     * Chats list item will be updated on UI thread based on action type(ACTION_ADD,UPDATE,DELETE)
     *
     * @param premier-  Represents list item model
     * @param index-    Represents particular index to update list item
     * @param action    - Represents action type
     */
    public synchronized void addToUIThread(final ConversationPrimer premier,
                                           final int index, final int action) {
        // The list is changed on the UI thread because the adapter reads it there. ACTION_DELETED
        // removes by position, so the index must match the current list. A stale index throws and
        // is only logged. Any action other than add or delete just refreshes the adapter.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (action == MessageModel.ACTION_ADDED) {
                        conversationList.add(premier);
                    } else if (action == MessageModel.ACTION_DELETED) {
                        conversationList.remove(index);
                    }
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
            }
        });
    }

    /**
     * Adds the message to its existing conversation thread,
     * or as a new conversation thread if its thread is not listed yet.
     */
    public void addMessageToAdapter(HeaderModel model, String localGroupId, boolean notifyUi) {
        // The unread count for the thread is read from the database before anything else, so both
        // the refresh path and the new-row path show the stored count rather than one computed
        // here.
        try {

            String threadId = model.getThreadId();
            long date = model.getCreationTime();
            int unreadCount = DBHeaderMapper.getInstance()
                    .getUnreadCountByGroupId(cashewnutId, model.getThreadId());

            //checking for schedule timing.
            if (model.getScheduleTime() >= System.currentTimeMillis() && !model.getMessageFrom().equals(cashewnutId)) {
                // Drops a message from another sender whose schedule time has not yet passed
                // (schedule time >= now). The thread keeps whatever row it already had. Messages
                // sent from this account pass even while scheduled. For example, a message from
                // someone else scheduled 5 s ahead returns here without touching the list.
                return;
            }
            if (threadIds.containsKey(threadId)) {
                // Current thread contans messages already
                int index = getMessageIndexByThreadId(threadId);
                if (index > -1) {
                    try {
                        ConversationPrimer primer = conversationList.get(index);
                        // The body is decrypted before the row takes the model, so the row shows
                        // plain text or the fallback string from decryptBody.
                        model.setBody(decryptBody(model));
                        // An attachment is recomputed only when the header has more than two body
                        // parts. Otherwise the row keeps its earlier attachment value.
                        if (model.getNumberOfBodyparts() > 2) {
                            primer.setAttachment(primer.fetchAttachment(model));
                        }
                        primer.setLatestMessage(model);
                        primer.setRecipientsList(primer.fetchReceipents(model));
                        primer.setStartDate(model.getCreationTime());
                        primer.setUnReadCount(unreadCount);
                        // Put or replace
                        threadIds.remove(threadId);
                        // The stored time becomes this message's creation time. Later updates for
                        // the thread are compared against it in processMessage.
                        threadIds.put(threadId, model.getCreationTime());
                        // The row's fields may have been changed on a background thread, such as
                        // the load task, so only the refresh is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        TorrevexLog.i(TAG+e.getMessage());
                    }
                    // Refreshed rows return here, so the server details lookup below runs only for
                    // rows that were added.
                    return;
                } else {
                    // The map lists the thread, but no row in the list matches it. The stale key
                    // is dropped and the method runs again, which then takes the new-thread branch
                    // and builds a row.
                    threadIds.remove(threadId);
                    addMessageToAdapter(model, "-1", true);
                }
            } else {
                // New message to adapter
                threadIds.put(threadId, model.getCreationTime());
                model.setBody(decryptBody(model));
                ConversationPrimer premier = new ConversationPrimer(model, cashewnutId, CashewnutApplication.context);
                premier.setStartDate(date);
                premier.setUnReadCount(unreadCount);
                // An index of -1 is ignored for an add. The new row is appended at the end of the
                // list and placed properly by the next sortList.
                addToUIThread(premier, -1, MessageModel.ACTION_ADDED);
            }
            // Get recipient and group details from server
            if (CashewnutApplication.isNetworkConnected()) {
                getDetails(model);
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    public void getDetails(HeaderModel model) {
        if (clientReader == null) {
            // The worker thread is named from this string.
            clientReader = new ReceipientDetails("contact");
        }
        // Queues the header unless an equal one is already waiting, and starts the worker when no
        // worker thread is alive.
        clientReader.sendData(model);
    }

    /**
     * Checks whether the given id belongs to a listed conversation thread.
     */
    private boolean updateMessageGroupNameToAdapter(String threadId) {
        // processMessage calls this with a group's server id, so a group row is found only when
        // its thread id equals that server id.
        if (threadIds.containsKey(threadId)) {
            return true;
        }
        return false;
    }

    /**
     * Chats list have grand total unread messages.
     * Grand total will be calculated based on following function.
     *
     * @return- Returns the grand total unread messages
     */
    public int getTotalUnreadMessages() {
        // Only positive counts are added. For example, rows with 2, 0 and 5 unread give 7.
        // sortList uses a total of zero or less to show the no-unread message.
        int total = 0;
        for (ConversationPrimer conversationPrimer : conversationList) {
            if (conversationPrimer.getUnReadCount() > 0) {
                total = total + conversationPrimer.getUnReadCount();
            }
        }
        return total;
    }

    /**
     * Returns -1 before the adapter exists. Otherwise it scans positions up to adapter.getCount(),
     * reading each row from conversationList, and returns the first row whose latest message has
     * this thread id. A null threadId throws, and the callers' catch blocks log it.
     */
    private int getMessageIndexByThreadId(String threadId) {
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (threadId.equals(conversationList.get(i).getLatestMessage()
                    .getThreadId())) {
                return i;
            }
        }
        return -1;
    }

    public void processMessage(final Object object, final int action) {
        // Everything below runs on the UI thread, including the database reads in the delete path,
        // so it can safely touch the list and views. When called from the UI thread, runOnUiThread
        // runs the block immediately.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Non progress messages only accepted here
                if (progressList(action)) {
                    return;
                }
                try {

                    // Delete path. For a listed thread, the database is asked for the thread's
                    // newest remaining message. If none is left, the row is removed; otherwise the
                    // row switches to that message. Deletes for unlisted threads are ignored. The
                    // return skips the re-sort.
                    if (action == MessageModel.ACTION_DELETED) {
                        if (action == MessageModel.ACTION_DELETED &&
                                object instanceof HeaderModel) {
                            HeaderModel selectedModel = (HeaderModel) object;
                            // Locally exist check for thread id
                            if (threadIds.containsKey(selectedModel.getThreadId())) {
                                // Checking new message is exist in remaining threads
                                HeaderModel latestMsgModel = DBHeaderMapper.getInstance()
                                        .getConversationLatestMessage(selectedModel.getThreadId());
                                // If new message null, remove item from list
                                if (latestMsgModel == null) {
                                    int index = getMessageIndexByThreadId(selectedModel
                                            .getThreadId());
                                    if (index > -1) {
                                        threadIds.remove(selectedModel.getThreadId());
                                        addToUIThread(null, index, MessageModel.ACTION_DELETED);
                                    }
                                } else {
                                    // Show the remaining latest message of the thread
                                    addMessageToAdapter(latestMsgModel, "-1", false);
                                }
                            }
                        }
                        return;
                    }

                    if (object instanceof HeaderModel) {
                        HeaderModel selectedModel = (HeaderModel) object;
                        // Ignores updates older than the message the row shows. For example, a row
                        // holding time 1000 drops an update created at 900. An update created at
                        // exactly 1000, such as a status change to the shown message, still
                        // refreshes the row.
                        if (threadIds.containsKey(selectedModel.getThreadId())) {
                            long lastDateTime = threadIds.get(selectedModel.getThreadId());
                            if (lastDateTime > selectedModel.getCreationTime()) {
                                return;
                            }
                        }
                        addMessageToAdapter(selectedModel, "-1", true);
                    } else if (object instanceof GroupModel) {
                        GroupModel groupModel = (GroupModel) object;
                        if (updateMessageGroupNameToAdapter(groupModel.getServerGroupId())) {
                            // Group related messages
                            int index = getMessageIndexByThreadId(groupModel.getServerGroupId());
                            if (index > -1) {
                                ConversationPrimer primer = conversationList.get(index);
                                primer.setGroup(groupModel);
                                primer.setTitleName(groupModel.getGroupName());
                            }
                        }
                    }
                    // Need to sort arraylist based on new entry
                    sortList();
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
            }
        });
    }

    /**
     * @param action- Checking progress messages.
     * @return- Returns action based on progress or non-progress.
     */
    public boolean progressList(int action) {
        // Returns true only for ACTION_INPROGRESS, which also clears the flag. Any other action
        // sets the flag and returns false, so processMessage goes on.
        if (action == MessageModel.ACTION_INPROGRESS) {
            titleProgressIsVisable = false;
            return true;
        }
        if (titleProgressIsVisable == false) {
            titleProgressIsVisable = true;
        }
        return false;
    }

    private void setName(HeaderModel selectedHeaderModel) {

        // The sender's details are checked first. Then each recipient of the header is checked,
        // taking the recipient id from cursor column 2.
        getUserDetailsFromSthithi(selectedHeaderModel.getMessageFrom());

        Cursor cursor = DBRecipientMapper.getInstance().getReceipientsCursorByHeaderId(selectedHeaderModel.getLocalHeaderId());

        // A null cursor makes moveToFirst throw, which is logged. The finally block closes the
        // cursor only when one was returned.
        try {
            if (cursor.moveToFirst()) {
                do {
                    getUserDetailsFromSthithi(cursor.getString(2));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
        }
    }

    private void getGroupDetailsFromServer(HeaderModel selectedHeaderModel) {

        String localGroupId = selectedHeaderModel.getGroupId();
        // Headers with no group id, or only whitespace, need no group lookup.
        if (localGroupId == null
                || localGroupId.trim().equalsIgnoreCase("")) {
            return;
        }
        GroupModel model = DBGroupsMapper.getInstance().getGroup(
                localGroupId,true);
        // A request is sent only when the stored group has an empty name, a null member array or
        // no members. Groups already filled in need no request.
        if(model.getGroupName().equals("")
                || model.getMembers() == null
                || model.getMembers().length() == 0
                ) {
            if (CashewnutApplication.isNetworkConnected() == false) {
                return;
            }
            // A negative local id means there is no stored row yet. The group is inserted with the
            // header's group id as its server id, and the id returned by the insert is kept before
            // sending.
            if(model.getGroupId() < 0) {
                model.setServerGroupId(localGroupId);
                model.setGroupId((int) DBGroupsMapper.getInstance().insert(model));
            }
            // The group is sent with operation code 1, the value used here when asking for missing
            // group details.
            model.setOperation(1);
            SenderHandler.getInstance().sendGroup(model);
        }
    }

    /**
     * Requests the user details from the server when the stored
     * contact has no name or no phone number.
     *
     * @param cashewnutId- Represents user details
     */
    private void getUserDetailsFromSthithi(String cashewnutId) {
        try {
            // This parameter shadows the field of the same name, so the id checked here is the one
            // passed in, not this account's id.
            if (cashewnutId == null || cashewnutId.trim().equals("")) {
                return;
            }
            ContactsModel item = DBContactsMapper.getInstance().
                    getContact(cashewnutId);

            String name = item.getFirstName();
            String phone = item.getPhone();

            // A server request is made when the stored first name is missing or blank, or when the
            // name exists but the phone is blank. For example, name "A" with phone "" requests
            // details, while a stored name and phone request nothing.
            if (name!=null && name.trim().length() >= 1) {
                if (phone == null || phone.trim().equals("")) {
                    try {
                        ReceipientConnection.getInstance().get(cashewnutId.trim());
                    } catch (Exception e) {
                        TorrevexLog.i(TAG+e.getMessage());
                    }
                }
            } else {
                try {
                    ReceipientConnection.getInstance().get(cashewnutId.trim());
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    /**
     * Unread sort. Rows with more unread messages go first; rows with the same unread count are
     * ordered newest first by start date. Example: unread 3 against unread 1 gives -1, so the row
     * with 3 comes first.
     */
    public class MessageCountComparator implements Comparator<ConversationPrimer> {
        @SuppressLint("NewApi")
        @Override
        public int compare(ConversationPrimer desc, ConversationPrimer asc) {
            int byUnread = Integer.compare(asc.getUnReadCount(), desc.getUnReadCount());
            if (byUnread != 0) {
                return byUnread;
            }
            return Long.compare(asc.getStartDate(), desc.getStartDate());
        }
    }

    /**
     * Newest first: returns 1, placing the first row after the second, whenever the second row's
     * start date is later, and 0 when both start dates are the same.
     */
    public class MessageTimeComparator implements Comparator<ConversationPrimer> {
        @SuppressLint("UseValueOf")
        @Override
        public int compare(ConversationPrimer desc, ConversationPrimer asc) {
            return Long.compare(asc.getStartDate(), desc.getStartDate());
        }
    }

    /**
     * Titles are compared ignoring case first. Titles equal in that order are split by
     * case-sensitive compareTo, so "ABC" sorts before "abc" because upper-case letters have lower
     * character codes. A null title throws.
     */
    public class MessageNameComparator implements Comparator<ConversationPrimer> {
        @SuppressLint("UseValueOf")
        @Override
        public int compare(ConversationPrimer desc, ConversationPrimer asc) {
            String list1 = desc.getTitleName();
            String list2 = asc.getTitleName();
            int comres = String.CASE_INSENSITIVE_ORDER.compare(list1, list2);
            if (comres == 0) {
                comres = list1.compareTo(list2);
            }
            return comres;
        }
    }


    /**
     * Favorites come first: a favorite first argument against a non-favorite second gives
     * Boolean.compare(false, true) = -1. Collections.sort is stable, so rows within each group
     * keep their previous order.
     */
    public class FavoriteComparator implements Comparator<ConversationPrimer> {
        @SuppressLint("NewApi")
        @Override
        public int compare(ConversationPrimer desc, ConversationPrimer asc) {
            return Boolean.compare(asc.isFavorite(), desc.isFavorite());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long rowId) {

        // The clicked row is kept so that onActivityResult can refresh its group name and favorite
        // star afterwards.
        primer = conversationList.get(position);
        // The latest message stands for the whole thread: it is passed to the conversation screen
        // and supplies the group id.
        HeaderModel selectedHeaderModel = primer.getLatestMessage();
        mGroupId = selectedHeaderModel.getGroupId();
        Intent conversationViewIntent = new Intent(getActivity(), ConversationViewActivity.class);
        conversationViewIntent.putExtra("SELECTED_MESSAGE", selectedHeaderModel);
        // A row with more than one contact opens as a multiple-recipient conversation and passes
        // every participant's id. A single-contact row passes its latest message's own type.
        if (primer.getContactsList().size() > 1) {
            conversationViewIntent.putExtra("type",MessageModel.LOCAL_MESSAGE_MULTIPLE_RECIPIENTS);
            ArrayList<String> recipents = new ArrayList<String>();
            for (int i = 0; primer.getContactsList().size() > i; i++) {
                recipents.add(((ContactsModel) primer.getContactsList().get(i)).getCashewnutId());
            }
            conversationViewIntent.putExtra("participants", recipents);
        } else {
            conversationViewIntent.putExtra("type", selectedHeaderModel.getMessageType());
        }
        // The result comes back to onActivityResult, which refreshes unread state, the group name
        // and the favorite star.
        startActivityForResult(conversationViewIntent, VIEW_ID);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try{
            // The menu is inflated through the activity's inflater. The SearchView is built from
            // MainTabsActivity's themed action-bar context, so with a different host activity the
            // cast throws and the search is never wired.
            getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);
            MenuItem item = menu.findItem(R.id.action_search);
            sv = new SearchView(((MainTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItemCompat.setActionView(item, sv);
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting a query only logs an analytics event. Returning false leaves the
                    // SearchView's own handling in place.
                    System.out.println("search query submit");
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "Search_conversation_id");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Search in Conversation Chat");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                    CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    try{
                        // The snapshot is taken only while it is empty, so each keystroke filters
                        // from the full list rather than from a list that is already filtered.
                        if (newText.length() > 0) {
                            if (arraylist.size() == 0) {
                                arraylist.addAll(conversationList);
                            }
                            adapter.filter(arraylist, newText);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Clearing the text restores the snapshot and empties it. Headers are
                            // then reloaded using currentTime, and each one goes through the same
                            // own/scheduled/other rules as GetMessagesFromDBTask before the list
                            // is re-sorted.
                            if (arraylist.size() > 0) {
                                conversationList.clear();
                                conversationList.addAll(arraylist);
                                adapter.notifyDataSetChanged();
                                arraylist.clear();
                                try {
                                    List<HeaderModel> items = DBHeaderMapper.getInstance().loadLatestMessageHeadersByThreadId(currentTime);
                                    if (items != null && items.size() > 0) {
                                        for (int i = 0; items.size() > i; i++) {
                                            HeaderModel latestMsgModel = items.get(i);
                                            if (cashewnutId.
                                                    equals(latestMsgModel.getMessageFrom())) {
                                                //insert statement directly
                                                addMessageToAdapter(latestMsgModel, "", true);
                                            } else {
                                                //Here checking for schedule timing is over or not?
                                                if (latestMsgModel.getScheduleTime() > System.currentTimeMillis()) {
                                                    HeaderModel modelHeader = DBHeaderMapper.getInstance()
                                                            .getLatestMessage(latestMsgModel.getThreadId(), cashewnutId);
                                                    if (modelHeader != null) {
                                                        addMessageToAdapter(modelHeader, "", true);
                                                    }
                                                } else {
                                                    // Messages from others
                                                    addMessageToAdapter(latestMsgModel, "", true);
                                                }
                                            }
                                        }
                                        //sort conversation list
                                        sortList();
                                    }
                                } catch (Exception e) {
                                    TorrevexLog.i(TAG+e.getMessage());
                                }
                            }else{
                                // Clearing with no snapshot held only records the time, which the
                                // next restore passes to the header query.
                                currentTime = System.currentTimeMillis();
                            }
                        }
                    }catch (Exception e) {TorrevexLog.i(TAG+e.getMessage());}
                    return false;
                }
            });
        } catch (Exception e) {TorrevexLog.i(TAG+e.getMessage());}
    }

    // Menu option to sort unread, date, alphabet, favorite. Default by Date
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each sort item stores its option and re-sorts at once. The result of the superclass call
        // is returned for every item, including these.
        if (item.getItemId() == R.id.action_sortby_unread) {
            selectedSortOption = SORT_BY_UNREAD;
            sortList();
        } else if (item.getItemId() == R.id.action_sortby_date) {
            selectedSortOption = SORT_BY_TIME;
            sortList();
        } else if (item.getItemId() == R.id.action_sortby_alphabet) {
            selectedSortOption = SORT_BY_NAME;
            sortList();
        } else if (item.getItemId() == R.id.action_sortby_favorite) {
            selectedSortOption = SORT_BY_FAVORITE;
            sortList();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts conversationList in place with the selected comparator and sets the list, refresh
     * layout and empty-message views. It touches views, so it must run on the UI thread.
     * invalidateOptionsMenu leads to onPrepareOptionsMenu being called again.
     */
    private void sortList() {
        // The empty message is hidden first, so it shows only when the favorite or unread branch
        // puts it back.
        unread.setVisibility(View.GONE);
        if (selectedSortOption == SORT_BY_TIME) {
            Collections.sort(conversationList, new MessageTimeComparator());
            listView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        } else if (selectedSortOption == SORT_BY_NAME) {
            Collections.sort(conversationList, new MessageNameComparator());
            listView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        } else if (selectedSortOption == SORT_BY_FAVORITE) {

            Collections.sort(conversationList, new FavoriteComparator());

            // With no favorites, the empty message replaces the list even though the sort ran.
            if (getFavCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                displayEmptyMessage(getString(R.string.no_favorite));
            }

        } else {
            // Unread sort shows the list first, then swaps it for the empty message when the total
            // unread count is zero or less.
            Collections.sort(conversationList, new MessageCountComparator());
            listView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);

            if (getTotalUnreadMessages() <= 0) {
                displayEmptyMessage(getString(R.string.unread_message));
            }
        }
        adapter.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    // Display empty view when no favorite or unread conversations are found
    private void displayEmptyMessage(String message) {
        listView.setVisibility(View.GONE);
        unread.setVisibility(View.VISIBLE);
        unread.setText(message);
        swipeRefreshLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Each of the four branches makes all four sort items visible. An option value outside
        // these four leaves the items as inflated.
        if (selectedSortOption == SORT_BY_UNREAD) {
            menu.findItem(R.id.action_sortby_alphabet).setVisible(true);
            menu.findItem(R.id.action_sortby_date).setVisible(true);
            menu.findItem(R.id.action_sortby_unread).setVisible(true);
            menu.findItem(R.id.action_sortby_favorite).setVisible(true);
        } else if (selectedSortOption == SORT_BY_TIME) {
            menu.findItem(R.id.action_sortby_alphabet).setVisible(true);
            menu.findItem(R.id.action_sortby_date).setVisible(true);
            menu.findItem(R.id.action_sortby_unread).setVisible(true);
            menu.findItem(R.id.action_sortby_favorite).setVisible(true);
        } else if (selectedSortOption == SORT_BY_NAME) {
            menu.findItem(R.id.action_sortby_alphabet).setVisible(true);
            menu.findItem(R.id.action_sortby_date).setVisible(true);
            menu.findItem(R.id.action_sortby_unread).setVisible(true);
            menu.findItem(R.id.action_sortby_favorite).setVisible(true);
        } else if (selectedSortOption == SORT_BY_FAVORITE) {
            menu.findItem(R.id.action_sortby_alphabet).setVisible(true);
            menu.findItem(R.id.action_sortby_date).setVisible(true);
            menu.findItem(R.id.action_sortby_unread).setVisible(true);
            menu.findItem(R.id.action_sortby_favorite).setVisible(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tips_layout:
                try {
                    Intent tutorialIntent = new Intent(getActivity(), TipsActivity.class);
                    // The tips screen and the new-message screen both use request code 101.
                    startActivityForResult(tutorialIntent, 101);
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
                break;
            case R.id.tips_menu:
                try {
                    final CharSequence[] items = new CharSequence[1];
                    items[0] = getString(R.string.disable);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The dialog's only item is compared by text with the Disable string.
                            // On a match the banner is hidden and the preference read in
                            // onCreateView is saved as false.
                            if (items[item].equals(getString(R.string.disable))) {
                                try {
                                    tipsLayout.setVisibility(View.GONE);
                                    // saving value in preference
                                    CashewnutActivity.saveTipsStatusPreferences(false);
                                } catch (Exception e) {
                                    TorrevexLog.i(TAG+e.getMessage());
                                }
                            }
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
                break;
            case R.id.fab:
                try {
                    Intent newMessageIntent = new Intent(getActivity(), NewMessageActivity.class);
                    // Opens the new-message screen with the fabVisibity extra set to false.
                    newMessageIntent.putExtra("fabVisibity",false);
                    startActivityForResult(newMessageIntent, 101);
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
                break;
            default:
                break;
        }
    }



    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Any returning screen can put a threadId extra. For a listed thread, the row is refreshed
        // from the database's latest message and the list is re-sorted. The group-name check runs
        // whenever the extra is present, even if the id is blank.
        if (data != null && data.hasExtra("threadId")) {
            String threadId = data.getExtras().getString("threadId");
            if (threadId != null && threadId.trim().length() > 0) {
                if (threadIds.containsKey(threadId)) {

                    HeaderModel latestMsgModel = DBHeaderMapper.getInstance().
                            getLatestMessage(threadId, cashewnutId);
                    if (latestMsgModel != null) {
                        addMessageToAdapter(latestMsgModel, "-1", false);
                        sortList();
                    }
                }
            }
            checkAndUpdateGroupName();
        }

        // This branch keys on the result code, not the request code, and runs only when the
        // returning screen's result equals VIEW_ID.
        if (resCode == VIEW_ID) {
            if (getTotalUnreadMessages() == 0) {
                // Clearing notifications when no unread messages remain
                CashewnutApplication.clearNotofication();
            }
            if (cashewnutId != null) {
                // Setting unread count on icon badge
                CashewnutApplication.setBadgeCount(cashewnutId);
            }

            checkAndUpdateGroupName();

            //for enable or disable the star symbol, we need eligibility check here
            if (primer != null && !primer.isGroupMessage(mGroupId)) {
                if (primer.getContactsList() != null && primer.getContactsList().size() > 0) {
                    ContactsModel contactsModel = (ContactsModel) primer.getContactsList().get(0);
                    if (DBContactsMapper.getInstance().getFavoriteStatus(contactsModel.getCashewnutId())
                            .equalsIgnoreCase("YES")) {
                        primer.setFavorite(true);
                    } else {
                        primer.setFavorite(false);
                    }
                    adapter.notifyDataSetChanged(); //need to update UI
                }
            }
        }
    }

    /**
     * Renames the row clicked last, at its current position, from the stored group details. Does
     * nothing unless that row belonged to a group and is still listed.
     */
    private void checkAndUpdateGroupName() {
        //Here we need to update group name if user change in group profile
        if (mGroupId != null) {
            GroupModel mModel = Helper.getGroupDetails(mGroupId);
            // The row is found by reference, so a row that was removed or replaced since it was
            // clicked gives -1 and is not renamed.
            int index = conversationList.indexOf(primer);
            if (mModel != null && index > -1) {
                conversationList.get(index).setTitleName(mModel.getGroupName());
                adapter.notifyChanges(mModel, index);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private String getThreadIdFromSelectedList(int selectedItem) {
        // An invalid position is logged and gives "", so the caller still goes on with an empty
        // thread id.
        String threadId = "";
        try {
            threadId = conversationList.get(selectedItem).getLatestMessage().getThreadId();
        }catch(Exception e){
            TorrevexLog.i(TAG+e.getMessage());
        }
        return threadId;
    }

    public String getBoxType(HeaderModel hModel){
        String boxType = MessageModel.MESSAGE_FOLDER_TYPE_INBOX;
        // Messages sent from this account belong to the sent box, and all others to the inbox.
        if (!cashewnutId.equals(hModel.getMessageFrom())) {
            boxType = MessageModel.MESSAGE_FOLDER_TYPE_INBOX;
        } else {
            boxType = MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX;
        }
        return boxType;
    }

    /**
     * A non-empty groupId also deletes the local group after the thread's messages are handed to
     * handleDeleteSelectedList. The delete-messages action passes "" to keep the group.
     */
    private void confirmDelete(final int position, final String groupId) {
        AlertDialog dialog;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ConversationFragment_confirm_message_delete);
        builder.setCancelable(true);
        builder.setMessage(R.string.ConversationFragment_are_you_sure_you_want_to_permanently_delete_this_message);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "delete_conversation_id");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Delete in COnversation Chat");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "contextMenu");
                        CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                        handleDeleteSelectedList(position);
                        if (groupId != null && !groupId.trim().equals("")) {
                            DBGroupsMapper.getInstance().deleteGroup(groupId);
                        }
                    }
                });

        builder.setNegativeButton(R.string.no, null);
        dialog = builder.create();
        dialog.show();
    }

    private void handleDeleteSelectedList(final int position) {
        try {
            // The thread id is read before the row is removed, because the position no longer
            // refers to this thread afterwards.
            final String threadId = getThreadIdFromSelectedList(position);
            // The row and its map key are removed on the UI thread. The database and server work
            // runs on a separate thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conversationList.remove(position);
                    if (threadIds.containsKey(threadId)) {
                        threadIds.remove(threadId);
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            // Messages with a server id below 1 are deleted locally only. The rest get a delete
            // status by box, are saved, and are collected into one server request. For example,
            // server id 0 is deleted locally, while server id 42 from someone else is marked
            // RECIPIENT_DELETED_STATUS and sent as an inbox deletion.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    List<HeaderModel> items = DBHeaderMapper.getInstance().getConversationViewHeaders(threadId);
                    String boxType = "";
                    HashMap<Integer, String> msgIds = new HashMap<Integer, String>();
                    for (int index = 0; index < items.size(); index++) {
                        HeaderModel model = items.get(index);
                        boxType = getBoxType(model);
                        if (model.getServerMessageId() < 1) {
                            ControlMessageOptions.deleteMessageLocal(model);
                        } else {
                            if (boxType.equals(MessageModel.MESSAGE_FOLDER_TYPE_INBOX)) {
                                model.setDeleteStatus(
                                        MessageModel.RECIPIENT_DELETED_STATUS);
                            } else {
                                model.setDeleteStatus(
                                        MessageModel.SENT_DELETED_STATUS);
                            }
                            new HeaderStore().updateHeaderById(model, model.getLocalHeaderId());
                            msgIds.put(model.getServerMessageId(), boxType);
                        }
                    }
                    // The server call is made even when the map is empty, for example when every
                    // message was local only.
                    ControlMessageOptions.deleteMultipleMessageOnServer(msgIds);
                }
            };
            thread.start();
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    /**
     * The member array may hold plain id strings or objects with cashew_id and status. A string
     * matches directly. An object counts only when its status parses above 0, so {"cashew_id": id,
     * "status": "0"} is skipped. Ids are compared trimmed and ignoring case, and objects without
     * cashew_id are skipped.
     */
    public boolean isGroupMember(final String groupId) {
        GroupModel gModel = Helper.getGroupDetails(groupId);
        if (gModel == null) {
            return false;
        }
        try {
            JSONArray service = gModel.getMembers();

            for (int i = 0; i < service.length(); i++) {
                Object object = service.get(i);
                if (object instanceof String) {
                    if (cashewnutId != null
                            && cashewnutId.trim().equalsIgnoreCase(
                            service.getString(i))) {
                        return true;
                    }
                } else {
                    JSONObject member = (JSONObject) service.get(i);
                    if (member.has("cashew_id")) {
                        String cashewId = member.getString("cashew_id");
                        int status = Integer.parseInt(member.getString("status"));
                        if (status <= 0) {
                            continue;
                        }
                        if (cashewnutId != null
                                && cashewnutId.trim().equalsIgnoreCase(cashewId)) {
                            return true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
        return false;
    }

    public boolean isGroupAdmin(final String groupId) {

        String localGroupId = groupId;
        GroupModel gModel = Helper.getGroupDetails(localGroupId);

        if (gModel == null) {
            return false;
        }
        try {
            // Ownership is an exact, case-sensitive match of the trimmed account id against the
            // group's owner.
            if (cashewnutId != null
                    && cashewnutId.trim().equals(gModel.getOwner())) {
                return true;
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // Each item's title is its action key, since onContextItemSelected dispatches by
            // comparing titles. The order value only affects where the item is placed.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            HeaderModel selectedHeaderModel = conversationList.get(info.position).getLatestMessage();

            // Group menu options
            if (selectedHeaderModel.getGroupId() != null
                    && !selectedHeaderModel.getGroupId().equals("")) {
                // Checking group admin
                if (isGroupAdmin(selectedHeaderModel.getGroupId())) {
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));

                } else if (isGroupMember(selectedHeaderModel.getGroupId())) {
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));
                    menu.add(0, v.getId(), 2, getString(R.string.conversation_exitfromgroup));

                } else {
                    // Checking group left members
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_groupinfo));
                    menu.add(0, v.getId(), 3, getString(R.string.conversation_delete_group));
                }
            } else {
                // Private menu options
                if (selectedHeaderModel.getMessageType() == MessageModel.MESSAGE_TYPE_WELCOME) {
                    menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));
                } else {
                    menu.add(0, v.getId(), 0, getString(R.string.conversation_contactinfo));
                    menu.add(0, v.getId(), 1, getString(R.string.conversation_delete_messages));
                }
            }

        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    public void deleteMember(final String memberId, final String groupId) {
        try {
            // Stops with a toast when offline. It returns silently on a blank member id, a blank
            // group id, or a group with no stored row.
            if (!CashewnutApplication.isNetworkConnected()) {
                CashewnutApplication.showShortToast(getContext(), getString(R.string.sender_network_unavailable));
                return;
            }
            if (memberId == null || memberId.equals("")) {
                return;
            }

            if (groupId == null || groupId.trim().equalsIgnoreCase("")) {
                return;
            }

            final GroupModel storedGModel = DBGroupsMapper.getInstance().getGroup(groupId, true);
            if (storedGModel == null) {
                return;
            }
            if (storedGModel.getGroupId() < 0) {
                return;
            }

            // The member count before the request is kept, because the poll below uses a smaller
            // stored count as its sign of success.
            final int size = storedGModel.getMembers().length();
            JSONArray arr = new JSONArray();
            arr.put(memberId);

            // The request carries only the member to remove, with operation code 3, sent from this
            // account.
            final GroupModel gModel = new GroupModel();
            gModel.setGroupId(storedGModel.getGroupId());
            gModel.setServerGroupId(groupId);
            gModel.setFrom(cashewnutId);
            gModel.setMembers(arr);
            gModel.setOperation(3);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean success = false;
                        SenderHandler.getInstance().sendGroup(gModel);
                        int i = 0;
                        // Poll the stored group until the member count drops
                        while (true) {
                            // Checks every 2 s. The counter rises after each check that fails and
                            // the loop stops once it passes 8, so there are at most 9 checks,
                            // about 18 s. A timeout ends silently, and only success shows a toast.
                            Thread.sleep(2000);
                            GroupModel mGModel = DBGroupsMapper.getInstance()
                                    .getGroup(storedGModel.getGroupId() + "", false);
                            // The member counts are compared only once the stored group has a
                            // non-empty server id.
                            if (mGModel.getServerGroupId() != null
                                    && !mGModel.getServerGroupId().equals("")) {
                                if (mGModel.getMembers().length() < size) {
                                    success = true;
                                } else {
                                    success = false;
                                }
                                if (success == true) {
                                    break;
                                }
                            }
                            if (success == true) {
                                break;
                            }
                            i++;
                            if (i > 8) {
                                break;
                            }
                        }
                        if (success == true) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CashewnutApplication.showShortToast(getContext(), getString(R.string.member_deleted_successfully));
                                }
                            });
                        }
                    } catch (Exception e) {
                        TorrevexLog.i(TAG+e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        // Dispatches by title text, matching the items added in onCreateContextMenu. Any other
        // title returns false and is not handled here.
        if (TextUtils.equals(item.getTitle(), getString(R.string.conversation_groupinfo))) {
            groupInfo(info);
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.conversation_exitfromgroup))) {
            HeaderModel selectedHeaderModel = conversationList.get(info.position).getLatestMessage();
            // Exiting a group removes this account from the group, using the same request as
            // removing any member.
            deleteMember(cashewnutId, selectedHeaderModel.getGroupId());
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.conversation_delete_group))) {
            HeaderModel selectedHeaderModel = conversationList.get(info.position).getLatestMessage();
            confirmDelete(info.position, selectedHeaderModel.getGroupId());
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.conversation_contactinfo))) {
            try {
                ConversationPrimer conversationPrimerModel = conversationList.get(info.position);
                HeaderModel selectedHeaderModel = conversationPrimerModel.getLatestMessage();
                // The first recipient of the latest message becomes the profile's TO id. The
                // sender becomes FROM.
                Vector<RecipientModel> recepientVector = conversationPrimerModel.fetchReceipents(selectedHeaderModel);
                RecipientModel recepientsModel = (RecipientModel) recepientVector.get(0);

                Intent contactInfoIntent = new Intent(getActivity(), ProfileActivity.class);
                contactInfoIntent.putExtra("FROM",
                        selectedHeaderModel.getMessageFrom());
                contactInfoIntent.putExtra("TO",
                        recepientsModel.getRecepientCashewnutId());

                // A row with more than one contact also passes the multiple-recipient type and
                // every contact's id.
                if (conversationPrimerModel.getContactsList().size() > 1) {
                    contactInfoIntent.putExtra("type", MessageModel.LOCAL_MESSAGE_MULTIPLE_RECIPIENTS);
                    ArrayList<String> recipents = new ArrayList<String>();
                    for (int i = 0; conversationPrimerModel.getContactsList().size() > i; i++) {
                        recipents.add(((ContactsModel) conversationPrimerModel.getContactsList().get(i)).getCashewnutId());
                    }
                    contactInfoIntent.putExtra("participents", recipents);
                } else {
                    contactInfoIntent.putExtra("type", selectedHeaderModel.getMessageType());
                }
                startActivityForResult(contactInfoIntent, 101);
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
        } else if (TextUtils.equals(item.getTitle(), getString(R.string.conversation_delete_messages))) {
            // An empty group id here deletes the thread's messages but keeps the local group.
            confirmDelete(info.position, "");
        } else {
            return false;
        }
        return true;
    }

    public void groupInfo(final AdapterView.AdapterContextMenuInfo info) {
        try {
            HeaderModel model = conversationList.get(info.position).getLatestMessage();
            Intent groupInfoIntent = new Intent(getActivity(), GroupProfileActivity.class);
            // The group screen gets the latest message's group id and uses request code 101.
            groupInfoIntent.putExtra("GROUP_ID", model.getGroupId());
            startActivityForResult(groupInfoIntent, 101);
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isGroupMessage(String groupId){
        // A message belongs to a group exactly when it has a non-null, non-empty group id.
        if (groupId != null && !groupId.equals("")) {
            return true;
        }
        return false;
    }

    public String decryptBody(HeaderModel model) {
        try {
            Key key = null;
            // The key comes from the header version, sender and subject. It also uses the trimmed
            // group id for a group message, or the stored recipient list for a direct one.
            if(isGroupMessage(model.getGroupId())){
                key = CashewnutMessageCrypter.
                        getMessageKey(model.getHeaderVersion(), model.getMessageFrom(),
                                model.getSubject(), null, model.getGroupId().trim());
            }else {
                Vector<RecipientModel> recipientsVector = DBRecipientMapper.getInstance()
                        .getReceipientsModelByHeaderId(model.getLocalHeaderId());
                key = CashewnutMessageCrypter.
                        getMessageKey(model.getHeaderVersion(), model.getMessageFrom(),
                                model.getSubject(), recipientsVector, "");
            }
            // The stored body is decoded from Base64 and decrypted. A null key or a decrypt
            // failure returns the please-update string. An exception before this point, such as a
            // failed key or body lookup, returns "".
            String body = new BodyStore().getBody(model.getLocalHeaderId());
            try {
                if(key != null) {
                    return new CashewnutMessageCrypter().decryptFromBase64(body,key);
                }else{
                    return "" + getString(R.string.please_update_latest_release);
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
                return "" + getString(R.string.please_update_latest_release);
            }
        } catch(Exception e){TorrevexLog.i(TAG+e.getMessage());}
        return "";
    }

    /**
     * On device language configuration change, we need to update app accordingly.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the app language when the device configuration changes.
        CashewnutApplication.loadLanguage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Removes the same eleven ids that onCreateView registered, so notifications stop
            // reaching this fragment after it is destroyed.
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
            NotificationCenter.getInstance().removeObserver(this, NotificationCenter.showTutorial);
        } catch (Exception e) {
            TorrevexLog.i(TAG+e.getMessage());
        }
    }

    /**
     * @return Total favorites count
     */
    private int getFavCount() {
        int favCount = 0;
        // Counts rows marked favorite. sortList uses a count of zero to show the no-favorites
        // message.
        if (conversationList != null && conversationList.size() > 0) {
            for (ConversationPrimer primer : conversationList) {
                if (primer.isFavorite()) {
                    favCount++;
                }
            }
        }
        return favCount;
    }

    /**
     * Loads the conversation rows on a background thread and then finishes on the UI thread.
     * onPostExecute sorts the list, requests a sync when the list is empty, and handles expiry and
     * pending deletes.
     */
    private class GetMessagesFromDBTask
            extends
            AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Runs on the background thread. Rows are built through addMessageToAdapter, which
                // posts list additions to the UI thread.
                List<HeaderModel> items = DBHeaderMapper.getInstance().loadLatestMessageHeadersByThreadId();

                if (items != null && items.size() > 0) {

                    for (int i = 0; items.size() > i; i++) {
                        HeaderModel latestMsgModel = items.get(i);
                        // Own messages are always shown. A message from someone else that is still
                        // scheduled is replaced by the thread's result from getLatestMessage. If
                        // that returns null, the thread gets no row.
                        if (cashewnutId.equals(latestMsgModel.getMessageFrom())) {
                            //insert statement directly
                            addMessageToAdapter(latestMsgModel, "", true);
                        } else {
                            //Here checking for schedule timing is over or not?
                            if(latestMsgModel.getScheduleTime() > System.currentTimeMillis()) {
                                HeaderModel modelHeader = DBHeaderMapper.getInstance()
                                        .getLatestMessage(latestMsgModel.getThreadId(), cashewnutId);
                                if (modelHeader != null) {
                                    addMessageToAdapter(modelHeader, "", true);
                                }
                            }else{
                                // Messages from others
                                addMessageToAdapter(latestMsgModel, "", true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void _void) {
            super.onPostExecute(_void);
            try {
                // Runs on the UI thread after loading, so the sort sees every row posted during
                // doInBackground.
                sortList(); //sorting conversation list
                isLoading = true;

                // An empty list after the load, in AMQP mode, triggers a message sync request.
                if (conversationList.size() < 1 && CashewnutApplication.isAmqp) {
                    ReceiverHandler.getInstance().requestMsgSync(true);
                }

                //insert expiry headers which are not there currently.
                expiryHeadersAddtoExpiryVector();
                // send locally deleted headers to the server
                deleteHeadersSendtoServer();

                isLoading = false;
                // Stops the pull-to-refresh spinner after both initial loads and refresh loads.
                swipeRefreshLayout.setRefreshing(false);

            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
        }

        public void expiryHeadersAddtoExpiryVector() {
            // Reads the local header id, sender, server id, expiry in seconds and thread-added
            // flag from columns 0, 2, 8, 9 and 17.
            Cursor expiryCursor = DBHeaderMapper.getInstance().getExpiryMessageHeaders(cashewnutId);
            try {
                if (expiryCursor != null) {
                    if (expiryCursor.moveToFirst()) {
                        do {
                            int localHeaderId = expiryCursor.getInt(0);
                            String fromId = expiryCursor.getString(2);
                            int serverMsgId = expiryCursor.getInt(8);
                            long expiryInSeconds = expiryCursor.getLong(9);
                            int isThreadAdded = expiryCursor.getInt(17);
                            // Expiry is set only for messages from others whose flag is below 1,
                            // whose server id is 0 or more and whose expiry is 0 or more. A
                            // failure for one row is logged and the loop goes on.
                            if (isThreadAdded < 1 && !fromId.equals(cashewnutId)
                                    && serverMsgId > -1 && expiryInSeconds > -1) {
                                try {
                                    //first we take insert or update the headerdId to headerExpiry table.
                                    ControlMessageOptions.setExpiry(localHeaderId, expiryInSeconds);
                                } catch (Exception e) {
                                    TorrevexLog.i(TAG+e.getMessage());
                                }
                            }
                        } while (expiryCursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG+e.getMessage());
            } finally {
                try {
                    if (expiryCursor != null) {
                        expiryCursor.close();
                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                }
            }
        }

        public void deleteHeadersSendtoServer() {
            try{
                HashMap<Integer, String> msgIds = new HashMap<Integer, String>();
                Cursor deleteCursor = DBHeaderMapper.getInstance().getDeleteMessageHeaders();
                try {
                    if (deleteCursor != null) {
                        if (deleteCursor.moveToFirst()) {
                            do {
                                // Reads the message id from column 1, the sender from column 2 and
                                // the delete status from column 17. Rows from this account are
                                // sent as sent-box deletions, all others as inbox deletions.
                                int msgId = deleteCursor.getInt(1);
                                String boxType = cashewnutId.equals(deleteCursor.getString(2))
                                        ? MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX : MessageModel.MESSAGE_FOLDER_TYPE_INBOX;
                                int deletestatus = deleteCursor.getInt(17);
                                // Only rows with a positive delete status are sent. They are
                                // batched into a single server request after the loop.
                                if (deletestatus > 0) {
                                    msgIds.put(msgId, boxType);
                                }
                            } while (deleteCursor.moveToNext());
                            if (msgIds.size() > 0) {
                                ControlMessageOptions.deleteMultipleMessageOnServer(msgIds);
                            }
                        }
                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG+e.getMessage());
                } finally {
                    try {
                        if (deleteCursor != null) {
                            deleteCursor.close();
                        }
                    } catch (Exception e) {
                        TorrevexLog.i(TAG+e.getMessage());
                    }
                }
            } catch (Exception e) {TorrevexLog.i(TAG+e.getMessage());}
        }
    }

    /**
     * Worker that drains the shared header queue on its own thread. One instance is kept per
     * fragment, and a new Thread is started whenever the previous one has ended.
     */
    class ReceipientDetails implements Runnable {
        private Thread thread;
        private String threadName;

        public ReceipientDetails(String name) {
            threadName = name;
        }

        public void sendData(final HeaderModel model) {
            // Duplicates are checked with Vector.contains, which uses HeaderModel's equals. A null
            // model does not enqueue anything, but it can still start the worker.
            if (model != null && !vector.contains(model)) {
                vector.add(model);
            }
            // A new thread is started only when none exists or the last one has ended. Otherwise
            // the running loop picks up the new entry.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this, threadName);
                thread.start();
            }
        }

        @Override
        public void run() {
            try {
                // Works from the head of the shared queue until it is empty; the head is removed
                // once both lookups for it have returned or one of them has failed.
                while (vector.size() > 0) {
                    try {
                        // Looks up the sender and recipients, then the group details, for the head
                        // of the queue.
                        setName(vector.get(0));
                        getGroupDetailsFromServer(vector.get(0));
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    } finally {
                        vector.removeElementAt(0);
                    }
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }
}
