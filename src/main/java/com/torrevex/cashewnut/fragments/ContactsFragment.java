/*
 * Shows the user's contacts as a list with sticky letter headers, led by a pending-requests row
 * and a single header row, plus a floating button that expands into three ways to add a contact.
 * Rows come from the local contacts database through addToList and from NotificationCenter events
 * that add one contact, recount requests or reset the list. resultItems is the one list shared by
 * the adapter, the search filter, long-press selection and the click handlers, and most edits to
 * it are posted to the list view so they run on the UI thread. Selecting contacts opens an action
 * mode whose menu builds a group, and GroupCreateTask waits for the group's server id before
 * opening the conversation. Adding by id validates the text, rejects duplicates and then asks the
 * server for the profile through CheckIdOnServer.
 */
package com.torrevex.cashewnut.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.RequestsActivity;
import com.torrevex.cashewnut.activities.SuggestionsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.ui.SingleContactSearch;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.ProgressController;
import com.torrevex.cashewnut.util.ThreadIdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment which displays the contact list
 *
 */

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, NotificationCenter.NotificationCenterDelegate {

    private static String TAG = "ContactsFragment";
    public Dialog dialog;
    public ActionMode mActionMode;
    StickyListHeadersListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list for the adapter, which keeps this same object, so changes here show after
     * notifyDataSetChanged. It holds the two static rows plus the contacts.
     */
    ArrayList<ContactsModel> resultItems = new ArrayList<ContactsModel>();
    ContactsFragmentAdapter listAdapter;
    ArrayList<ContactsModel> contactList;
    /**
     * Snapshot of the full list taken on the first non-empty search query. It is restored into
     * resultItems and emptied when the query is cleared.
     */
    ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
    /**
     * Static rows rebuilt by setStaticListItems: Requests has list item type 2 and CashewContacts
     * has type 3; normal contacts have a type below 1.
     */
    ContactsModel Requests;
    ContactsModel CashewContacts;
    AlphabetIndexer alphaIndexer;
    /**
     * Forwarded-content extras. onItemClick only attaches them to the conversation intent when
     * filePath is not empty.
     */
    String filePath = "";
    String mimeType = "";
    String msg = "";
    String forwarded_attchment = "";
    Context context = null;
    View rootView = null;
    LinearLayout phoneEmailLayout, suggestionLayout, idLayout;
    SearchView sv = null;
    private FloatingActionButton fab1, fab2, fab3, fab;
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    /**
     * True while the three sub-buttons are shown. animateFAB flips it, while onResume and
     * setUserVisibleHint force it back to false.
     */
    private Boolean isFabOpen = false;
    /**
     * Ids already queued for display, used to drop duplicates. It is synchronized because
     * addToList and updateContactItem read and add to it off the UI thread.
     */
    Set<String> contactIdSet = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Last pending-request count from getRequestCount; the adapter shows it on the Requests row.
     */
    int reqCount = 0;

    /**
     * Position of the last row tapped outside selection mode.
     */
    private int selectedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view, reads the account identity, wires the adapter, observers, buttons and
        // pull-to-refresh. Any exception inside is only logged, so a partly wired view can still
        // be returned.
        rootView = inflater.inflate(R.layout.contact_fragment_list_new, container, false);
        setHasOptionsMenu(true);
        try {
            listView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
            listView.getDrawingCache(false);
            contactList = new ArrayList<>();
            context = this.getActivity();
            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

            fab1 = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_suggestion);
            fab2 = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_phone_email);
            fab3 = (FloatingActionButton) rootView.findViewById(R.id.fab_add_by_id);

            phoneEmailLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_phone_email_layout);
            suggestionLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_suggestion_layout);
            idLayout = (LinearLayout) rootView.findViewById(R.id.fab_add_by_id_layout);

            fab_open = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
            fab_close = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);

            // The sub-button rows start hidden, matching isFabOpen being false.
            phoneEmailLayout.setVisibility(LinearLayout.GONE);
            suggestionLayout.setVisibility(LinearLayout.GONE);
            idLayout.setVisibility(LinearLayout.GONE);

            rotate_forward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_forward);
            rotate_backward = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_backward);

            fab.setOnClickListener(this);
            fab1.setOnClickListener(this);
            fab2.setOnClickListener(this);
            fab3.setOnClickListener(this);
            // Own id, account id and password are read once here; addContact, CheckIdOnServer,
            // ContactsUpdateTask and the click handlers rely on them, and all three stay empty
            // strings if this step throws.
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            TorrevexDataModel model = ProfileStore.getInstance().getTorrevexData();
            torrevexId = model.getTorrevexId();
            password = model.getPassword();

            // The adapter receives resultItems by reference, so the fragment edits the list
            // directly and only notifies the adapter.
            listAdapter = new ContactsFragmentAdapter(getActivity(), resultItems);
            // These three registrations are undone in onDestroyView; each add here needs a
            // matching removal there.
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.addContact);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.updateRequests);
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.resetAllData);
            listView.setAdapter(listAdapter);

            listView.setOnItemClickListener(this);
            // A long press always enters selection handling and returns true, which consumes the
            // event so no normal click follows.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(
                        AdapterView<?> arg0, View arg1, final int position, long arg3) {
                    onListItemSelect(position);
                    return true;
                }
            });
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            // Pull-to-refresh syncs the stored ids with the server only when online.
            // ContactsUpdateTask stops the spinner when it finishes; offline, the spinner is
            // stopped right away or it would keep spinning.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        if (CashewnutApplication.isNetworkConnected()) {
                            ArrayList<String> result = new ArrayList<>();
                            result = (ArrayList<String>) DBContactsMapper.getInstance().getCashewIdList();
                            new ContactsUpdateTask().execute(result);
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }

        // Ends any action mode left over from before the view was rebuilt, so no stale selection
        // survives.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        return rootView;
    }

    /**
     * Shows a title-less dialog anchored bottom-right with a transparent window background. The
     * cross image and any touch outside both close it.
     */
    public void CustomDialog() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.RIGHT;
        dialog.setCanceledOnTouchOutside(true);
        View crossImage = dialog.findViewById(R.id.cross);
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    @Override
    public void didReceivedNotification(final int id, Object... args) {
        try {
            if (id == NotificationCenter.resetAllData) {
                try {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The id set is cleared together with the list so contacts can be
                            // added again after the reset.
                            resultItems.clear();
                            contactIdSet.clear();
                            setStaticListItems();
                            resultItems.add(Requests);
                            resultItems.add(CashewContacts);
                            listAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            } else if (args[0] instanceof ContactMessageModel) {
                getRequestCount();
            } else {
                final ContactsModel model = (ContactsModel) args[0];
                if (model != null) {
                    if (model.getFirstName() != null && !model.getFirstName().equals("") && !model.getFirstName().equalsIgnoreCase("CASHEW")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateContactItem(id, model);
                            }
                        }).start();
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Adds one contact pushed by an addContact event. contactIdSet.add returns false for an id
     * already present, so repeated events for the same contact are ignored; the user's own id and
     * "CASHEW" are never shown.
     */
    private void updateContactItem(int id, final ContactsModel model) {

        try {

            if (id == NotificationCenter.addContact) {
                if (contactIdSet.add(model.getCashewnutId())) {
                    if (!model.getCashewnutId().equals(cashewnutId) && !model.getCashewnutId().equalsIgnoreCase("CASHEW")) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Loading the photo and adding the row both happen inside the
                                // posted runnable, so resultItems is only touched on the UI thread
                                // here.
                                ContactPhotoHandler cph = new ContactPhotoHandler();
                                Bitmap b = cph.getContactProfilePicture(getContext(), model.getPhone(), model.getFirstName());
                                model.setContactPicture(b);
                                resultItems.add(model);
                                // Normal contacts are compared by lower-cased first name, so "bob"
                                // and "Alice" order as Alice, bob. Any pair that includes a static
                                // row compares as equal.
                                Collections.sort(resultItems, new Comparator<ContactsModel>() {
                                    @Override
                                    public int compare(ContactsModel lhs, ContactsModel rhs) {
                                        if (lhs.getListItemType() < 1 && rhs.getListItemType() < 1)
                                            return lhs.getFirstName().toLowerCase().compareTo(rhs.getFirstName().toLowerCase());
                                        return 0;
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
     * New objects on each call, both with an empty first name. Type 2 is the requests row that
     * opens RequestsActivity and shows reqCount. Type 3 is drawn from the contact_item_single
     * layout and does nothing when tapped.
     */
    private void setStaticListItems() {
        Requests = new ContactsModel();
        Requests.setFirstName("");
        Requests.setListItemType(2);
        CashewContacts = new ContactsModel();
        CashewContacts.setFirstName("");
        CashewContacts.setListItemType(3);
    }

    /**
     * Toggles the expanded menu. When closing, the rows are hidden and the sub-buttons made
     * unclickable so hidden buttons can't take taps. When opening, the rows are shown before the
     * animations start so the animations are visible.
     */
    public void animateFAB() {
        if (isFabOpen) {
            fab.startAnimation(rotate_backward);
            fab1.startAnimation(fab_close);
            fab2.startAnimation(fab_close);
            fab3.startAnimation(fab_close);
            fab1.setClickable(false);
            fab2.setClickable(false);
            fab3.setClickable(false);
            isFabOpen = false;
            phoneEmailLayout.setVisibility(LinearLayout.GONE);
            suggestionLayout.setVisibility(LinearLayout.GONE);
            idLayout.setVisibility(LinearLayout.GONE);
        } else {
            phoneEmailLayout.setVisibility(LinearLayout.VISIBLE);
            suggestionLayout.setVisibility(LinearLayout.VISIBLE);
            idLayout.setVisibility(LinearLayout.VISIBLE);
            fab.startAnimation(rotate_forward);
            fab1.startAnimation(fab_open);
            fab2.startAnimation(fab_open);
            fab3.startAnimation(fab_open);
            fab1.setClickable(true);
            fab2.setClickable(true);
            fab3.setClickable(true);
            isFabOpen = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                animateFAB();
                break;
            case R.id.fab_add_by_suggestion:
                animateFAB();
                if (isSuggestionsPermitted())
                    navigationTosuggestions();
                else
                    alertForContactAccess();
                break;
            case R.id.fab_add_by_phone_email:
                animateFAB();
                Bundle addContactByPhoneAndEmail = new Bundle();
                addContactByPhoneAndEmail.putString(FirebaseAnalytics.Param.ITEM_ID, "fab_id_add_contact_by_phone_email");
                addContactByPhoneAndEmail.putString(FirebaseAnalytics.Param.ITEM_NAME, "addContact phone_email");
                addContactByPhoneAndEmail.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fabButton");
                CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, addContactByPhoneAndEmail);
                Intent i = new Intent(getActivity(), SingleContactSearch.class);
                startActivityForResult(i, 107);
                break;
            case R.id.fab_add_by_id:
                try {
                    animateFAB();
                    Bundle addContactById = new Bundle();
                    addContactById.putString(FirebaseAnalytics.Param.ITEM_ID, "fab_id_add_contact_by_id");
                    addContactById.putString(FirebaseAnalytics.Param.ITEM_NAME, "addContact cashewnutId");
                    addContactById.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fabButton");
                    CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, addContactById);
                    addContact();
                    listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (isVisible()) {
                if (isVisibleToUser) {
                    if (resultItems.size() <= 10) {
                        try {
                            // The arguments "-1" and true are ignored by
                            // GetMessagesFromDBTask.doInBackground.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                (new GetMessagesFromDBTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "-1", true);
                            else
                                (new GetMessagesFromDBTask()).execute("-1", true);
                        } catch (Exception e) {
                            TorrevexLog.i(TAG + e.getMessage());
                        }
                    }
                }
                if (!isVisibleToUser) {
                    if (listView != null) {
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                    }
                }

                if (!isVisibleToUser) {
                    fab.startAnimation(rotate_backward);
                    fab1.startAnimation(fab_close);
                    fab2.startAnimation(fab_close);
                    fab3.startAnimation(fab_close);
                    fab1.setClickable(false);
                    fab2.setClickable(false);
                    fab3.setClickable(false);
                    isFabOpen = false;
                    phoneEmailLayout.setVisibility(LinearLayout.GONE);
                    suggestionLayout.setVisibility(LinearLayout.GONE);
                    idLayout.setVisibility(LinearLayout.GONE);
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            getActivity().getMenuInflater().inflate(R.menu.new_contacts_menu, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            MenuItem sync = menu.findItem(R.id.contacts_sync);
            sync.setVisible(false);
            Context context = ((MainTabsActivity) getActivity()).getSupportActionBar().getThemedContext();
            sv = new SearchView(context);
            MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
                    | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItemCompat.setActionView(searchItem, sv);

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    System.out.println("search query submit");
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    try {
                        if (query.length() > 0) {
                            if (arraylist.size() == 0)
                                arraylist.addAll(resultItems);
                            listAdapter.filter(arraylist, query);
                            listAdapter.notifyDataSetChanged();
                        } else {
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
                    return false;
                }
            });

        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
            	getActivity().setResult(Activity.RESULT_OK);
            	getActivity().finish();
                break;
            case R.id.contacts_add:
                try {
                    addContact();
                    listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            case R.id.contacts_sync:
                try {
                    if (CashewnutApplication.isNetworkConnected()) {
                        ArrayList<String> result = new ArrayList<>();
                        result = (ArrayList<String>) DBContactsMapper.getInstance().getCashewIdList();
                        new ContactsUpdateTask().execute(result);
                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            case R.id.contacts_new:
                try {
                    Intent newMessageIntent = new Intent(getActivity(), NewMessageActivity.class);
                    newMessageIntent.putExtra("filePath", filePath);
                    newMessageIntent.putExtra("mimeType", mimeType);
                    newMessageIntent.putExtra("forwarded_message", msg);
                    newMessageIntent.putExtra("forwarded_attchment", forwarded_attchment);
                    getActivity().startActivityForResult(newMessageIntent, 100);
                    getActivity().finish();
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Asks for consent before opening suggestions. Yes stores the consent, so later taps skip this
     * dialog, and then navigates. Cancel only closes.
     */
    private void alertForContactAccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.acessStringAlert);
        builder.setMessage(R.string.suggestionAcceptString);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveUserSuggestionRequest(true);
                navigationTosuggestions();
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores one boolean in a private preferences file under a key of the same name. commit writes
     * synchronously before returning.
     */
    public void saveUserSuggestionRequest(boolean value) {
        final SharedPreferences prefs = CashewnutApplication.app.getSharedPreferences("suggestions_user_requset", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("suggestions_user_requset", value);
        editor.commit();
    }

    /**
     * Defaults to false until saveUserSuggestionRequest(true) has run.
     */
    public boolean isSuggestionsPermitted() {
        final SharedPreferences prefs = CashewnutApplication.app.getSharedPreferences("suggestions_user_requset", Context.MODE_PRIVATE);
        return prefs.getBoolean("suggestions_user_requset", false);
    }

    /**
     * Logs a select-content analytics event and opens SuggestionsActivity with request code 107.
     */
    public void navigationTosuggestions() {
        Bundle addContactFromSuggestion = new Bundle();
        addContactFromSuggestion.putString(FirebaseAnalytics.Param.ITEM_ID, "fab_id_add_contact_suggestion");
        addContactFromSuggestion.putString(FirebaseAnalytics.Param.ITEM_NAME, "addContactFromSuggestion");
        addContactFromSuggestion.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fabButton");
        CashewnutActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                addContactFromSuggestion);
        Intent i = new Intent(getActivity(), SuggestionsActivity.class);
        startActivityForResult(i, 107);
    }

    /**
     * Shows a dialog for adding by id. OK checks, in order, the format, the network, and that the
     * id is neither listed already nor the user's own (both case-insensitive), then starts
     * CheckIdOnServer with the lower-cased id. A format failure returns before dismissing, so the
     * dialog stays open for correction. Every other outcome closes it.
     */
    public void addContact() {
        try {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.add_contact);
            dialog.setTitle(getString(R.string.add_by_cashew_id));
            final EditText addContact = (EditText) dialog.findViewById(R.id.add_contact);
            Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
            Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newName = addContact.getText().toString().trim();

                    if (!validate(newName)) {
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.valid_cashewnut_id));
                        return;
                    }
                    if (CashewnutApplication.isNetworkConnected()) {
                        if (isContactExists(addContact.getText().toString().trim()) == false && !cashewnutId.equalsIgnoreCase(addContact.getText().toString().trim())) {
                            CheckIdOnServer sender = new CheckIdOnServer();
                            sender.execute(torrevexId, password, addContact.getText().toString().toLowerCase().trim());

                        } else {
                            CashewnutApplication.showShortToast(getActivity(), getString(R.string.already_added_contact));
                        }

                    } else {
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
                    }
                    dialog.dismiss();

                }
            });
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Method which verifies if Contact is exists or not, before add into contacts list
     */
    private boolean isContactExists(String CashewnutID) {
        boolean contactExists = false;
        for (ContactsModel model : resultItems) {
            if (CashewnutID.equalsIgnoreCase(model.getCashewnutId())) {
                contactExists = true;
                CashewnutApplication.showShortToast(getActivity(), getString(R.string.already_added_contact));
                break;
            }
        }
        return contactExists;
    }

    /**
     * Rejects null, blank and anything of 2 characters or fewer before the pattern check, which
     * needs letters or digits, at most one '.' or '_', and letters or digits on both sides of it.
     * Examples: "abc" and "ab.cd" pass, while "ab", ".abc", "ab_" and "a..b" fail.
     */
    public boolean validate(String username) {
        boolean valid = true;

        if (username == null || username.trim().equals("") || username.length() <= 2) {
            return false;
        }

        String USERNAME_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
        Pattern pattern = Pattern.compile(USERNAME_PATTERN);
        Matcher matcher = pattern.matcher(username);
        if (!matcher.matches())
            valid = false;

        return valid;
    }

    /**
     * Rebuilds the list from the database. It runs off the UI thread from GetMessagesFromDBTask
     * and on it from ContactsUpdateTask.onPostExecute. The reset and each add are separate posts
     * run in order, so the reset runs before the adds. Duplicates, the user's own id and "CASHEW"
     * are skipped, and rows keep the database order with no sort.
     */
    void addToList() {
        try {
            // The set is cleared at once, not inside the post, so the dedup checks below start
            // from empty.
            contactIdSet.clear();
            listView.post(new Runnable() {
                @Override
                public void run() {
                    setStaticListItems();
                    resultItems.clear();
                    resultItems.add(Requests);
                    resultItems.add(CashewContacts);
                    getRequestCount();
                    listAdapter.notifyDataSetChanged();
                }
            });
            contactList = DBContactsMapper.getInstance().getContactNameAndIDList();
            if (contactList != null) {
                for (int i = 0; i < contactList.size(); i++) {
                    final ContactsModel contactModel = contactList.get(i);
                    if (!contactIdSet.contains(contactModel.getCashewnutId())) {
                        if (!contactModel.getCashewnutId().equals(cashewnutId) && !contactModel.getCashewnutId().equalsIgnoreCase("CASHEW")) {
                            contactIdSet.add(contactModel.getCashewnutId());
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultItems.add(contactModel);
                                    listAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Filled in onCreateView and left as empty strings until then.
     */
    private String cashewnutId = "";
    private String torrevexId = "";
    private String password = "";
    /**
     * Last contact row tapped; onActivityResult refreshes its favorite state when the opened
     * screen returns.
     */
    private ContactsModel contactsModel;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (mActionMode == null) {
                selectedPosition = position;
                contactsModel = resultItems.get(position);
                if (contactsModel.getListItemType() < 1) {
                    Intent i = new Intent(getActivity(), ConversationViewActivity.class);
                    Vector<String> contact = new Vector<String>();
                    contact.add(contactsModel.getCashewnutId());
                    String threadId = ThreadIdGenerator.getThreadId(cashewnutId, contact);
                    i.putExtra("from", cashewnutId);
                    i.putExtra("to", contactsModel.getCashewnutId());
                    i.putExtra("threadId", threadId);
                    i.putExtra("groupId", "");
                    if (!filePath.equals("")) {
                        i.putExtra("filePath", filePath);
                        i.putExtra("mimeType", mimeType);
                        i.putExtra("forwarded_message", msg);
                        i.putExtra("forwarded_attchment", forwarded_attchment);
                    }
                    startActivityForResult(i, 100);
                } else if (contactsModel.getListItemType() == 1) {
                    Intent suggessitons_page = new Intent(getActivity(), SuggestionsActivity.class);
                    startActivityForResult(suggessitons_page, 100);
                } else if (contactsModel.getListItemType() == 2) {
                    // The count is queried again here rather than read from reqCount, so the
                    // choice uses the current database state.
                    if (getRequestCount() > 0) {
                        Intent pending_requests = new Intent(getActivity(), RequestsActivity.class);
                        startActivityForResult(pending_requests, 100);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.norequests).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                }
            } else {
                onListItemSelect(position);
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * The adapter ignores toggles on static rows. Selection mode starts with the first selected
     * contact and finishes when the count drops to zero; onDestroyActionMode then sets mActionMode
     * back to null. The title shows the count followed by the selected-label string.
     */
    private void onListItemSelect(int position) {
        try {
            listAdapter.toggleSelection(position);
            boolean hasCheckedItems = listAdapter.getSelectedCount() > 0;
            if (resultItems.get(position).getListItemType() < 1) {
                if (hasCheckedItems && mActionMode == null)
                    // there are some selected items, start the actionMode
                    mActionMode = getActivity().startActionMode(new ActionModeCallback());
                else if (!hasCheckedItems && mActionMode != null)
                    // there no selected items, finish the actionMode
                    mActionMode.finish();

                if (mActionMode != null) {
                    String Stotal = String.valueOf(listAdapter.getSelectedCount()) + " " + getString(R.string.conversation_view_selected);
                    mActionMode.setTitle(Stotal);
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Returns the position of the Requests row, type 2, or -1 if there is no adapter or no such
     * row. The adapter count equals resultItems' size because they share one list.
     */
    private int getIndex() {

        if (listAdapter == null)
            return -1;

        for (int i = 0; i < listAdapter.getCount(); i++) {

            if (resultItems.get(i).getListItemType() == 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts pending requests and stores the count in reqCount, which the Requests row badge
     * shows. A null or empty cursor sets reqCount to 0. The cursor is closed on
     * every path, including when an exception is thrown.
     */
    public int getRequestCount() {
        Cursor c = null;
        try {
            c = ContactMessageMapper.getInstance().getRequestMessageList(0);
            if (c != null && c.moveToFirst()) {
                reqCount = c.getCount();
                // The sort runs on the calling thread; only the adapter refresh is posted to the
                // UI thread.
                Collections.sort(resultItems, new Comparator<ContactsModel>() {
                    @Override
                    public int compare(ContactsModel lhs, ContactsModel rhs) {
                        if (lhs.getListItemType() < 1 && rhs.getListItemType() < 1)
                            return lhs.getFirstName().toLowerCase().compareTo(rhs.getFirstName().toLowerCase());
                        return 0;
                    }
                });
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.notifyDataSetChanged();
                    }
                });
                return reqCount;
            } else
                return reqCount = 0;
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        } finally {
            try {
                if (c != null)
                    c.close();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
        // Reached only after an exception, returning whatever count was stored before.
        return reqCount;
    }

    /**
     * Stores the request first and sends it only when the insert gives a non-negative id. When
     * offline nothing is stored or sent.
     */
    public void sendRequest(ContactMessageModel message) {
        if (CashewnutApplication.isNetworkConnected()) {
            try {
                int messageId = (int) ContactMessageMapper.getInstance().insert(message);
                if (messageId > -1) {
                    SenderHandler.getInstance().sendContact(message, messageId);
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getRequestCount();
        if (mActionMode != null) {
            mActionMode.finish();
        }
        fab.startAnimation(rotate_backward);
        fab1.startAnimation(fab_close);
        fab2.startAnimation(fab_close);
        fab3.startAnimation(fab_close);
        fab1.setClickable(false);
        fab2.setClickable(false);
        fab3.setClickable(false);
        isFabOpen = false;
        phoneEmailLayout.setVisibility(LinearLayout.GONE);
        suggestionLayout.setVisibility(LinearLayout.GONE);
        idLayout.setVisibility(LinearLayout.GONE);
    }

    @Override
    public void onDestroyView() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.addContact);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.updateRequests);
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.resetAllData);
        super.onDestroyView();
    }

    /**
     * Draws the rows and the sticky letter headers. arraylist is the fragment's resultItems object
     * itself. Selection is kept by position in mSelectedItemsIds, apart from the per-model
     * ischeckedflag set by the row checkboxes.
     */
    public class ContactsFragmentAdapter extends BaseAdapter implements
            StickyListHeadersAdapter {

        ContactPhotoHandler cph = new ContactPhotoHandler();
        /**
         * The checkbox's tag holds its row position, and the checked state is written onto that
         * model, so it survives the row being redrawn.
         */
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                getselectedposition((Integer) buttonView.getTag()).ischeckedflag = isChecked;
            }
        };
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<ContactsModel> arraylist;
        private SparseBooleanArray mSelectedItemsIds;
        DBContactsMapper contactsMapper;

        public ContactsFragmentAdapter(Context context, ArrayList<ContactsModel> list) {
            ctx = context;
            arraylist = list;
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectedItemsIds = new SparseBooleanArray();
            contactsMapper = DBContactsMapper.getInstance();
        }

        public void toggleSelection(int position) {
            selectView(position, !mSelectedItemsIds.get(position));
        }

        /**
         * A new empty array replaces the old one, and the list is redrawn to drop the highlights.
         */
        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /**
         * Only normal contacts can be selected. Deselecting deletes the key rather than storing
         * false, so getSelectedCount equals the number of selected rows.
         */
        public void selectView(int position, boolean value) {
            if (arraylist.get(position).listItemType < 1) {
                if (value) {
                    mSelectedItemsIds.put(position, value);
                } else {
                    mSelectedItemsIds.delete(position);
                }
                notifyDataSetChanged();
            }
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
        public ContactsModel getItem(int i) {
            return arraylist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            try {
                if (convertView == null) {
                    holder = new HeaderViewHolder();
                    convertView = lInflater.inflate(R.layout.header, parent, false);
                    holder.text = (TextView) convertView
                            .findViewById(R.id.text1);
                    convertView.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) convertView.getTag();
                }
                if (arraylist.get(position).getListItemType() == 0) {
                    String text = "" + arraylist.get(position).getFirstName().subSequence(0, 1).charAt(0);
                    holder.text.setText(text);
                    holder.text.setVisibility(View.VISIBLE);
                } else {
                    holder.text.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {

            long value = 0;
            if (arraylist.get(position).getListItemType() == 0 && arraylist.get(position).getFirstName().length() > 0)
                value = arraylist.get(position).getFirstName().subSequence(0, 1).charAt(0);
            return value;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            StaticViewHolder staticViewHolder;
            View vi = null;
            ContactsModel contactModel = getselectedposition(position);

            if (contactModel != null) {
                if (contactModel.getContactPicture() == null) {
                    Bitmap b = cph.getContactProfilePicture(getContext(), contactModel.getPhone(), contactModel.getFirstName());
                    contactModel.setContactPicture(b);
                }
            }

            if (contactModel.getListItemType() > 0) {

                if (contactModel.getListItemType() == 3) {
                    vi = lInflater.inflate(
                            R.layout.contact_item_single, parent, false);
                    vi.findViewById(R.id.single_contact_names);
                } else if (contactModel.getListItemType() == 2) {
                    vi = lInflater.inflate(
                            R.layout.contacts_static_list_item, parent, false);
                    staticViewHolder = new StaticViewHolder();
                    staticViewHolder.name = (TextView) vi.findViewById(R.id.static_contact_names);
                    staticViewHolder.requestCountView = (TextView) vi.findViewById(R.id.request_count);
                    vi.setTag(staticViewHolder);

                    if (reqCount > 0) {
                        staticViewHolder.requestCountView.setVisibility(View.VISIBLE);
                        staticViewHolder.requestCountView.setText(reqCount + "");
                    } else {
                        staticViewHolder.requestCountView.setVisibility(View.VISIBLE);
                        staticViewHolder.requestCountView.setText(R.string.none);
                    }

                }
            } else {
                vi = lInflater.inflate(
                        R.layout.contact_list_itemnew, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) vi.findViewById(R.id.icon);
                holder.name = (TextView) vi.findViewById(R.id.name);
                holder.iconFav = (ImageView) vi.findViewById(R.id.icon_fav);
                holder.cashewnutID = (TextView) vi.findViewById(R.id.cashewnutid);
                holder.chkbox = (CheckBox) vi.findViewById(R.id.cbBox);
                vi.setTag(holder);

                holder.icon.setImageBitmap(contactModel.getContactPicture());
                // Setting all values in listview
                holder.name.setTypeface(CashewnutApplication.setRobotoFont(), Typeface.BOLD);
                holder.name.setText(contactModel.getFirstName() + "");
                holder.cashewnutID.setTypeface(CashewnutApplication.setRobotoFont());
                holder.cashewnutID.setText(contactModel.getCashewnutId() + "");

                // The star is read from the database on each bind and counts as set only when the
                // value equals "yes", ignoring case.
                String fav = contactsMapper.getFavoriteStatus(contactModel.getCashewnutId());
                if (fav.equalsIgnoreCase("yes")) {
                    holder.iconFav.setImageResource(R.drawable.ic_star_selected);
                } else {
                    holder.iconFav.setImageResource(R.drawable.ic_star_border);
                }

                // Flips the model's favorite between "yes" and "no", writes it to the database,
                // then updates the icon and redraws.
                holder.iconFav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (contactModel.isFavorite()) {
                            contactModel.setFavorite("no");
                        } else {
                            contactModel.setFavorite("yes");
                        }
                        contactsMapper.updateFavorite(contactModel.getFavorite(), contactModel.getCashewnutId());
                        holder.iconFav.setImageResource(contactModel.isFavorite() ? R.drawable.ic_star_selected : R.drawable.ic_star_border);
                        notifyDataSetChanged();
                    }
                });

                // The listener and tag are set before setChecked, so the listener reads this row's
                // position when setChecked fires it.
                holder.chkbox.setOnCheckedChangeListener(myCheckChangList);
                holder.chkbox.setTag(position);
                holder.chkbox.setChecked(contactModel.ischeckedflag);
                // Selected rows get the action-mode highlight color; every other row is drawn
                // transparent.
                vi.setBackgroundColor(mSelectedItemsIds.get(position) ? AppConfiguration.ACTIONMODE_SELECTIONCOLOR : Color.TRANSPARENT);
            }
            if (vi != null) {
                return vi;
            } else {
                return null;
            }
        }

        private class HeaderViewHolder {
            TextView text;
        }

        private class ViewHolder {

            ImageView icon;
            TextView name;
            ImageView iconFav;
            TextView cashewnutID;
            CheckBox chkbox;
        }

        private class StaticViewHolder {
            TextView name;
            TextView requestCountView;
        }

        ContactsModel getselectedposition(int position) {
            return getItem(position);
        }

        /**
         * Collects models whose checkbox flag is set, in list order.
         */
        public ArrayList<ContactsModel> getcheckedposition() {
            ArrayList<ContactsModel> selectedlist = new ArrayList<ContactsModel>();
            for (ContactsModel p : arraylist) {
                if (p.ischeckedflag) {
                    {
                        selectedlist.add(p);
                    }
                }
            }
            return selectedlist;
        }

        /**
         * Rewrites the adapter's list from list. A non-blank query keeps only normal contacts
         * whose name or id contains it, compared in lower case with the default locale. A blank
         * query copies everything back, static rows included. list must be a different object from
         * arraylist, since arraylist is cleared before list is read.
         */
        public void filter(ArrayList<ContactsModel> list, String charText) {
            if (list == null)
                return;
            try {
                charText = charText.toLowerCase(Locale.getDefault());
                if (charText.trim().length() > 0) {
                    arraylist.clear();
                    for (ContactsModel contacts : list) {
                        String model = contacts.getFirstName();
                        String cashewnutID = contacts.getCashewnutId();
                        if (contacts.getListItemType() < 1 && (model.toLowerCase(Locale.getDefault()).contains(charText) || cashewnutID.toLowerCase(Locale.getDefault()).contains(charText))) {
                            arraylist.add(contacts);
                        }
                    }
                } else {
                    arraylist.clear();
                    arraylist.addAll(list);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 100 && contactsModel != null) {
            String fav = DBContactsMapper.getInstance().getFavoriteStatus(contactsModel.getCashewnutId());
            contactsModel.setFavorite(fav);
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Shows a progress dialog, builds the group off the UI thread, and opens the group
     * conversation only if an intent came back and the fragment is still attached to an activity.
     */
    private class GroupCreateTask extends AsyncTask<Object, Void, Intent> {
        @Override
        protected void onPreExecute() {
            ProgressController.showProgressDialog(getActivity());
        }

        @Override
        protected Intent doInBackground(Object... args) {
            ArrayList<ContactsModel> list = (ArrayList<ContactsModel>) args[0];
            return create(list);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            ProgressController.dismissProgressDialog();
            if (intent != null) {
                try {
                    if (getActivity() != null) {
                        startActivityForResult(intent, 100);
                    }
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
        }

        /**
         * Offline, posts a toast to the UI thread and returns null. Otherwise the group is named
         * after the selection size, for example 3 contacts give "3 Recipients". Members are the
         * user's id followed by each selected id not already present. The group is stored locally
         * and sent, then the stored row is polled for its server id. An empty selection or a poll
         * that never sees a server id returns null.
         */
        private Intent create(ArrayList<ContactsModel> list) {
            try {
                if (!CashewnutApplication.isNetworkConnected()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                CashewnutApplication.showShortToast(context, getString(R.string.sender_network_unavailable));
                            }
                        });
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                } else {
                    String groupName = "";
                    int count = list.size();
                    groupName = count + " Recipients";
                    if (groupName.equals("") || list == null || list.size() < 1) {
                        return null;
                    }
                    JSONArray members = new JSONArray();
                    members.put(cashewnutId);
                    for (int i = 0; i < list.size(); i++) {
                        String recipientID = list.get(i).getCashewnutId();
                        if (getStringIndexOfJSONArray(members, recipientID) < 0) {
                            members.put(recipientID);
                        }
                    }
                    GroupModel model = new GroupModel();
                    model.setGroupName(groupName);
                    model.setOwner(cashewnutId);
                    model.setMembers(members);
                    int groupId = (int) DBGroupsMapper.getInstance().insert(model);
                    model.setGroupId(groupId);
                    model.setOperation(0);
                    SenderHandler.getInstance().sendGroup(model);

                    // poll up to nine times for the server-assigned group id
                    int i = 0;
                    String groupServerId = null;
                    while (true) {
                        if (i++ > 8) {
                            break;
                        }
                        Thread.sleep(2000);
                        groupServerId = getGroupDetails("" + groupId);
                        if (groupServerId != null && !groupServerId.equals("")) {
                            break;
                        }
                    }

                    if (groupServerId != null && !groupServerId.equals("")) {
                        // The server group id serves as both the thread id and the group id of the
                        // conversation.
                        Intent i_group_view = new Intent(context, ConversationViewActivity.class);
                        i_group_view.putExtra("from", cashewnutId);
                        i_group_view.putExtra("to", "");
                        i_group_view.putExtra("threadId", groupServerId);
                        i_group_view.putExtra("groupId", groupServerId);
                        i_group_view.putExtra("filePath", filePath);
                        i_group_view.putExtra("mimeType", mimeType);
                        i_group_view.putExtra("forwarded_message", msg);

                        return i_group_view;
                    }
                }
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return null;
        }

        /**
         * Linear scan with equals against each stored element, returning the first index or -1. A
         * read error on one element is logged and the scan continues.
         */
        int getStringIndexOfJSONArray(JSONArray array, String x) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    if (x.equals(array.get(i))) {
                        return i;
                    }
                } catch (JSONException e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
            return -1;
        }

        /**
         * Returns the stored group's server id, or null while it is null or empty, or when groupId
         * is null or blank.
         */
        private String getGroupDetails(String groupId) {
            String serverGroupId = null;
            if (groupId != null && !groupId.trim().equalsIgnoreCase("")) {
                GroupModel m = DBGroupsMapper.getInstance().getGroup(groupId, false);
                if (m.getServerGroupId() != null && !m.getServerGroupId().equals("")) {
                    serverGroupId = m.getServerGroupId();
                }
            }
            return serverGroupId;
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contacts_actionmode_menu,
                    menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Walks the selection from the highest key down, so the models are gathered in
                // reverse list order. The action mode is left open while the group task runs.
                case R.id.createpGroup:
                    ArrayList<ContactsModel> selection = new ArrayList<>();
                    try {
                        SparseBooleanArray selected = listAdapter
                                .getSelectedIds();
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                ContactsModel model = listAdapter.getItem(selected.keyAt(i));
                                selection.add(model);
                            }
                        }
                        GroupCreateTask task = new GroupCreateTask();
                        task.execute(selection);
                    } catch (Exception e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listAdapter.removeSelection();
            mActionMode = null;
        }
    }

    /**
     * Runs addToList off the UI thread; its parameters are not read.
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    /**
     * Shows a non-cancelable wait dialog, posts the password to the profile endpoint built from
     * the account id and the recipient id, and returns the response text, or "" if the request
     * throws. An empty or malformed reply fails to parse, and the JSONException is logged.
     */
    private class CheckIdOnServer extends AsyncTask<String, Void, String> {
        protected ProgressDialog _pd;
        String torrevexID = "";
        String recipientID = "";
        String password = "";

        @Override
        protected void onPreExecute() {
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }

        @Override
        protected String doInBackground(String... arg0) {
            torrevexID = arg0[0];
            password = arg0[1];
            recipientID = arg0[2];
            String resultString = "";
            try {
                String contactsURL = AppConfiguration.STHITHIAPI + "/user/" + torrevexID + "/otheruser/cashewnut/" + recipientID + "/getprofile/";
                TorrevexHttpConnection sender = new TorrevexHttpConnection();
                resultString = sender.sendPost(contactsURL, new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair[]{new BasicNameValuePair("password", password)})));
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return resultString;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jObj = new JSONObject(result);
                Integer status = (Integer) jObj.get("status");
                String name = "";
                String phone = "";
                String email = "";
                // Status 0 stores the profile, inserting when the local record has no first name
                // and updating it otherwise. Status 30002 shows the not-exist message, and any
                // other status does nothing.
                if (status == 0) {
                    name = jObj.getString("name");
                    phone = jObj.getString("phone");
                    email = jObj.getString("email");
                    DBContactsMapper mapper = DBContactsMapper.getInstance();
                    ContactsModel model = mapper.getContact(recipientID);
                    if (model.getFirstName() == null || model.getFirstName().trim().length() < 1) {
                        mapper.insert(recipientID, name, phone, email);
                    } else {
                        mapper.update(recipientID, name, phone, email);
                    }
                } else if (status == 30002)
                    CashewnutApplication.showShortToast(getActivity(), getString(R.string.message_compose_not_exist));
            } catch (JSONException e) {
                TorrevexLog.i(TAG + e.getMessage());
            } finally {
                // The wait dialog is dismissed in finally, so it closes even when parsing fails.
                _pd.dismiss();
            }
        }
    }

    /**
     * Sends the stored contact ids to AccountHandler to refresh them from the server.
     */
    private class ContactsUpdateTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        protected ProgressDialog _pd;
        ArrayList<String> CashewnutIdList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... arg0) {
            CashewnutIdList = arg0[0];
            // Starts as true and stays true if the call throws, so the list is still reloaded
            // after an error.
            boolean result = true;
            try {
                result = AccountHandler.getInstance().getAllContactsFromSthithi(torrevexId, password, CashewnutIdList);
            } catch (Exception e) {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return result;
        }

        /**
         * A true result reloads the list from the database. The refresh spinner is stopped in
         * every case.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                addToList();
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
