/*
 * Shows the account's contacts in a list. From it the user can open a one-to-one chat by tapping a
 * row, add a contact by id, refresh contact details from the server, or long-press rows to pick
 * several contacts and start a group chat. onCreateView reads forwarding data from the host
 * activity's intent (file path, mime type, message, attachment) and passes it into each chat or
 * new-message intent this screen starts. addToList refills resultItems and ids from the contacts
 * store, and the adapter wraps resultItems, so any change to that list appears after
 * notifyDataSetChanged. Three AsyncTasks do the network work using the torrevexId and password
 * that onCreateView loads, so those fields must be set before any task runs.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.NewMessageActivity;
import com.torrevex.cashewnut.adapter.ContactsFragmentAdapter;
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
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.ProgressController;
import com.torrevex.cashewnut.util.ThreadIdGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own item-click listener and fab click listener. The adapter and mActionMode together
 * track multi-select state, and onListItemSelect and ActionModeCallback keep the two in step.
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static  String TAG = "ContactsFragment";
	/**
	 * Raw rows from the contacts store, reloaded by each addToList call; only the rows that pass
	 * its filter are shown.
	 */
	ArrayList<ContactsModel> contactList;
	/**
	 * Cashewnut ids currently in resultItems. CheckIdOnServer uses the result of add on this set
	 * to tell a new contact from one already listed.
	 */
	Set<String> ids = new HashSet<>();
	ContactsFragmentAdapter listAdapter;
	ListView listView;
	/**
	 * Backing list of the adapter. It is refilled in place rather than replaced, so the adapter
	 * keeps seeing the same object.
	 */
	ArrayList<ContactsModel> resultItems = new ArrayList<>();
	/**
	 * Copy of resultItems taken when a search begins. Filtering runs against this copy, and
	 * clearing the query empties it so the next search takes a fresh copy.
	 */
	ArrayList<ContactsModel> arraylist = new ArrayList<>();
    private  EditText editsearch;
    /**
     * The current account's id. Rows with this id are kept off the list, and it is the "from" of
     * every chat started here.
     */
    private String cashewnutId = "";
	private String torrevexId = "";
	private String password="";
    /**
     * Forwarding fields are empty until onCreateView reads them, then are passed on unchanged to
     * the next screen.
     */
    String filePath = "";
    String mimeType = "";
    String msg = "";
    String forwarded_attchment = "";
    Context context = null;
	/**
	 * Non-null only while the multi-select contextual bar is open. onItemClick checks it to choose
	 * between opening a chat and toggling a row.
	 */
	public ActionMode mActionMode;
	View rootView = null;
    private FloatingActionButton fab;
	/**
	 * Built in onCreateOptionsMenu; its query text drives filtering of the list.
	 */
	SearchView sv=null;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.contact_fragment_list, container, false);
		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		try

        {
            listView = (ListView) rootView.findViewById(R.id.list);
            listView.getDrawingCache(false);
            // Scrolling cache is off and the cache colour hint is transparent, so rows draw over
            // the list background while scrolling.
            listView.setScrollingCacheEnabled(false);
            listView.setCacheColorHint(0x00000000);
            contactList = new ArrayList<ContactsModel>();
            // Kept for GroupCreateTask, which starts the group chat intent through it.
            context = this.getActivity();

        /*
         *  Read the forwarding data (attachment, mime type, message) passed in by the starting activity.
         */
        Intent intent = getActivity().getIntent();

            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(this);

        // Extras are read only when the intent carries at least one. Otherwise the forwarding
        // fields keep their empty defaults and the fab keeps the visibility set in the layout.
        if (intent != null && intent.getExtras() != null && intent.getExtras().size() > 0 )
        {
            try
            {
                // The fab shows only when fabVisibity is passed as true; a missing key counts as
                // false.
                if(intent.getBooleanExtra("fabVisibity", false))
                {
                    fab.setVisibility(View.VISIBLE);
                }
                else
                {
                    fab.setVisibility(View.GONE);
                }
                filePath = intent.getStringExtra("filePath");
                if(filePath!= null && !filePath.equals(""))
                {
                    mimeType = intent.getStringExtra("mimeType");
                }
                // getStringExtra yields null for a missing key, so these fields may hold null
                // rather than an empty string after this block.
                forwarded_attchment = intent.getStringExtra("forwarded_attchment");
                mimeType = intent.getStringExtra("mimeType");
                msg = intent.getStringExtra("forwarded_message");
            }
            catch (Exception ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }
        }
        /**
         * get the account's cashewnutId
         */
        cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        // torrevexId and password are the credentials used by both server tasks.
        TorrevexDataModel torrevexData = ProfileStore.getInstance().getTorrevexData();
        torrevexId = torrevexData.getTorrevexId();
        password = torrevexData.getPassword();

        //Add Contacts models into Array List for displaying
        addToList();

        // Because the adapter wraps resultItems directly, additions from addToList and
        // CheckIdOnServer show once notifyDataSetChanged runs.
        listAdapter = new ContactsFragmentAdapter(getActivity(), resultItems);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // A long press starts or extends multi-select. Returning true consumes the event, so the
        // normal item click does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                onListItemSelect(pos);

                return true;
            }
        });

		}
		catch(Exception ex)
        {
            // Any failure while building the view is only logged, and the inflated view is still
            // returned, possibly with no adapter or listeners attached.
            TorrevexLog.i(TAG + ex.getMessage());

        }
        // Closes a contextual bar left open when the view is rebuilt; its onDestroyActionMode
        // clears the selection and resets mActionMode.
        if(mActionMode != null )
		{
			mActionMode.finish();
		}
		return rootView;
	}

    @Override
    public void onClick(View v)
	{
		// The fab only opens the add-contact dialog, which returns at once. The notify here just
		// redraws the current list; the real addition happens later in CheckIdOnServer.
		if(v.getId() == R.id.fab)
        {
            try
            {
                addContact();
                listAdapter.notifyDataSetChanged();
            }
            catch (Exception ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }
        }
	}

	/**
	 * Called when the fragment's visibility changes; resets the list's choice mode when hidden.
	 * @param isVisibleToUser
	 */	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Acts only once onCreateView has created the list and the fragment is being hidden.
		if (!isVisibleToUser && listView != null) {
			final int currentMode = listView.getChoiceMode();
			listView.setChoiceMode(currentMode);
		}
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try
		{
			getActivity().getMenuInflater().inflate(R.menu.contacts_menu, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);  
			// The host must be a ContactTabsActivity. Any other host throws here, and the catch
			// below leaves the menu without a search view. The view uses the action bar's themed
			// context so it takes the bar's styling.
			sv= new SearchView(((ContactTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
			// The search item shows as an icon when there is room and expands into the search view
			// when tapped.
			MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW| MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			MenuItemCompat.setActionView(searchItem, sv);
			sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					System.out.println("search query submit");
					// Returning false leaves submit handling to the SearchView's default
					// behaviour.
					return false;
				}
				@Override
				public boolean onQueryTextChange(String newText)
				{
					try
					{
						// A non-empty query filters the list; an empty one reloads the full list
						// from the store.
						if(newText.length()>0)
						{
							// The copy is taken only on the first non-empty query, so each later
							// keystroke still passes the full copy to filter rather than the rows
							// already filtered.
							if(arraylist.size() == 0)
							{
								arraylist.addAll(resultItems);	
							}
							listAdapter.filter(arraylist,newText);
							listAdapter.notifyDataSetChanged();
						}
						else
						{
							// Clearing the query reloads resultItems and drops the copy, so the
							// next search copies the current list.
							addToList();
							if(arraylist.size() >0 )
							{
								arraylist.clear();	
							}
						}
					}
					catch(Exception ex)
					{
						TorrevexLog.i(TAG + ex.getMessage());

					}
					return false;
				}
			});

		}
		catch(Exception ex)
		{
			TorrevexLog.i(TAG + ex.getMessage());
		}

	}
		
		
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Home finishes the host activity with RESULT_OK, returning control to its caller.
        super.onOptionsItemSelected(item);
        int i = item.getItemId();
        if(i == android.R.id.home) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

        } else if (i == R.id.contacts_add) {
            try {
                addContact();
                listAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                TorrevexLog.i(TAG + ex.getMessage());

            }
            try {
                ArrayList<String> CashewnutIdList = new ArrayList<>();
                // The store's list is cast to ArrayList because ContactsUpdateTask is typed on
                // ArrayList, and the empty list made above is replaced. Any other List type throws
                // ClassCastException, which is caught and logged below.
                CashewnutIdList = (ArrayList<String>) DBContactsMapper.getInstance().getCashewIdList();
                new ContactsUpdateTask().execute(CashewnutIdList);
            } catch (Exception ex) {
                TorrevexLog.i(TAG + ex.getMessage());
            }
        } else if (i == R.id.contacts_new) {
            try {
                // Passes the forwarding data to the new-message screen and finishes this one, so
                // Back does not return here.
                Intent new_message = new Intent(getActivity(), NewMessageActivity.class);

                new_message.putExtra("filePath", filePath);
                new_message.putExtra("mimeType", mimeType);
                new_message.putExtra("forwarded_message", msg);
                new_message.putExtra("forwarded_attchment", forwarded_attchment);
                getActivity().startActivity(new_message);
                getActivity().finish();
            }
            catch (Exception ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }

        }
        else if(i == R.id.contacts_sync)
        {
            try
            {
                ArrayList<String> CashewnutIdList = new ArrayList<>();
                CashewnutIdList = (ArrayList<String>) DBContactsMapper.getInstance().getCashewIdList();
                new ContactsUpdateTask().execute(CashewnutIdList);
            }
            catch (Exception ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }
        }
		// Returns true for every item, unknown ids included, so the event always counts as
		// handled.
		return true;
	}
	
	/**
	 * Shows a dialog asking for an id and returns at once. The lookup and the list update happen
	 * later in CheckIdOnServer.
	 */
	public void addContact() 
	{
		try
		{
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.add_contact);
			dialog.setTitle(getString(R.string.add_contact));

			final EditText addContact = (EditText)dialog.findViewById(R.id.add_contact);
			Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);

			dialogButtonCancel.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}               
			});
			dialog.show();

			dialogButtonOk.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					/**
					 * validate the entered id and look it up on the server
					 */
					String cashewId = addContact.getText().toString().trim();
					// An invalid id shows a toast and keeps the dialog open. A valid id closes the
					// dialog whether or not the network is up.
					if (validate(cashewId) == false)
					{
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.valid_cashewnut_id));
						return;
					}
					/**
					 * check Network
					 */
					if (CashewnutApplication.isNetworkConnected())
					{
						// The server task takes torrevexId, password and the id, in that order.
						new CheckIdOnServer().execute(torrevexId, password, addContact.getText().toString().trim());
					}
					else
					{
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.no_interner_connection));
					}
					dialog.dismiss();
				}
			});
		}
		catch (Exception e)
		{
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
	
	/**
	 * Accepts ids of three or more characters made of ASCII letters and digits, with at most one
	 * dot or underscore that is neither first nor last. For example, "ab1" and "john.doe" pass.
	 * "ab" fails on length, while "a..b" and "_abc" fail the pattern. Inner spaces also fail,
	 * since the caller trims only the ends.
	 */
	public boolean validate(String name) 
	{
		if ((name != null) && (!(name.trim().equals(""))) && (name.length() > 2)) {
			Pattern p = Pattern.compile("^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$");
			Matcher m = p.matcher(name);
			return m.matches();
		} else {
			return false;
		}

	}

	

	/*
	  Include contacts details to Arraylist to showing on Fragment Listview
	 */

	void addToList()
	{
		try
		{
			// Cleared in place because the adapter holds this same list object; ids is cleared
			// with it so the two stay in step.
			resultItems.clear();
			ids.clear();
			contactList = DBContactsMapper.getInstance().getContactNameAndIDList();

			if (contactList != null)
			{
				for (int i = 0; i < contactList.size(); i++)
				{
					ContactsModel torrevexContact = contactList.get(i);

					// IGNORE THE CURRENT USER FROM CONTACTS LIST AND IGNORE THE
					// CASHEW USER FROM CONTACTS LIST
					if (!torrevexContact.getCashewnutId().equals(cashewnutId)
							&& !torrevexContact.getCashewnutId().equalsIgnoreCase("CASHEW")) {
						resultItems.add(torrevexContact);
						ids.add(torrevexContact.getCashewnutId());
					}

				}
			}
			// listAdapter is null on the first call from onCreateView, since the adapter is
			// created after this method runs.
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			TorrevexLog.i(TAG + e.getMessage());
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		try
        {
            // With no contextual bar open, a tap opens a one-to-one chat. While rows are being
            // selected, a tap toggles the row just as a long press does.
            if (mActionMode == null)
            {
                ContactsModel torrevexContact = resultItems.get(pos);
                Intent individualChat = new Intent(getActivity(), ConversationViewActivity.class);
                Vector<String> conversationMembers = new Vector<String>();
                conversationMembers.add(torrevexContact.getCashewnutId());

                String ctid = ThreadIdGenerator.getThreadId(cashewnutId, conversationMembers);
                individualChat.putExtra("from", cashewnutId);
                individualChat.putExtra("to", torrevexContact.getCashewnutId());
                individualChat.putExtra("threadId", ctid);
                // An empty groupId marks a one-to-one chat. GroupCreateTask instead sets both
                // threadId and groupId to the server group id.
                individualChat.putExtra("groupId", "");
                individualChat.putExtra("filePath", filePath);
                individualChat.putExtra("mimeType", mimeType);
                individualChat.putExtra("forwarded_message", msg);
                individualChat.putExtra("forwarded_attchment", forwarded_attchment);

                getActivity().startActivity(individualChat);
                // Finishing the host means Back from the chat skips this list.
                getActivity().finish();
            }
            else
            {
                onListItemSelect(pos);
            }
        }
		catch (Exception e)
		{
			TorrevexLog.i(TAG + e.getMessage());
		}
	}





	/**
	 * 
	 * @param position
	 *            item position select or deselect in the list.
	 */

	private void onListItemSelect(int position) 
	{
		try
		{
			// Toggles the row first. The bar opens on the first selection and closes when the
			// count drops to zero. For example, selecting row 2 opens the bar titled "1 …",
			// selecting row 5 changes it to "2 …", and deselecting both finishes the bar.
			listAdapter.toggleSelection(position);
			boolean hasCheckedItems = listAdapter.getSelectedCount() > 0;
			if (hasCheckedItems && mActionMode == null)
			{
				// there are some selected items, start the actionMode
				mActionMode = getActivity().startActionMode(
						new ActionModeCallback());
			}
			else if (!hasCheckedItems && mActionMode != null)
			{
				// there no selected items, finish the actionMode
				mActionMode.finish();
			}
			// Guards the title update so that it runs only while a bar is open.
			if(mActionMode != null)
			{
				mActionMode.setTitle(String.valueOf(listAdapter.getSelectedCount())+" "+getString(R.string.conversation_view_selected));
			}
		}
		catch (Exception ex)
		{
			TorrevexLog.i(TAG + ex.getMessage());
		}
	}

	/**
	 * ActionModeCallback defines the callbacks for actionMode
	 * 
	 */

	private class ActionModeCallback implements ActionMode.Callback 
	{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// inflate contextual menu
			mode.getMenuInflater().inflate(R.menu.contacts_actionmode_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// retrieve selected items and call action
			int menuItemId = item.getItemId();
			// Only the create-group item is handled; returning false leaves other items unhandled.
			if(menuItemId!=R.id.createpGroup){
				return false;
			}
			ArrayList<ContactsModel> contactsList=new ArrayList<ContactsModel>();
			try
			{
				SparseBooleanArray selected = listAdapter.getSelectedIds();
				// Walks the selected positions from last to first and skips entries whose value is
				// false. The list passed to the task is therefore in descending position order.
				for (int i = (selected.size() - 1); i >= 0; i--) 
				{
					if (selected.valueAt(i)) 
					{
						ContactsModel selectedItem = listAdapter.getItem(selected.keyAt(i));
						contactsList.add(selectedItem);
					}
				}
				new GroupCreateTask().execute(contactsList);  
			}
			catch(Exception ex)
			{
				TorrevexLog.i(TAG + ex.getMessage());
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			// remove selection
			listAdapter.removeSelection();
			// Resetting mActionMode lets taps open chats again and lets the next long press start
			// a new bar.
			mActionMode = null;
		}

	}


/*
  Refresh Arraylist while resume contact fragment
 */
	@Override
	public void onResume()
	{
		super.onResume();
		addToList();
	}

    /**
     * Builds a local group from the selected contacts and sends it. It then polls the local store
     * until a server group id appears, and opens that group's chat. create runs on a background
     * thread, and the progress dialog stays up for the whole wait.
     */
    private class GroupCreateTask extends AsyncTask<Object, Void, Intent>
    {

        @Override
        protected void onPreExecute() {
            ProgressController.showProgressDialog(getActivity());
        }



        @Override
        protected Intent doInBackground(Object... args)
        {
            return create((ArrayList<ContactsModel>) args[0]);

        }

        @Override
        protected void onPostExecute(Intent result)
        {
            super.onPostExecute(result);
            ProgressController.dismissProgressDialog();
            try
            {
                // A null result covers no network, an empty selection or a timeout. It just closes
                // the dialog and stays on this screen.
                if (result != null)
                {
                    // getActivity() is null if the fragment was detached during the wait; the
                    // intent is then dropped.
                    if(getActivity()!=null)
                    {
                        context.startActivity(result);
                        getActivity().finish();
                    }

                }

            }
            catch (Exception e)
            {
                TorrevexLog.i(TAG + e.getMessage());
            }
        }

        private Intent create(ArrayList<ContactsModel> result)
        {
            try
            {
				// The toast is posted to the UI thread because create runs in doInBackground.
				if (!CashewnutApplication.isNetworkConnected())
                {
					try
					{
						((Activity) getActivity()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CashewnutApplication.showShortToast(context, getString(R.string.sender_network_unavailable));
							}
						});
					}
					catch(Exception ex)
					{
						TorrevexLog.i(TAG + ex.getMessage());
					}

                    return null;
                }

                // The group is named after the selected count; for example, three contacts give "3
                // Recipients".
                String recipient = result.size()+" Recipients";

                if (recipient.equals("") || result == null || result.size() < 1)
                {
                    return null;
                }
                // Members start with the current user, followed by each selected id not already
                // present. For example, owner A with selections B and C gives [A, B, C], and a
                // repeated id is added only once.
                JSONArray arr = new JSONArray();

                arr.put(cashewnutId);
                for (int j = 0; j < result.size(); j++)
                {
                    int pos = getStringIndexOfJSONArray(arr, result.get(j).getCashewnutId());
                    if (pos < 0)
                    {
                        arr.put(result.get(j).getCashewnutId());
                    }
                }
                GroupModel group = new GroupModel();
                group.setGroupName(recipient);
                group.setOwner(cashewnutId);
                group.setMembers(arr);
                // The local insert id serves as the temporary group id and as the key polled
                // below.
                long groupInsertId = DBGroupsMapper.getInstance().insert(group);
                group.setGroupId((int) groupInsertId);
                group.setOperation(0);

                SenderHandler.getInstance().sendGroup(group);
                // Polls every 2 seconds. tried is checked after each failed lookup, and the loop
                // stops once it reaches 8, so at most 9 lookups and about 18 seconds pass before
                // giving up.
                int tried = 0;
                int max_tries = 8;
                String serverGroupID = null;
                // poll until the server assigns a group id
                while (true)
                {
                    Thread.sleep(2000);
                    // Reads the group row back by its local id. An empty or missing server id
                    // means none has been assigned yet.
                    serverGroupID = getGroupDetails((int) groupInsertId + "");
                    if (serverGroupID != null && !serverGroupID.equals(""))
                    {
                        break;
                    }
                    if (tried++ >= max_tries)
                    {
                        break;

                    }
                }

                // Still no server id after the last try, so no chat is opened.
                if (serverGroupID == null || serverGroupID.equals(""))
                {
                    return null;
                }
                Intent individualChat = new Intent(context, ConversationViewActivity.class);
                individualChat.putExtra("from", cashewnutId);
                individualChat.putExtra("to", "");
                // For a group chat the thread id and group id are both the server group id, and
                // "to" is left empty.
                individualChat.putExtra("threadId", serverGroupID);
                individualChat.putExtra("groupId", serverGroupID);
                //PUSHING THE FILE PASSING DATA
                individualChat.putExtra("filePath", filePath);
                individualChat.putExtra("mimeType", mimeType);
                individualChat.putExtra("forwarded_message", msg);
                individualChat.putExtra("forwarded_attchment", forwarded_attchment);
                return individualChat;
            }
            catch (Exception ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }
            return null;
        }

        /**
         * Linear search with String.equals, so a non-string element never matches. Returns -1 when
         * str is absent.
         */
        int getStringIndexOfJSONArray(JSONArray array, String str)
        {
            for (int i = 0; i < array.length(); i++)
            {
                try
                {
                    if (str.equals(array.get(i)))
                    {
                        return i;
                    }
                }
                catch (JSONException e)
                {
                    TorrevexLog.i(TAG + e.getMessage());
                }
            }
            return -1;
        }

        /**
         * Returns null for a blank id, or when the stored row has no server group id yet.
         */
        private String getGroupDetails(String tempGroupID)
        {
            String id = null;
            if (tempGroupID != null && !tempGroupID.trim().equalsIgnoreCase(""))
            {
                GroupModel group = DBGroupsMapper.getInstance().getGroup(tempGroupID,false);
                if (group.getServerGroupId() != null && !group.getServerGroupId().equals(""))
                {
                    id = group.getServerGroupId();
                }
            }
            return id;
        }

    }

    /**
     * Asks AccountHandler to fetch details for every stored contact id with the current
     * credentials, and reloads the list if the call reports success.
     */
    private class ContactsUpdateTask extends AsyncTask<ArrayList<String>, Void, Boolean>
    {
        ArrayList<String> CashewnutIdList = new ArrayList<>();
        protected ProgressDialog _pd;

        protected Boolean doInBackground(ArrayList<String>... args)
        {

            CashewnutIdList = args[0];
            // Defaults to true, so if the call throws, the task still counts as a success and the
            // list is reloaded from the store.
            boolean successfull = true;
            try
            {

                successfull = AccountHandler.getInstance().getAllContactsFromSthithi(torrevexId, password, CashewnutIdList);
            }
            catch (Exception e)
            {
                TorrevexLog.i(TAG + e.getMessage());
            }
            return successfull;
        }

        protected void onPostExecute(Boolean result) 
        {
            if (result == true)
            {
                addToList();
            }
            _pd.dismiss();

        }

        @Override
        protected void onPreExecute()
        {
            // An indeterminate, non-cancelable dialog blocks input until onPostExecute dismisses
            // it.
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }
    }

    /**
     * Looks up one id on the server. When the id is found, the contact is stored locally and added
     * to the list in sorted order.
     */
    private class CheckIdOnServer extends AsyncTask<String, Void, String>
    {
        String torrevexID = "";
        String cashewnutID = "";
        String password = "";
        protected ProgressDialog _pd;

        @Override
        protected String doInBackground(String... params)
        {
            String response = "";
            torrevexID = params[0];
            password = params[1];
            cashewnutID = params[2];
            try
            {
                // The looked-up id goes in the URL path, while the password is sent as a POST form
                // field.
                String STHITHI_URL = AppConfiguration.STHITHIAPI + "/user/" + torrevexID + "/" + "otheruser/" + "cashewnut/" + cashewnutID + "/getprofile/";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("password", password));
                TorrevexHttpConnection conn = new TorrevexHttpConnection();
                response = conn.sendPost(STHITHI_URL, nameValuePairs);

            }
            catch (Exception ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }
            // If the request throws, the response stays empty. new JSONObject("") then throws in
            // onPostExecute, so only the dialog is dismissed.
            return response;
        }

        protected void onPostExecute(String result)
        {
            try
            {
                JSONObject job = new JSONObject(result);
                // status must be an Integer. 0 means the profile was found, and 30002 shows the
                // message_compose_not_exist toast. Any other status shows nothing.
                Integer status = (Integer) job.get("status");

                if (status.intValue() == 0)
                {
                    String name = job.getString("name");
                    String phone = job.getString("phone");
                    String email = job.getString("email");
                    //Store Contacts Information
                    DBContactsMapper contactsload = DBContactsMapper.getInstance();
                    // An existing row with a non-blank first name is updated; otherwise the
                    // contact is inserted.
                    ContactsModel resultobj=contactsload.getContact(cashewnutID);
                    if (resultobj.getFirstName()== null|| resultobj.getFirstName().trim().length() < 1 )
                    {
                        contactsload.insert(cashewnutID, name, phone, email);
                    }
                    else
                    {
                        contactsload.update(cashewnutID, name, phone, email);
                    }
                    resultobj.setFirstName(name);
                    resultobj.setPhone(phone);
                    resultobj.setEmailId(email);
                    resultobj.setCashewnutId(cashewnutID);

					boolean res = false;

					// Set.add returns false for an id already listed, which leads to the
					// already-added toast instead of a duplicate row. For example, adding "bob"
					// twice inserts him on the first lookup; the second lookup updates the store
					// but only shows the toast.
					res = ids.add(resultobj.getCashewnutId());
					if (res)
					{
						resultItems.add(resultobj);
                        // Sorts by first name in case-sensitive String order, so "Zoe" comes
                        // before "adam".
                        Collections.sort(resultItems, new Comparator<ContactsModel>() {
                            @Override
                            public int compare(ContactsModel lhs, ContactsModel rhs)
                            {
                                return lhs.getFirstName().compareTo(rhs.getFirstName());
                            }
                        });

                        listAdapter.notifyDataSetChanged();
                        CashewnutApplication.showShortToast(getActivity(), getString(R.string.added_contact));
					}
					else
					{
						CashewnutApplication.showShortToast(getActivity(), getString(R.string.already_added_contact));
					}
                }
				else if (status == 30002)
				{
					CashewnutApplication.showShortToast(getActivity(), getString(R.string.message_compose_not_exist));
				}
            }
            catch (org.json.JSONException ex)
            {
                TorrevexLog.i(TAG + ex.getMessage());
            }
            finally
            {
                // The finally block dismisses the dialog on the found, other-status and
                // JSON-failure paths alike.
                _pd.dismiss();
            }
        }

        @Override
        protected void onPreExecute()
        {
            _pd = ProgressDialog.show(getActivity(), "", getString(R.string.login_please_wait), true, false);
        }
    }

}
