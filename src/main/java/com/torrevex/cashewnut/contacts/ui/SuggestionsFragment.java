/*
 * Shows a list of device contacts that the server matched from the user's phone numbers and email
 * addresses, each with an acceptance status. SearchTask reads numbers and emails from the Contacts
 * provider, posts them with the stored email and password, writes the returned matches into the
 * phone, email and suggestion tables, and then calls updateDB. updateDB rewrites acceptance
 * statuses on a worker thread and posts loadSuggestionsList. That method rebuilds contacts_names
 * from the suggestion table, resolving each name through setContact. contacts_names is the list
 * shared with the adapter, and changes to it are followed by notifyDataSetChanged.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.ContactsDataReceiver;
import com.torrevex.cashewnut.contacts.ContactsRecord;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.database.mapper.ContactSuggestionsMapper;
import com.torrevex.cashewnut.contacts.database.mapper.EmailIdMapper;
import com.torrevex.cashewnut.contacts.database.mapper.PhoneNumberMapper;
import com.torrevex.cashewnut.contacts.jsonModel.ContactsJson;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner SearchTask and the posted runnables reach the views, the adapter and contacts_names
 * through this instance, so they depend on onCreateView having set those up first.
 */
public class SuggestionsFragment extends Fragment {
    private static final String TAG = "SuggestionsFragment";
    SuggestionsAdapter contactsAdapter = null;
    /**
     * Backing list given to the adapter in onCreateView; loadSuggestionsList clears and refills it
     * and setContact appends to it, each followed by notifyDataSetChanged.
     */
    ArrayList<ContactsRecord> contacts_names = new ArrayList<>();
    int value = 0;
    SwipeRefreshLayout swipeRefreshLayout;
    View rootView = null;
    private TextView nosuggestions;
    Button button;
    /**
     * Set to true by every isContactsSyncTrue call and back to false by SearchTask.onPostExecute,
     * so only the first search after the view is created shows the progress dialog and takes the
     * branch that dismisses it.
     */
    boolean isFirstTime = false;
    ListView mListView;
    private static String cashewnutId = "";
    /**
     * In the normal path each call starts one SearchTask. When the stored flag is true, the task
     * runs only with a network connection, and false is then stored. When the flag is false, the
     * task runs at the end with no network check. If the try throws before firstTime is read,
     * firstTime stays false and the search still starts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean firstTime = false;
        try {
            rootView = inflater.inflate(R.layout.invite_contact_list, container, false);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_suggestions_swipe_refresh_layout);
            nosuggestions=(TextView) rootView.findViewById(R.id.no_suggestion);
            setHasOptionsMenu(true);
            // Also sets isFirstTime to true, so the next SearchTask shows its progress dialog.
            firstTime = isContactsSyncTrue();
            if (firstTime) {
                if(CashewnutApplication.isNetworkConnected()){
                    SearchTask inviteTask = new SearchTask();
                    inviteTask.execute("");
                    // Stored only after a task was started, so a first launch without network
                    // leaves the flag true and the next onCreateView takes this branch again.
                    saveSyncStatus(false);
                }else{
                    CashewnutApplication.showShortToast(getActivity().getApplicationContext(), getString(R.string.sender_network_unavailable));
                }
            }
            mListView = (ListView) rootView.findViewById(R.id.list);
            contactsAdapter = new SuggestionsAdapter(getActivity(), R.layout.suggestion_item, contacts_names);
            mListView.setAdapter(contactsAdapter);

            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try{
                        // Without a network the spinner is stopped here; with one,
                        // SearchTask.onPostExecute stops it in both of its branches.
                        if(CashewnutApplication.isNetworkConnected()){
                            SearchTask inviteTask = new SearchTask();
                            inviteTask.execute("");
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }catch (Exception ex){
                        if (TorrevexLog.isLoggingEnabled){
                            TorrevexLog.i(TAG+ex.getMessage());
                        }
                    }
                }
            });
            // Shows what is already in the suggestion table before any search result arrives; its
            // Handler is created on the main thread here, so the rebuild runs there.
            loadSuggestionsList();
        }catch (Exception ex){
            if (TorrevexLog.isLoggingEnabled){
                TorrevexLog.i(TAG+ex.getMessage());
            }
        }
        // Runs when the stored flag was already false, or when the try failed before reading it;
        // unlike the first-time path there is no network check.
        if (!firstTime) {
            SearchTask inviteTask = new SearchTask();
            inviteTask.execute("");
        }
        return rootView;
    }
    /**
     * Rewrites acceptance statuses on a worker thread and then reloads the list. The Handler is
     * created on the calling thread before the worker starts, so the caller needs a Looper;
     * onPostExecute runs on the main thread. The final reload is posted back to that thread.
     */
    private void updateDB(){
        final Handler handler = new Handler();
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor2 = null;
                // For each cashew id from DBContactsMapper, the device contact is looked up first
                // by phone, then by email; a hit in either sets acceptance status 1 on the
                // suggestion with that contact id.
                List<String> cashewIds = DBContactsMapper.getInstance().getCashewIdList();
                try {
                    if (cashewIds.size()>0) {
                        for (int i = 0; i < cashewIds.size(); i++) {
                            String userId = cashewIds.get(i);
                            String contactId = PhoneNumberMapper.getInstance().getContactIdByCashewId(userId);
                            if (contactId != null && !contactId.equals("")){
                                ContactSuggestionsModel userModel = new ContactSuggestionsModel();
                                if (TorrevexLog.isLoggingEnabled) {
                                    TorrevexLog.i(TAG + ":" + contactId);
                                }
                                userModel.setAcceptanceStatus(1);
                                userModel.setContactId(contactId);
                                ContactSuggestionsMapper.getInstance().update(userModel, contactId);
                            }else{
                                // Tried only when the phone lookup gave null or an empty string;
                                // the returned value is used as the contact id.
                                String emailId = EmailIdMapper.getInstance().getContactIdByCashewId(userId);
                                if (emailId != null && !emailId.equals("")){
                                    ContactSuggestionsModel userModel = new ContactSuggestionsModel();
                                    if (TorrevexLog.isLoggingEnabled) {
                                        TorrevexLog.i(TAG + ":" + emailId);
                                    }
                                    userModel.setAcceptanceStatus(1);
                                    userModel.setContactId(emailId);
                                    ContactSuggestionsMapper.getInstance().update(userModel, emailId);
                                }
                            }
                        }
                    }
                }catch (Exception ex){
                    if (TorrevexLog.isLoggingEnabled){
                        TorrevexLog.i(TAG+ex.getMessage());
                    }
                }
                try {
                    // Second pass over ContactMessageMapper rows for argument 0, column 0 a phone
                    // and column 1 an email. It runs after the first pass, so a contact found in
                    // both ends with status 0. For example, a contact set to 1 above and found
                    // here by phone is rewritten to 0.
                    cursor2 = ContactMessageMapper.getInstance().getContactId(0);
                    int size = cursor2.getCount();
                    if (TorrevexLog.isLoggingEnabled) {
                        TorrevexLog.i(TAG+"The size of cursor is :" + size);
                    }
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        do {
                            String phoneId = cursor2.getString(0);
                            String emailId = cursor2.getString(1);
                            // The phone column wins. Email is read only when phone is null or
                            // empty, so a row with both is resolved by phone alone, and a phone
                            // that maps to no contact is not retried by email.
                            if (phoneId != null && !phoneId.equals("")) {
                                String contactId = PhoneNumberMapper.getInstance().getContactIdByPhone(phoneId);
                                if (contactId != null && !contactId.equals("")) {
                                    ContactSuggestionsModel userModel = new ContactSuggestionsModel();
                                    userModel.setAcceptanceStatus(0);
                                    userModel.setContactId(contactId);
                                    ContactSuggestionsMapper.getInstance().update(userModel, contactId);
                                }
                            } else if (emailId != null && !emailId.equals("")) {
                                String contactId = EmailIdMapper.getInstance().getContactIdByEmail(emailId);
                                if (contactId != null && !contactId.equals("")) {
                                    ContactSuggestionsModel userModel = new ContactSuggestionsModel();
                                    userModel.setAcceptanceStatus(0);
                                    userModel.setContactId(contactId);
                                    ContactSuggestionsMapper.getInstance().update(userModel, contactId);
                                }
                            }

                        } while (cursor2.moveToNext());

                    }
                } catch (Exception ex) {
                    if (TorrevexLog.isLoggingEnabled) {
                        TorrevexLog.i(TAG+ex.getMessage());
                    }
                } finally {
                    // The cursor is closed even when the loop throws; a failure while closing is
                    // only logged.
                    try {
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                    } catch (Exception ex) {
                        if (TorrevexLog.isLoggingEnabled) {
                            TorrevexLog.i(TAG + ex.getMessage());
                        }
                    }
                }
                // Posted to the thread that called updateDB so that loadSuggestionsList creates
                // its Handler there; it runs after both passes, even if either pass threw.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadSuggestionsList();
                    }
                });
            }
        });
        tr.start();
    }
    /**
     * Reads boolean "contacts" from the private "contacts" preferences, defaulting to true, so it
     * reports true until saveSyncStatus(false) has been committed. It sets isFirstTime on every
     * call, whatever the stored value.
     */
    public boolean isContactsSyncTrue() {
        isFirstTime=true;
        SharedPreferences contactsPref = CashewnutApplication.app.getSharedPreferences("contacts",0);
        boolean firstTime = contactsPref.getBoolean("contacts",true);
        return firstTime;
    }
    /**
     * Writes with commit(), which blocks the calling thread until the value is stored; the
     * returned success flag is not checked.
     */
    public void saveSyncStatus(boolean status) {
        SharedPreferences contactsPref = CashewnutApplication.app.getSharedPreferences("contacts",0);
        SharedPreferences.Editor editor = contactsPref.edit();
        editor.putBoolean("contacts", status);
        editor.commit();
    }


    /**
     * Rebuilds contacts_names from the suggestion table. The work is posted to a Handler on the
     * calling thread, so it runs later on that thread. That is the main thread from onCreateView
     * and from updateDB's post, and every Contacts provider query made by setContact runs there
     * too.
     */
    private void loadSuggestionsList(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // Cleared first so a reload replaces the records, including those appended by
                    // setContact during a search, instead of adding duplicates.
                    contacts_names.clear();
                    cursor = ContactSuggestionsMapper.getInstance().getContactsData();
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Column 1 holds the contact id and column 2 the acceptance status; a
                            // row whose contact has no phone or email entry adds nothing.
                            String contactId = cursor.getString(1);
                            int acceptanceStatus = cursor.getInt(2);
                            setContact(contactId, acceptanceStatus);
                        } while (cursor.moveToNext());
                    }
                    // Sorted by cashew name with String.compareTo, which is case-sensitive:
                    // uppercase letters sort before lowercase, so "Zoe" comes before "adam".
                    Collections.sort(contacts_names, new Comparator<ContactsRecord>() {
                        public int compare(ContactsRecord one, ContactsRecord other) {
                            return one.getCashewName().compareTo(other.getCashewName());
                        }
                    });
                    // runOnUiThread runs the notify at once when already on the main thread, as it
                    // is when this runnable was posted from there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactsAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    // Logged without the isLoggingEnabled check used in the other methods.
                    TorrevexLog.i(TAG+ex.getMessage());
                } finally {
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        TorrevexLog.i(TAG + ex.getMessage());
                    }
                }
            }
        });
    }
    /**
     * Resolves a contact id to a display name through the Contacts provider and appends one
     * ContactsRecord with the given status. A null or blank id adds nothing. The name comes from
     * the contact's first phone row when it has any, otherwise from its first email row; with
     * neither, nothing is added. Duplicates are not checked, so two calls for one id add two
     * records.
     */
    private void setContact(String contactId,int acceptanceStatus){
        Cursor pCur = null;
        Cursor emailCur = null;
        try {
            if (contactId != null) {
                if (!contactId.trim().equals("")) {
                    ContentResolver cr = CashewnutApplication.app.getContentResolver();
                    pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactId},
                            null);
                    emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);
                    // Both cursors are queried before this check but only one is read; the phone
                    // name is trimmed, the email name is used as the provider returns it.
                    if (pCur.getCount() > 0) {
                        if (pCur.moveToNext()) {
                            String phone = pCur
                                    .getString(pCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            ContactsRecord contactsRecord = new ContactsRecord(phone.trim());
                            contactsRecord.setAcceptanceStatus(acceptanceStatus);
                            contactsRecord.setContactId(contactId);
                            contacts_names.add(contactsRecord);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactsAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        if (emailCur.moveToNext()) {
                            String emailId = emailCur.getString(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                            ContactsRecord contactsRecord = new ContactsRecord(emailId);
                            contactsRecord.setAcceptanceStatus(acceptanceStatus);
                            contactsRecord.setContactId(contactId);
                            contacts_names.add(contactsRecord);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactsAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }catch (Exception ex){
            TorrevexLog.i(TAG+ex.getMessage());
        } finally {
            // Both cursors are closed here whether a record was added, skipped, or a query threw.
            try {
                if (emailCur != null) {
                    emailCur.close();
                }
                if (pCur != null) {
                    pCur.close();
                }
            }catch (Exception ex){
                TorrevexLog.i(TAG+ex.getMessage());
            }
        }
    }
    /**
     * Uses the activity's menu inflater rather than the one passed in; both inflate
     * R.menu.contacts_invite into the same menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.contacts_invite, menu);
    }
    /**
     * Returns true for every item, including ones not handled below, so all are reported as
     * consumed. The sync item starts a search without the network check that swipe-to-refresh
     * makes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set before finish() so the calling activity receives RESULT_OK.
                getActivity().setResult(getActivity().RESULT_OK);
                getActivity().finish();
                break;
            case R.id.sync:
                SearchTask inviteTask = new SearchTask();
                inviteTask.execute("");
                break;
        }
        return true;
    }
    /**
     * Sends the device's phone numbers and emails to the server off the main thread, then stores
     * the matches on the main thread. phoneNumbers and emailAddresses are filled in doInBackground
     * and read in onPostExecute to turn a matched number or email back into a device contact id.
     */
    private class SearchTask extends AsyncTask<String,Void,String> {
        HashMap<String, String> phoneNumbers = null;
        HashMap<String, String> emailAddresses = null;
        protected ProgressDialog progressDialog;
        @Override
        protected void onPreExecute(){
            // Only the first search after isContactsSyncTrue shows the dialog, which is
            // indeterminate and not cancelable; each task is a new instance, so progressDialog
            // stays null otherwise.
            if(isFirstTime){
                try {
                    Resources resources = getActivity().getResources();
                    progressDialog = ProgressDialog.show(getActivity(), "", resources.getString(R.string.searchin_on_server), true, false);
                }catch (Exception ex){
                    TorrevexLog.i(TAG+ex.getMessage());
                }
            }
        }
        @Override
        protected String doInBackground(String... params){
            JSONObject jsonObj = null;
            String str_profiles = "";
            try{
                ContactsDataReceiver contactsDataReceiver = new ContactsDataReceiver();
                ContentResolver cr = CashewnutApplication.app.getContentResolver();
                // Two separate cursors over the same contacts are opened, one for each
                // ContactsDataReceiver call.
                Cursor emailCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                emailAddresses = contactsDataReceiver.getContactsEmailIds(cr, emailCursor);
                Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                phoneNumbers = contactsDataReceiver.getContactPhoneNumbers(cr, cursor);
                jsonObj = ContactsJson.setContactsModel(phoneNumbers,emailAddresses);
                if (TorrevexLog.isLoggingEnabled) {
                    TorrevexLog.i(TAG+"The JSON STRING IS :"+ jsonObj);
                }
                TorrevexDataModel model =  ProfileStore.getInstance().getTorrevexData();
                String torrevexId = model.getEmail();
                String password = model.getPassword();
                // Sends the JSON built from both maps with the email and password from
                // ProfileStore; the raw response string is what onPostExecute parses.
                String result = AccountHandler.getInstance().getCashewId1(torrevexId, password, jsonObj);
                // The response is stored before the dismiss call, so if dismiss throws, the catch
                // below still leaves it to be returned. progressDialog is null when no dialog was
                // shown.
                str_profiles = result;
                progressDialog.dismiss();
                if (TorrevexLog.isLoggingEnabled) {
                    TorrevexLog.i(TAG+"The response from json string is :"+ jsonObj);
                }

            }catch (Exception ex){
                TorrevexLog.i(TAG+ex.getMessage());
            }
            // An empty string means the contact query or the server call threw before the response
            // was stored; onPostExecute then skips all parsing.
            return str_profiles;
        }
        @Override
        protected void onPostExecute(String json) {
            // For an empty response nothing is stored and updateDB is not called, but the view
            // state below is still updated.
            if (!json.equals("")) {
                try {
                    JSONObject response = new JSONObject(json);
                    // Matches are stored only when status is 0, but any parsed status falls
                    // through to updateDB. A response without a status field throws JSONException
                    // and skips updateDB.
                    int status = response.getInt("status");
                    if (status == 0) {
                        JSONObject contacts = response.getJSONObject("contacts");
                        // The email map is built first and handed to the number builder; only the
                        // map values are used below.
                        Map<String, ContactSuggestionsModel> contactsModelFromEmail = ContactsJson.getContactsModelFromEmail(contacts, null);
                        Map<String, ContactSuggestionsModel> contactsModelFromNumber = ContactsJson.getContactsModelFromNumber(contacts, contactsModelFromEmail);
                        if (contactsModelFromNumber != null && contactsModelFromNumber.size() > 0) {
                            Iterator iterator = contactsModelFromNumber.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                // Each entry has its own try, so a failing entry is logged and the
                                // loop moves on to the next one.
                                try {
                                    ContactSuggestionsModel userModel = (ContactSuggestionsModel) entry.getValue();
                                    // phoneNumbers maps a number back to the device contact id; a
                                    // number not gathered in this search gives null and the entry
                                    // is skipped.
                                    String contactId = phoneNumbers.get(userModel.getPhoneNumber());
                                    if (contactId != null) {
                                        userModel.setRequestId(contactId);
                                        userModel.setContactId(contactId);
                                        String number = userModel.getPhoneNumber();
                                        userModel.setPhoneNumber(number);
                                        // Both statuses start at -1 for a new match; updateDB may
                                        // later set the acceptance status to 1 or 0.
                                        userModel.setIndividualStatus(-1);
                                        userModel.setAcceptanceStatus(-1);
                                        // A phone row is inserted only when none exists for this
                                        // number and cashew id, and a suggestion row only when
                                        // none exists for this contact id. Repeated searches
                                        // therefore add no duplicate rows, and a null result from
                                        // either lookup skips that insert.
                                        Vector<ContactSuggestionsModel> vector = PhoneNumberMapper.getInstance().getContactDetails(userModel.getPhoneNumber(), userModel.getCashewId());
                                        if (vector != null && vector.size() == 0) {
                                            PhoneNumberMapper.getInstance().insert(userModel);
                                        }
                                        Vector<ContactSuggestionsModel> vector1 = ContactSuggestionsMapper.getInstance().getContactFromPhoneId(userModel.getContactId());
                                        if (vector1 != null && vector1.size() == 0) {
                                            if (contactId != null) {
                                                ContactSuggestionsMapper.getInstance().insert(userModel);
                                                int phoneId = ContactMessageMapper.getInstance().getContactIdByPhone(number);
                                                setContact(contactId, phoneId);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    TorrevexLog.i(TAG+ex.getMessage());
                                }
                            }
                        }
                        if (contactsModelFromEmail != null && contactsModelFromEmail.size() > 0) {
                            Iterator iterator = contactsModelFromEmail.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                try {
                                    ContactSuggestionsModel userModel = (ContactSuggestionsModel) entry.getValue();
                                    // Same steps as the phone loop, keyed by email: emailAddresses
                                    // maps an email to its device contact id.
                                    String contactId = emailAddresses.get(userModel.getEmailId());
                                    if (contactId != null) {
                                        userModel.setRequestId(contactId);
                                        userModel.setContactId(contactId);
                                        String emailId = userModel.getEmailId();
                                        userModel.setEmailId(emailId);
                                        userModel.setIndividualStatus(-1);
                                        userModel.setAcceptanceStatus(-1);
                                        Vector<ContactSuggestionsModel> vector = EmailIdMapper.getInstance().getContactDetails(userModel.getEmailId(), userModel.getCashewId());
                                        if (vector != null && vector.size() == 0) {
                                            EmailIdMapper.getInstance().insert(userModel);
                                        }
                                        // The suggestion lookup is by contact id, so a contact
                                        // already inserted through its phone number above is not
                                        // inserted again for its email.
                                        Vector<ContactSuggestionsModel> vector1 = ContactSuggestionsMapper.getInstance().getContactFromPhoneId(userModel.getContactId());
                                        if (vector1 != null && vector1.size() == 0) {
                                            if (contactId != null) {
                                                ContactSuggestionsMapper.getInstance().insert(userModel);
                                                int emailContactId = ContactMessageMapper.getInstance().getContactIdByEmail(emailId);
                                                setContact(contactId, emailContactId);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    TorrevexLog.i(TAG+ex.getMessage());
                                }
                            }
                        }
                    }
                    // updateDB returns as soon as its thread starts and reloads the list after its
                    // status changes. The reload clears the records that setContact added above
                    // and rebuilds them from the table.
                    updateDB();
                } catch (JSONException ex) {
                    TorrevexLog.i(TAG+ex.getMessage());
                }
            }
            // Only the first search dismisses the dialog; both branches stop the refresh spinner
            // and show either the list or the empty message.
            if(isFirstTime){
                isFirstTime = false;
                progressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                // The size is read now, before updateDB's reload has run, so it counts the list as
                // it stands, including records setContact just added.
                if (contacts_names.size() < 1){
                    swipeRefreshLayout.setVisibility(View.GONE);
                    nosuggestions.setVisibility(View.VISIBLE);
                }else{
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    nosuggestions.setVisibility(View.GONE);
                }
            }else{
                if (contacts_names.size() < 1){
                    swipeRefreshLayout.setVisibility(View.GONE);
                    nosuggestions.setVisibility(View.VISIBLE);
                }else{
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    nosuggestions.setVisibility(View.GONE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
