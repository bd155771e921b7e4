/*
 * Lets the user look up other users by a phone number or email address and send them contact
 * requests. A click on the search button validates the text and starts SearchTask, which builds a
 * JSON query, calls AccountHandler on a background thread and hands the reply to addToList.
 * addToList groups the returned suggestions by server name into map and appends each new name to
 * contactsList, the list bound to ComposeContactsListAdapter. Each row reads its suggestions back
 * from map by name to set its invite button and, on click, sends one request per suggestion. Home
 * and Back both finish the activity with result code 107.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.jsonModel.ContactsJson;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleContactSearch extends CashewnutActivity {

    private static final int REQUEST_PICK_CONTACT = 12;
    static Uri uri;
    /**
     * Static reference to the live instance, used for the completion toast in SearchTask and
     * cleared in onDestroy.
     */
    public static Context context = null;

    ListView listView;

    private ComposeContactsListAdapter contactsAdapter;

    Intent i = null;

    String receipientID = null;
    EditText receipientText;
    Button searchContact;
    TextView title;

    String adapterFrom;
    EditText messageBody;

    String filePath = "";
    String mimeType = "";
    /**
     * Server names shown in the list, one per row; it is the same object the adapter wraps, and
     * each name is a key into map.
     */
    ArrayList<String> contactsList = new ArrayList<String>();

    ArrayList<String> phoneCashewList = new ArrayList<String>();
    ArrayList<String> emailCashewList = new ArrayList<String>();
    /**
     * Server name to the suggestions returned under it; filled by addToList and read by getView
     * both to pick the button state and to send requests.
     */
    HashMap<String, ArrayList<ContactSuggestionsModel>> map = new HashMap<String, ArrayList<ContactSuggestionsModel>>();
    HashMap<String, Integer> statusMap = new HashMap<String, Integer>();

    /**
     * Static, and loaded only when still blank, so once set it carries over to later instances of
     * this activity.
     */
    private static String cashewnutId = "";
    private String torrevexId = "";
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.search_contact);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            idleTime = System.currentTimeMillis();

            i = getIntent();

            context = SingleContactSearch.this;

            contactsAdapter = new ComposeContactsListAdapter(
                    SingleContactSearch.this, R.layout.search_item, contactsList);

            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(contactsAdapter);
            listView.getDrawingCache(false);
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0);

            searchContact = (Button) findViewById(R.id.searchContact);
            receipientText = (EditText) findViewById(R.id.emailorphone);
            title = (TextView) findViewById(R.id.title);


            title = (TextView) findViewById(R.id.title);

            searchContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Old results are cleared before validation, so even a rejected input empties
                    // the list.
                    contactsList.clear();
                    contactsAdapter.notifyDataSetChanged();

                    String phoneOrEmail = receipientText.getText().toString().trim()
                            .toLowerCase();
                    if (phoneOrEmail == null && phoneOrEmail.equals("")) {
                        receipientText.setError(getString(R.string.search_contact_error));
                        receipientText.requestFocus();
                    } else if (phoneOrEmail.length() < 7) {
                        receipientText.setError(getString(R.string.search_contact_error));
                        receipientText.requestFocus();
                    } else {
                        if (!CashewnutApplication.isNetworkConnected()) {
                            CashewnutApplication.showShortToast(getApplicationContext(),
                                    getString(R.string.sender_network_unavailable));
                        } else {

                            (new SearchTask()).execute(phoneOrEmail);

                        }
                    }
                }
            });

            if (cashewnutId == null || cashewnutId.trim().equals("")) {
                cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            }

            // SearchTask sends these credentials with the lookup; if an earlier step in this block
            // throws, they keep their initial values.
            TorrevexDataModel torrevexData = ProfileStore.getInstance().getTorrevexData();
            torrevexId = torrevexData.getTorrevexId();
            password = torrevexData.getPassword();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both checks use the platform's android.util.Patterns expressions, and matches() requires the
     * whole input to fit, not just part of it.
     */
    boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    boolean isPhoneNumberValid(CharSequence phone) {
        return android.util.Patterns.PHONE.matcher(phone).matches();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
    	super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                setResult(RESULT_OK);
                // The later setResult overrides the earlier one, so the caller receives 107.
                setResult(107);
                finish();

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Row adapter over server names; each row needs map to hold an entry for its name, since
     * getView iterates that entry's list.
     */
    public class ComposeContactsListAdapter extends ArrayAdapter<String> {
        private Context context;
        private int layoutResourceId;
        private List<String> items;

        public ComposeContactsListAdapter(Context context, int layoutResourceId,
                                          List<String> items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, so every notifyDataSetChanged rebuilds the
            // button state from the database lookup.
            View rowView = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);

            final Button inviteBtn = (Button) rowView.findViewById(R.id.inviteButton);
            inviteBtn.setTag(position);
            ArrayList<ContactSuggestionsModel> contactSuggestions = map.get(items.get(position).toString());

            // Status stays -1 unless a suggestion's contact lookup returns 0 or 1; the first
            // suggestion giving either value decides. Lookups of 5 then 1 give status 1, so the
            // row shows the accepted label on a disabled button.
            int status = -1;
            for (int i = 0; i < contactSuggestions.size(); i++) {
                ContactSuggestionsModel cm = contactSuggestions.get(i);
                if (ContactMessageMapper.getInstance().getContactIdByCashewId(cm.getCashewId()) == 0) {
                    status = 0;
                    break;
                } else if (ContactMessageMapper.getInstance().getContactIdByCashewId(cm.getCashewId()) == 1) {
                    status = 1;
                    break;
                }
            }

            try {
                // -1 shows an enabled add button; 0 and 1 show disabled, grey labels for a sent
                // and an accepted request.
                if (status == -1) {
                    inviteBtn.setText(context.getString(R.string.add_friend));
                    inviteBtn.setVisibility(View.VISIBLE);
                    inviteBtn.setEnabled(true);

                } else if (status == 0) {
                    inviteBtn.setEnabled(false);
                    inviteBtn.setText(context.getString(R.string.req_sent));
                    inviteBtn.setTextColor(Color.GRAY);
                    inviteBtn.setVisibility(View.VISIBLE);

                } else if (status == 1) {

                    inviteBtn.setEnabled(false);
                    inviteBtn.setText(context.getString(R.string.req_accepted));
                    inviteBtn.setTextColor(Color.GRAY);
                    inviteBtn.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CashewnutApplication.isNetworkConnected()) {
                        try {
                            // One request is sent per suggestion under this server name, using the
                            // phone number when it is non-blank and the email otherwise; the final
                            // boolean passed to constructMessage is true on the phone path and
                            // false on the email path.
                            ArrayList<ContactSuggestionsModel> cashewnutModels = map.get(items.get(position).toString());
                            for (int i = 0; i < cashewnutModels.size(); i++) {
                                ContactSuggestionsModel cm = cashewnutModels.get(i);
                                if (cm.getPhoneNumber() != null && !cm.getPhoneNumber().trim().equals("")) {

                                    ContactMessageModel message = SenderHandler.getInstance()
                                            .constructMessage(cashewnutId, cm.getCashewId(),
                                                    cm.getPhoneNumber(), cm.getServerName(), true);

                                    // A null message is skipped and the loop moves on to the next
                                    // suggestion.
                                    if (message != null) {

                                        sendRequest(message);
                                    }

                                } else {

                                    ContactMessageModel message = SenderHandler.getInstance()
                                            .constructMessage(cashewnutId, cm.getCashewId(),
                                                    cm.getEmailId(), cm.getServerName(),
                                                    false
                                            );

                                    if (message != null) {

                                        sendRequest(message);
                                    }

                                }

                            }
                            // The button changes at once, but notifyDataSetChanged then rebuilds
                            // the row, so what shows afterwards comes from the status lookup in
                            // getView.
                            inviteBtn.setEnabled(false);
                            inviteBtn.setText(context.getString(R.string.req_sent));
                            inviteBtn.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        CashewnutApplication.showShortToast(CashewnutApplication.app.getApplicationContext(),
                                getString(R.string.no_interner_connection));

                    }
                }
            });

            ImageView imageView = (ImageView) rowView.findViewById(R.id.contact_image);
            // The first character of the server name gives both the avatar letter and its color,
            // so names sharing a first letter share a color; the name must be non-empty.
            String firstLetter = items.get(position).toString().substring(0, 1);

            int color = ColorGenerator.MATERIAL.getColor(firstLetter);
            TextDrawable drawable = TextDrawable.builder()
                    .buildRound(firstLetter, color);

            TextView textView = (TextView) rowView.findViewById(R.id.name);
            textView.setText(items.get(position).toString());
            imageView.setImageDrawable(drawable);
            rowView.setTag(position);

            return rowView;
        }
    }

    /**
     * Runs the server lookup off the main thread; onPreExecute shows a progress dialog that
     * onPostExecute dismisses.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {

        protected ProgressDialog _pd;

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                String receipientMail = params[0].trim().toLowerCase();
                JSONObject patObject = new JSONObject();
                JSONArray phoneArray = new JSONArray();
                JSONArray emailArray = new JSONArray();
                // The phone pattern is tried first, so text matching both patterns goes only into
                // the phone array; text matching neither returns an empty string, which
                // onPostExecute treats as a failed search.
                if (!receipientMail.equals("") && isPhoneNumberValid(receipientMail)) {
                    phoneArray.put(receipientMail);


                } else if (!receipientMail.equals("") && isEmailValid(receipientMail)) {
                    emailArray.put(receipientMail);

                } else {
                    return "";
                }

                // Both keys are always sent, one array holding the single input and the other
                // empty; 9876543210 gives {"phone":["9876543210"],"email":[]}.
                patObject.put("phone", phoneArray);
                patObject.put("email", emailArray);

                String name = patObject.toString();


                // The reply string is returned unchanged and parsed later in addToList; an
                // exception here leaves response at its initial empty value.
                response = AccountHandler.getInstance().getCashewId(torrevexId, password, name);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;

        }

        @Override
        protected void onPostExecute(String s) {
            try {

                System.out.println("The response from json string is :" + s);
                // A null or empty reply sets the input error and leaves the list empty; otherwise
                // the reply is parsed and a completion toast is shown.
                if (s == null || s.equals("")) {
                    receipientText.setError(getString(R.string.search_contact_error));
                    receipientText.requestFocus();
                } else {
                    addToList(s);

                    CashewnutApplication.showLongToast(context, getString(R.string.search_completed));
                }

                _pd.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void addToList(final String response) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                    	System.out.println("ttt --------------------------");
                        JSONObject object = new JSONObject(response);
                        // The reply must hold a contacts object; a missing key or malformed text
                        // throws JSONException and abandons the whole update with map and
                        // contactsList unchanged.
                        JSONObject contactsObject = object.getJSONObject("contacts");
                        Map<String, ContactSuggestionsModel> emailsContact = ContactsJson.getContactsModelFromEmail(contactsObject, null);
                        // The email-derived map is passed into the number parser; the number
                        // result is walked first and the email map second.
                        Map<String, ContactSuggestionsModel> suggestions = ContactsJson.getContactsModelFromNumber(contactsObject, emailsContact);
                        // map is cleared only after parsing succeeds; contactsList was already
                        // emptied by the click handler.
                        map.clear();

                        if (suggestions != null) {
                            for (Map.Entry<String, ContactSuggestionsModel> entry : suggestions.entrySet()) {
                                try {
                                    ContactSuggestionsModel suggestion = entry.getValue();
                                    // A server name is added to contactsList only when first seen,
                                    // so several suggestions under one name make a single row; two
                                    // suggestions from server S add one row whose list holds both.
                                    if (map.get(suggestion.getServerName()) == null) {
                                        map.put(suggestion.getServerName(), new ArrayList<ContactSuggestionsModel>());
                                        contactsList.add(suggestion.getServerName());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                contactsAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                map.get(suggestion.getServerName()).add(suggestion);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                        // Email suggestions are grouped by the same rule, joining any row the loop
                        // above already created for their server name.
                        if (emailsContact != null) {
                            for (Map.Entry<String, ContactSuggestionsModel> entry : emailsContact.entrySet()) {
                                try {
                                    ContactSuggestionsModel suggestion = entry.getValue();
                                    if (map.get(suggestion.getServerName()) == null) {
                                        map.put(suggestion.getServerName(), new ArrayList<ContactSuggestionsModel>());
                                        contactsList.add(suggestion.getServerName());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                contactsAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                
                                
                                map.get(suggestion.getServerName()).add(suggestion);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        protected void onPreExecute() {
            Resources res = getResources();
            // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
            // dismisses it.
            _pd = ProgressDialog.show(SingleContactSearch.this, "", res.getString(R.string.searchin_on_server), true, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like home: the activity finishes with result 107 and the event is
        // consumed, so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(RESULT_OK);
                setResult(107);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The static context is cleared only if it still points at this instance, so a newer
        // instance that has already replaced it keeps its reference.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

}
