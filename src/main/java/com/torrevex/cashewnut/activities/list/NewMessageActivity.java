/*
 * Lets the user start a one-to-one conversation, either by picking a contact from a searchable
 * list or by typing a recipient id. Contacts are loaded from the local database into resultItems,
 * which the inner adapter shows directly. Typing in the recipient field filters that same list
 * against a snapshot kept in arraylist, and switches between the start-new panel and the request
 * panel depending on whether anything matched. A tapped contact opens the conversation at once. A
 * typed id is first checked by validate, then looked up on the server by CheckIdOnServer, which
 * saves the returned profile locally before opening the conversation.
 */
package com.torrevex.cashewnut.activities.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.ThreadIdGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageActivity extends CashewnutActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	ListView listView;
	ArrayList<ContactsModel> contactList;
	/**
	 * The adapter holds this exact list, and filter() clears and refills it in place, so positions
	 * from onItemClick always index the rows currently shown.
	 */
	ArrayList<ContactsModel> resultItems = new ArrayList<ContactsModel>();
	/**
	 * Snapshot of the full contact list, taken on the first non-empty query; while it is empty, no
	 * filter is active.
	 */
	ArrayList<ContactsModel> arraylist = new ArrayList<ContactsModel>();
	Set<String> ids = new HashSet<String>();
	LinearLayout startNewlayout;
	LinearLayout requestLayout;
	Button request;
	/**
	 * Holds the done menu item once onCreateOptionsMenu has run.
	 */
	MenuItem item;
	ContactsListAdapter listAdapter;
	private EditText edittextto;
	private static String TAG = "NewMessageActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_list);

		Toolbar viewById = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(viewById);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		try {

			// Records the current time in the idleTime field inherited from CashewnutActivity.
			idleTime = System.currentTimeMillis();

			listView = (ListView) findViewById(R.id.list);
			listView.getDrawingCache(false);
			listView.setScrollingCacheEnabled(false);
			listView.setCacheColorHint(Color.TRANSPARENT);

			edittextto = (EditText) findViewById(R.id.toedittext);

			startNewlayout = (LinearLayout) findViewById(R.id.StartNewlayout);

			requestLayout = (LinearLayout) findViewById(R.id.requestLayout);

			request = (Button) findViewById(R.id.request);

			contactList = new ArrayList<ContactsModel>();

			// The adapter wraps resultItems itself rather than a copy, so what addToList puts into
			// resultItems appears in the list.
			listAdapter = new ContactsListAdapter(NewMessageActivity.this,
					resultItems);
			// Must run after listAdapter is assigned, because addToList calls notifyDataSetChanged
			// on it.
			addToList();
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(this);

			request.setOnClickListener(this);
		} catch (Exception e) {

			TorrevexLog.i(TAG+e.getMessage());

		}

		edittextto.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Reads the trimmed field text instead of s, so spaces alone count as an empty
				// query.
				String a = edittextto.getText().toString().trim();
				try {

					if (a.length() > 0) {

						// The snapshot is taken only once per search, before filter() empties
						// resultItems; otherwise each new query would narrow an already filtered
						// list. Example: with 10 contacts, typing "a" keeps 4 of them, and then
						// typing "ab" filters again from all 10.
						if (arraylist.size() == 0) {

							arraylist.addAll(resultItems);
						}

						int length;

						// filter() returns the adapter's list, which is resultItems, so this is
						// the number of matches.
						length = listAdapter.filter(arraylist, a).size();

						// When nothing matches, the request panel is shown so the typed id can be
						// looked up on the server.
						if (length < 1) {

							requestLayout.setVisibility(View.VISIBLE);
							startNewlayout.setVisibility(View.GONE);

						} else {
							requestLayout.setVisibility(View.GONE);
							startNewlayout.setVisibility(View.VISIBLE);
						}

						listAdapter.notifyDataSetChanged();

					} else {

						// Clearing the field restores the full list from the snapshot and empties
						// the snapshot, so the next query takes a fresh one.
						if (arraylist.size() > 0) {

							requestLayout.setVisibility(View.GONE);
							startNewlayout.setVisibility(View.VISIBLE);
							resultItems.clear();
							resultItems.addAll(arraylist);
							listAdapter.notifyDataSetChanged();
							arraylist.clear();
						}

					}
				} catch (Exception e) {

					TorrevexLog.i(TAG+e.getMessage());

				}

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.new_compse_menu, menu);
		item = menu.findItem(R.id.done);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			// The Up button returns RESULT_OK, the same as the back key in onKeyDown.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.done:
			createConversation();

			break;
		}

		return true;
	}

	private void createConversation() {
		// The id is lowercased before validation; the pattern in validate accepts either case.
		String id = edittextto.getText().toString().trim().toLowerCase();
		if (validate(id)) {
			try{
				// Connectivity is checked before the task starts, so no progress dialog appears
				// when offline. The user's own id and password come from the inherited
				// torrevexDataModel.
				if (CashewnutApplication.isNetworkConnected()) {
					new CheckIdOnServer().execute(torrevexDataModel.getTorrevexId(),
							torrevexDataModel.getPassword(), id.toLowerCase().trim());
				} else {
					CashewnutApplication
							.showShortToast(
									getApplicationContext(),
									getString(R.string.no_interner_connection));
				}

			}catch(Exception e){
				TorrevexLog.i(TAG+e.getMessage());
			}

		} else {
			CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.message_compose_valid_recipient));
			edittextto.requestFocus();
		}
	}

	void addToList() {
		try{
			resultItems.clear();
			contactList = DBContactsMapper.getInstance().getContactNameAndIDList();
			if (contactList != null) {
				for (int i = 0; i < contactList.size(); i++) {
					ContactsModel con = contactList.get(i);
					String id = con.getCashewnutId();
					// Contacts whose id equals "CASHEW" in any case are left out of the list. A
					// null id throws here, and the catch keeps only the contacts added so far.
					if(id.equalsIgnoreCase("CASHEW"))
					{

					}
					else
					{
						resultItems.add(con);

						// The refresh is posted to the UI thread once for each contact that is
						// added.
						runOnUiThread(new Runnable() {
							public void run() {
								listAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}catch(Exception e){
			TorrevexLog.i(TAG+e.getMessage());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try{
			// resultItems holds the filtered rows, so the position matches the contact the user
			// tapped.
			ContactsModel selectedForSending = resultItems.get(position);
			// The share and forward extras of this screen's intent go on to the conversation.
			Intent cw = new Intent(NewMessageActivity.this, ConversationViewActivity.class).putExtras(getIntent());

			Vector<String> to2 = new Vector<>();
			to2.add(selectedForSending.getCashewnutId());
			// The thread id comes from the user's own inherited cashewnutId and a one-element
			// recipient list, built the same way as in onPostExecute, so both paths reach the same
			// thread for a given recipient.
			String threadId = ThreadIdGenerator.getThreadId(cashewnutId, to2);

			cw.putExtra("from", cashewnutId);
			cw.putExtra("to", selectedForSending.getCashewnutId());
			cw.putExtra("threadId", threadId);
			cw.putExtra("groupId","");
			cw.putExtra("type", 0);
			startActivity(cw);
			// The screen is finished, so leaving the conversation does not come back to this
			// picker.
			finish();
		}catch (Exception e){
			TorrevexLog.i(TAG+e.getMessage());
		}


	}

	/**
	 * Shows each contact's picture, first name and id for the list, reading straight from the
	 * outer resultItems.
	 */
	public class ContactsListAdapter extends BaseAdapter {

		Context ctx;
		ArrayList<ContactsModel> arraylist;
		LayoutInflater lInflater;
		Button button;
		/**
		 * Selection keyed by row position. selectView stores only true entries, so
		 * getSelectedCount equals the number of selected rows.
		 */
		private SparseBooleanArray mSelectedItemsIds;
		final ContactPhotoHandler cph = new ContactPhotoHandler();

		public ContactsListAdapter(Context context,
				ArrayList<ContactsModel> object) {
			ctx = context;
			arraylist = object;
			lInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSelectedItemsIds = new SparseBooleanArray();
		}

		public void toggleSelection(int position) {
			selectView(position, !mSelectedItemsIds.get(position));
		}

		public void removeSelection() {
			// Replaces the map instead of clearing it, so any earlier result of getSelectedIds
			// keeps its old contents.
			mSelectedItemsIds = new SparseBooleanArray();
			notifyDataSetChanged();
		}

		public void selectView(int position, boolean value) {
			if (value)
				mSelectedItemsIds.put(position, value);
			else
				mSelectedItemsIds.delete(position);
			notifyDataSetChanged();
		}

		public int getSelectedCount() {
			return mSelectedItemsIds.size();
		}

		public SparseBooleanArray getSelectedIds() {
			return mSelectedItemsIds;
		}

		// returns the number of elements the adapter will provide
		@Override
		public int getCount() {
			return arraylist.size();
		}

		// return the element at a given position
		@Override
		public ContactsModel getItem(int position) {

			return arraylist.get(position);

		}

		// return the position index
		@Override
		public long getItemId(int position) {
			return position;
		}

		// return the view that will be displayed in the listview
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A new row is inflated only when the list has no recycled view to reuse.
			if (view == null) {
				view = lInflater.inflate(R.layout.contact_list_item, parent,
						false);
			}

			ImageView img = (ImageView) view
					.findViewById(R.id.icon);
			ContactsModel cpm = getselectedposition(position);

			// The picture is looked up again on every getView call from the phone and first name,
			// and stored on the model before it is shown.
			cpm.setContactPicture(new ContactPhotoHandler().getContactProfilePicture(
					CashewnutActivity.context, cpm.getPhone(),cpm.getFirstName()));

			img.setImageBitmap(cpm.getContactPicture());


			TextView text1 = (TextView) view.findViewById(R.id.name);
			text1.setTypeface(CashewnutApplication.setRobotoFont());
			// String concatenation shows a null name as the text "null" instead of throwing.
			text1.setText(""+cpm.getFirstName());

			TextView cashewnutid = (TextView) view
					.findViewById(R.id.cashewnutid);
			cashewnutid.setTypeface(CashewnutApplication.setRobotoFont());
			cashewnutid.setText(""+cpm.getCashewnutId());

			return view;
		}

		ContactsModel getselectedposition(int pos) {
			return getItem(pos);
		}

		/**
		 * listdata is the source and arraylist is the adapter's list, so the two must not be the
		 * same object, or clear() would empty the source before the loop. Matching is a
		 * case-insensitive substring test on first name or id.
		 */
		public ArrayList<ContactsModel> filter(ArrayList<ContactsModel> listdata, String queryText) {
			if (listdata == null)
				return listdata;

			try{
				queryText = queryText.toLowerCase(Locale.getDefault());
				// A blank query restores the whole source list.
				if (queryText.trim().length() > 0) {
					arraylist.clear();
					for (ContactsModel cn : listdata) {
						String name = cn.getFirstName();
						String cashewnutid = cn.getCashewnutId();

						// A null name or id throws, and the catch leaves arraylist holding only
						// the matches found so far.
						if (name.toLowerCase(Locale.getDefault()).contains(
								queryText)
								|| cashewnutid.toLowerCase(Locale.getDefault())
								.contains(queryText)) {
							arraylist.add(cn);
						}
					}
				} else {
					arraylist.clear();
					arraylist.addAll(listdata);

				}
				notifyDataSetChanged();
			}catch (Exception e)
			{
				TorrevexLog.i(TAG+e.getMessage());
			}
			return arraylist;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The request button starts the same server lookup as the done menu item.
		case R.id.request:
			createConversation();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// The back key is consumed and finishes with RESULT_OK instead of using the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			try{
				setResult(RESULT_OK);
				finish();
			}catch(Exception e){
				TorrevexLog.i(TAG+e.getMessage());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Looks up a typed recipient id on the server in the background, then on success saves the
	 * profile and opens the conversation.
	 */
	private class CheckIdOnServer extends AsyncTask<String, Void, String> {
		String torrevexID, recipientID, password;
		protected ProgressDialog _pd;

		CheckIdOnServer() {
			this.torrevexID = "";
			this.recipientID ="";
			this.password ="";
		}

		@Override
		protected String doInBackground(String... torrevexData) {
			String response="";
			torrevexID = torrevexData[0];
			password = torrevexData[1];
			recipientID=torrevexData[2];
			try{
				String url = AppConfiguration.STHITHIAPI + "/user/" + torrevexID + "/otheruser/cashewnut/"
						+ recipientID + "/getprofile/";
				TorrevexHttpConnection lomenthttpConnection = new TorrevexHttpConnection();
				response = lomenthttpConnection.sendPost(url,new ArrayList<NameValuePair>(Arrays.asList(
						new BasicNameValuePair("password",password))));
			}catch (Exception e){
				TorrevexLog.i(TAG+e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			// Shows a dialog that cannot be cancelled; it is closed at the end of onPostExecute.
			_pd = ProgressDialog.show(NewMessageActivity.this, "", getString(R.string.login_please_wait), true,
					false);
		}

		@Override
		protected void onPostExecute(
				String result) {
			if (result != null && !result.equals("")) {

				try {
					JSONObject finalResult = new JSONObject(result);
					if (finalResult.has("status")) {
						Integer statusCode = (Integer) finalResult.get("status");
						if (statusCode == 0) {

							// A status of 0 requires name, phone and email in the response; if any
							// is missing, a JSONException is thrown and caught, and no
							// conversation opens.
							String name = finalResult.getString("name");
							String phone = finalResult.getString("phone");
							String email = finalResult.getString("email");
							DBContactsMapper dbContactsMapper = DBContactsMapper.getInstance();

							ContactsModel contact = dbContactsMapper.getContact(recipientID);

							// A stored contact without a first name is treated as new and
							// inserted; otherwise its record is updated with the server's profile.
							if (contact.getFirstName() == null || contact.getFirstName().trim().length() < 1){
								dbContactsMapper.insert(recipientID, name, phone, email);
							} else {
								dbContactsMapper.update(recipientID, name, phone, email);
							}

							Intent cw = new Intent(NewMessageActivity.this, ConversationViewActivity.class).putExtras(getIntent());

							Vector<String> to2 = new Vector<>();
							to2.add(recipientID);
							String threadId = ThreadIdGenerator.getThreadId(cashewnutId, to2);
							cw.putExtra("from", cashewnutId);
							cw.putExtra("to", recipientID);
							cw.putExtra("threadId", threadId);
							cw.putExtra("groupId","");
							cw.putExtra("type", 0);
							startActivity(cw);
							finish();

						} else if (statusCode == 30002) {
							// Other status values show nothing and only close the dialog.
							CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.message_compose_not_exist));
						}
					}

				} catch (JSONException e) {
					TorrevexLog.i(TAG+e.getMessage());
				}
			}else{
				CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.please_try_again));
			}
			// Runs on every path, including after a caught JSONException, so the dialog always
			// closes.
			_pd.dismiss();
		}

	}

	public boolean validate(String id){

		if(id == null || id.trim().equals("")){
			return false;
		}

		// Ids shorter than three characters are rejected before the pattern is tried.
		if(id.length()>2){
			Pattern pattern;
			Matcher matcher;
			// Letters or digits, then at most one dot or underscore, then letters or digits.
			// Example: "jo_doe" matches as "jo", "_", "doe"; "a..b" and "_ab" do not.
			final String EMAIL_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
			pattern = Pattern.compile(EMAIL_PATTERN);
			matcher = pattern.matcher(id);
			return matcher.matches();
		}
		return false;
	}
}
