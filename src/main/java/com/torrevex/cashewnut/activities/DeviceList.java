/*
 * Lists the account's other devices from a JSON array passed in the "devicesList" extra, leaving
 * out the entry whose device_id matches this device. Each row has a checkbox whose state is stored
 * in its DeviceModel. The deactivate and remote-wipe menu actions gather the checked models, and
 * only when online run a background task through AccountHandler. On a reply with status 0 the task
 * removes those models from the adapter's list. Leaving by home or back returns result code 104
 * with the remaining row count.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.DeviceModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends CashewnutActivity {
	private static String TAG = DeviceList.class.getSimpleName();
    /**
     * Stays null if the extra fails to parse.
     */
    JSONArray array=null;
    DeviceModel cModel;
    /**
     * Scratch fields, overwritten for each JSON entry in onCreate's loop.
     */
    String id = null;
    String deviceId = null;
    String name = null;
    String os = null;
    /**
     * The adapter keeps this same list as its backing list, so removeItemList and getCount act on
     * it directly.
     */
    ArrayList<DeviceModel> deviceList = new ArrayList<>();
    ListView deviceListView=null;
    TextView currentDeviceId = null;
    DeviceListAdapter adapter=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        deviceListView = (ListView) findViewById(R.id.device_list);

        
        try {
            Intent intent = getIntent();
            String devicesArray = intent.getStringExtra("devicesList");
            // A malformed or absent extra is only logged here.
            array = new JSONArray(devicesArray);
        }catch (JSONException e){
        	TorrevexLog.i(TAG+""+e.getMessage());
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String tempDeviceId = AccountHandler.getInstance().getDeviceID();
        try{
            for (int i=0; i<array.length(); i++)
            {
                JSONObject jsonObject = array.getJSONObject(i);
                // A missing key throws JSONException, which ends the loop; devices added before it
                // stay in the list.
                id = (String) jsonObject.get("id");
                name = (String) jsonObject.get("name");
                os = (String) jsonObject.get("operating_system");
                deviceId      = (String) jsonObject.get("device_id");
                // Entries with the same device_id as this device are skipped, so the list shows
                // only other devices.
                if(!tempDeviceId.equals(deviceId)) {
                	DeviceModel cModel = new DeviceModel();
                	cModel.setId(id);
                	cModel.setDeviceId(deviceId);
                	cModel.setName(name);
                	cModel.setOs(os);
                	deviceList.add(cModel);
                }
            }
        }catch (JSONException e){
        	TorrevexLog.i(TAG+""+e.getMessage());
        }

        adapter = new DeviceListAdapter(this, R.layout.device_list_item, deviceList);
        deviceListView.setAdapter(adapter);
        
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The deactivate menu is added only when at least one other device is listed.
		if (adapter.getCount() >= 1) {
			getSupportMenuInflater().inflate(R.menu.device_deactivate, menu);
		}
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                Intent resultIntent = new Intent(context, DeviceList.class);
                // The count is sent as a decimal string, so three rows left gives "3".
                resultIntent.putExtra("activeDeviceCount", "" + adapter.getCount());
                setResult(104, resultIntent);
                finish();
                break;
            case R.id.device_deactivate:
            	deviceDeactivate();
                break;
            case R.id.remote_wipe:
            	remoteWipe();
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does the same as home, so the caller gets the count whichever way the user leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            try {
                Intent resultIntent = new Intent(context, DeviceList.class);
                resultIntent.putExtra("activeDeviceCount", "" + adapter.getCount());
                setResult(104, resultIntent);
                finish();
            }catch (Exception e){
            	TorrevexLog.i(TAG+""+e.getMessage());
            }
            return true;
        }
         return super.onKeyDown(keyCode, event);
    }
    
    private void remoteWipe() {
    	ArrayList<DeviceModel> selectedDevicesList = new ArrayList<DeviceModel>();
		// Walks every adapter position, not just visible rows, because the checked state lives in
		// the models. No header views are added, so getItemAtPosition(i) returns the same model as
		// adapter.getItem(i).
		for(int i = 0 ; i < deviceListView.getCount() ; i++) {
			if(adapter.getItem(i).ischeckedflag()) {
				selectedDevicesList.add((DeviceModel) deviceListView.getItemAtPosition(i));
			}
		}
		// When offline or nothing is checked, nothing happens and no message is shown.
		if (CashewnutApplication.isInternetOn() && selectedDevicesList.size() > 0) {	
			new RemoteWipeTask().execute(selectedDevicesList);
		}
	}
    
    private void deviceDeactivate() {
		ArrayList<DeviceModel> selectedDevicesList = new ArrayList<DeviceModel>();
		for(int i = 0 ; i < deviceListView.getCount() ; i++) {
			if(adapter.getItem(i).ischeckedflag()) {
				selectedDevicesList.add((DeviceModel) deviceListView.getItemAtPosition(i));
			}
		}
		if (CashewnutApplication.isInternetOn() && selectedDevicesList.size() > 0) {	
			new DeviceDeactivateTask().execute(selectedDevicesList);
		}
	}

    
    /**
     * Sends one remote-wipe call per selected device, and the selected list is kept for
     * onPostExecute.
     */
    private class RemoteWipeTask extends AsyncTask<Object, Void, JSONObject> {
		protected ProgressDialog _pd;
		JSONObject response = null;
		ArrayList<DeviceModel> selectedDevicesList;
		@Override
		protected JSONObject doInBackground(Object... params) {
			try {
				selectedDevicesList = (ArrayList<DeviceModel>) params[0];
				TorrevexDataModel torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
				// A blank id skips every call, so response stays null and onPostExecute neither
				// alerts nor removes anything.
				if(!torrevexDataModel.getTorrevexId().trim().equals("")){
					for (DeviceModel device : selectedDevicesList) {
						// Each call overwrites response, so only the last device's reply decides
						// the outcome. If three devices are wiped and only the third reply has
						// status 0, all three are removed.
						response = AccountHandler.getInstance().getRemoteWipe(torrevexDataModel.getTorrevexId(),device.getDeviceId());
					}
				}
				return response;
			} catch (Exception e) {
				TorrevexLog.i(TAG + ""+e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A status of 0 counts as success. The value must be an Integer equal to 0.
				if (result != null && result.has("status") && Integer.valueOf(0).equals(result.get("status"))) {
					showAlert(getString(R.string.remote_wipe_status_applied_successfully));
					for(int i = 0; i< selectedDevicesList.size(); i++) {
						// List.remove(Object) matches by equals. These are the same model
						// instances taken from the list, so they are found.
						adapter.removeItemList(selectedDevicesList.get(i));
					}
					adapter.notifyDataSetChanged();
				}
				// The dialog is dismissed whatever the outcome, as long as nothing above throws.
				_pd.dismiss();
			} catch (JSONException e) {
				TorrevexLog.i(TAG + ""+e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog that the user cannot cancel (arguments true,
			// false).
			_pd = ProgressDialog.show(DeviceList.this, "", getString(R.string.login_please_wait), true, false);
		}

	}

    /**
     * Wraps the activity's shared device list; getItemId is simply the position.
     */
    public class DeviceListAdapter extends ArrayAdapter<DeviceModel> implements Filterable {

        private ArrayList<DeviceModel> list = null;
        private Activity context;
        private TextView deviceId;
        private TextView name;
        private TextView os;
        private LayoutInflater inflater;

        public DeviceListAdapter(Activity context, int resource, ArrayList<DeviceModel> objects) {
            super(context, resource, objects);
            this.context = context;
            list = objects;
            inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public DeviceModel getItem(int position)
        {
            return list.get(position);
        }

        public void removeItemList(DeviceModel item) {
            list.remove(item);
        }

        @Override
        public View getView(int position, View convertView,ViewGroup parent){
            View view = convertView;
            // Reuses convertView when given, so every field, including the checkbox state, must be
            // set again from the model on each bind.
            if (view == null)
                view = inflater.inflate(R.layout.device_list_item, null);

            name=(TextView)view.findViewById(R.id.device_name);
            deviceId =(TextView)view.findViewById(R.id.device_id);
            os =(TextView)view.findViewById(R.id.device_os);

            name.setTypeface(CashewnutApplication.setRobotoFont());
            deviceId.setTypeface(CashewnutApplication.setRobotoFont());
            os.setTypeface(CashewnutApplication.setRobotoFont());

            name.setText(""+list.get(position).getName());
            deviceId.setText(""+list.get(position).getDeviceId());
            os.setText(""+list.get(position).getOs());

            // The activity's cModel field ends up holding the last bound row.
            cModel = list.get(position);

            try {
            	setCheckBox(position, view, cModel);
			} catch (NumberFormatException e) {
				TorrevexLog.i(TAG + ""+e.getMessage());
			}

            return view;
        }
        
       

    }
    /**
     * The listener is replaced on every bind and captures the position of the moment, so a
     * recycled row updates its current model. A click writes the new state into the model, then
     * notifyDataSetChanged redraws the rows.
     */
    private void setCheckBox(final int position, View v, DeviceModel cModel) {

    	try {
	        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
	        checkBox.setVisibility(View.VISIBLE);
	        checkBox.setChecked(cModel.ischeckedflag());
	        checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                boolean check = checkBox.isChecked();
	                adapter.getItem(position).setChecked(check);
	                adapter.notifyDataSetChanged();
				}
			});
    	} catch (Exception e) {
    		TorrevexLog.i(TAG + ""+e.getMessage());
		}
	}
    
    /**
     * Sends one deactivate call for all selected devices, with their ids joined by commas.
     */
    private class DeviceDeactivateTask extends AsyncTask<Object, Void, JSONObject> {
		protected ProgressDialog _pd;
		JSONObject response = null;
		ArrayList<DeviceModel> selectedDevicesList;
		String selectedDeviceIdArray = "";
		@Override
		protected JSONObject doInBackground(Object... params) {
			try {
				selectedDevicesList = (ArrayList<DeviceModel>) params[0];
				TorrevexDataModel torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
				// If the id is blank or nothing is selected, selectedDeviceIdArray stays "" but
				// the call below is still made.
				if(!torrevexDataModel.getTorrevexId().trim().equals("") && selectedDevicesList != null && selectedDevicesList.size() > 0){
					selectedDeviceIdArray = deviceDeactivateListString(selectedDevicesList);
				}
				response = AccountHandler.getInstance().deviceDeactivate(torrevexDataModel.getTorrevexId(),selectedDeviceIdArray);
				return response;
			} catch (Exception e) {
				TorrevexLog.i(TAG + ""+e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// Uses the same status-0 rule as the wipe, but shows no alert on success.
				if (result != null && result.has("status") && Integer.valueOf(0).equals(result.get("status"))) {
					for(int i = 0; i< selectedDevicesList.size(); i++) {
						adapter.removeItemList(selectedDevicesList.get(i));
					}
					adapter.notifyDataSetChanged();
				}
				_pd.dismiss();
			} catch (JSONException e) {
				TorrevexLog.i(TAG + ""+e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			_pd = ProgressDialog.show(DeviceList.this, "", getString(R.string.login_please_wait), true, false);
		}

		// Comma-separated ids of the given devices
		private String deviceDeactivateListString(ArrayList<DeviceModel> selectedDevicesList) {
			StringBuilder selectedDeviceIdArray = new StringBuilder();
			for(int i = 0; i< selectedDevicesList.size(); i++) {
				// Uses getId, the entry's "id", not the device_id used by the remote wipe. A comma
				// follows every id except the last, so ids a, b and c give "a,b,c".
				selectedDeviceIdArray.append(selectedDevicesList.get(i).getId().toString());
				if(i != selectedDevicesList.size()-1) 
					selectedDeviceIdArray.append(",");
            }
			return selectedDeviceIdArray.toString();
		}

	}
}
