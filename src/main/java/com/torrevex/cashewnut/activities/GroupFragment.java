package com.torrevex.cashewnut.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.adapter.GroupsFragmentAdapter;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the groups the account belongs to, and opens the chosen group's conversation. Any
 * forwarded file, message or attachment extras are carried along to that conversation.
 */
public class GroupFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	
	private static String TAG = "GroupFragment";
	ListView listView;
	GroupsFragmentAdapter listAdapter;
	ArrayList<GroupModel> groupsList;
	Set<String> groupIdSet = new HashSet<String>();
	ArrayList<GroupModel> resultItems = new ArrayList<>();
	String cashewnutId = "",filePath="",mimeType="",msg="",forwarded_attchment="";
	private EditText editsearch;
	ArrayList<GroupModel> arraylist = new ArrayList<GroupModel>();
		 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_fragment_list, container,
				false);
	setHasOptionsMenu(true);
	
		try {
			final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
			fab.setVisibility(View.GONE);
			listView = (ListView) view.findViewById(R.id.list);
			listView.getDrawingCache(false);
			listView.setScrollingCacheEnabled(false);
			listView.setCacheColorHint(0x000000);
			groupsList = new ArrayList<GroupModel>();
			
			// Extras are kept in fields so onItemClick can pass them on. If an extra is missing,
			// its field becomes null.
			Intent i=getActivity().getIntent();
			if(i !=null && i.getExtras() !=null && i.getExtras().size()>0)
			{
				try {
					filePath=i.getStringExtra("filePath");
					if(filePath != null && !filePath.equals("")) {
						mimeType=i.getStringExtra("mimeType");
					}
					forwarded_attchment=i.getStringExtra("forwarded_attchment");
					mimeType=i.getStringExtra("mimeType");
					msg = i.getStringExtra("forwarded_message");
				} catch (Exception e) {
					TorrevexLog.i( TAG+e.getMessage());
				}
			}
			try {
				// If the account lookup throws, cashewnutId keeps its initial empty value and the
				// list is still built.
				cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
			} catch (Exception e) {
				TorrevexLog.i( TAG+e.getMessage());
			}
			// addToList posts its work to the view's queue, so the work runs after listAdapter is
			// assigned on the next line.
			addToList();
			listAdapter = new GroupsFragmentAdapter(getActivity(), resultItems);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				onListItemSelect(position);
				return true;
			}
			});
		
		} catch (Exception e) {
			TorrevexLog.i( TAG+e.getMessage());
		}
		return view;

	}
	
	
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		 	getActivity().getMenuInflater().inflate(R.menu.groups_menu, menu);

    	   	final MenuItem item = menu.findItem(R.id.action_search);
    	   	// The host activity must be a ContactTabsActivity, or this cast throws.
    	   	final SearchView searchView = new SearchView(((ContactTabsActivity) getActivity()).getSupportActionBar().getThemedContext());
    	   MenuItemCompat.setShowAsAction(
    	            item,
				   MenuItem.SHOW_AS_ACTION_IF_ROOM
				   | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	    	   
    	    MenuItemCompat.setActionView(item, searchView);
    	    
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    	        @Override
    	        public boolean onQueryTextSubmit(String query) {

    	            System.out.println("search query submit");
    	            return false;
    	        }

    	        @Override
    	        public boolean onQueryTextChange(String newTextD) {

    	        	try {
 	            	   String text = newTextD;
 	            	   if(text.length()>0)
		            	{
	 	            		   // The first non-empty query snapshots the full list. Later queries
	 	            		   // filter that snapshot, so both narrowing and widening a query
	 	            		   // work.
	 	            		   if(arraylist.size()==0)
	 	            			   arraylist.addAll(resultItems);
		            		listAdapter.filter(arraylist, text);
		            		listAdapter.notifyDataSetChanged();
		      
		            	}
		            	else{
		            	
		            		// An empty query reloads from the database and drops the snapshot, so
		            		// the next search snapshots fresh data.
		            		addToList();
		            		if(arraylist.size()>0)
		            		{
		            			arraylist.clear();
		            		}
		            		
		            		
		            	}
  				} catch (Exception e) {
  					TorrevexLog.i( TAG+e.getMessage());
  				}
    	           
    	            return false;
    	        }
    	    });

    }
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			getActivity().setResult(FragmentActivity.RESULT_OK);
			getActivity().finish();
		} else if (itemId == R.id.contacts_new) {

			try {
				Intent createGroup = new Intent(getActivity(),	GroupCreateActivity.class);
				// Status 1 with an empty group_id opens the create screen for a new group. This
				// screen then finishes.
				createGroup.putExtra("status", 1);
				createGroup.putExtra("group_id", "");
				getActivity().startActivity(createGroup);
				getActivity().finish();
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
		}
		// Every item is reported as handled.
		return true;
	}






	/**
	 * Rebuilds resultItems on the UI thread. The list is cleared and the adapter notified first,
	 * so old rows never linger. Each member group is posted separately with its message count.
	 * Posts run in FIFO order, so items keep the database order.
	 */
	void addToList() {

		try {

			listView.post(new Runnable() {

				@Override
				public void run() {
					resultItems.clear();
					groupIdSet.clear();
					listAdapter.notifyDataSetChanged();
					groupsList = DBGroupsMapper.getInstance().getActiveGroupsList(cashewnutId);
					if (groupsList != null && groupsList.size() > 0) {
						for (int i = 0; i < (groupsList.size()); i++) {
							final GroupModel gModel = groupsList.get(i);
							// Set.add returns false for a repeated server group id, so only the
							// first occurrence is kept.
							if (groupIdSet.add(gModel.getServerGroupId())) {
								if (isGroupMember(gModel.getServerGroupId().trim())) {
									listView.post(new Runnable() {
										@Override
										public void run() {
											int getCount = DBHeaderMapper.getInstance().getGroupMessageCount(gModel.getServerGroupId().trim());
											gModel.setMessageCount(getCount);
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
	 * Only groups whose status is null, empty or equal to group_available are checked. A member
	 * entry may be a plain id string or an object with cashew_id and status. An object counts only
	 * when its status is above 0. Ids are compared ignoring case, and the own id is trimmed.
	 * Returns false when the group details are not found.
	 */
	public boolean isGroupMember(String groupId){
		GroupModel groupModel = Helper.getGroupDetails(groupId);
		boolean isMember = false;
		
		if (groupModel != null) {
			try {
				if (groupModel.getStatus() == null || groupModel.getStatus().equalsIgnoreCase("") || groupModel.getStatus().equalsIgnoreCase(getString(R.string.group_available))) {
					JSONArray array = groupModel.getMembers();
					for (int j = 0; j < array.length(); j++) {
						if (array.get(j) instanceof String) {
							if (cashewnutId != null	&& cashewnutId.trim().equalsIgnoreCase((String) array.get(j))) {
								isMember = true;
								return isMember;
							}
						} else {
							JSONObject member = (JSONObject) array.get(j);
							if (member.has("cashew_id")) {
								String cashewnutId_ = member.getString("cashew_id");
								int status = 0;
								try {
									status = Integer.parseInt(member.getString("status"));
								} catch (NumberFormatException e) {
									TorrevexLog.i( TAG+e.getMessage());
								}
								if (status > 0) {
									if (cashewnutId != null	&& cashewnutId.trim().equalsIgnoreCase(cashewnutId_)) {
										isMember = true;
										return isMember;
									}
								}
							}
						}
				}
			}
		} catch (JSONException e) {
			TorrevexLog.i( TAG+e.getMessage());
		}
	}
			
			return isMember;
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		GroupModel gModel=resultItems.get(position);
		Intent intent = new Intent(getActivity(), ConversationViewActivity.class);
		intent.putExtra("from",cashewnutId);
		intent.putExtra("to", "");
		intent.putExtra("threadId", gModel.getServerGroupId());
		intent.putExtra("groupId", gModel.getServerGroupId());
		intent.putExtra("filePath",filePath);
		intent.putExtra("mimeType",mimeType);
		intent.putExtra("forwarded_message",msg);
		intent.putExtra("forwarded_attchment",forwarded_attchment);
		getActivity().startActivity(intent);
		// Finishing here means back does not return to this picker.
		getActivity().finish();

	}

	private void onListItemSelect(int position) {
		listAdapter.toggleSelection(position);
	}


	


}
