package com.torrevex.cashewnut.activities;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.ContactsDataReceiver;
import com.torrevex.cashewnut.contacts.database.mapper.InviteFriendsMapper;
import com.torrevex.cashewnut.contacts.jsonModel.ContactsJson;
import com.torrevex.cashewnut.contacts.ui.InviteFriendsTabs;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Invite screen. It builds a share text that carries this account's id, offers a contact chooser,
 * and uploads device contacts in the background when online.
 */
public class InviteFriendsActivity extends CashewnutActivity{
	private static String TAG = "InviteFriendsActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		idleTime = System.currentTimeMillis();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The contact upload runs only when a connection is available.
		if(CashewnutApplication.isInternetOn()){searchTask();}	
		
		
		final Button buttonShare  = (Button) findViewById(R.id.share_button);
		final Button buttonChooseContact  = (Button) findViewById(R.id.choose_contacts);
		final EditText invite_text=(EditText)findViewById(R.id.invite_text);
		String playStore = getString(R.string.app_link);
		 String appStore = getString(R.string.app_link2);		 
		 // Lines are joined with the platform line separator. The text stays editable before it is
		 // shared.
		 invite_text.setText(getString(R.string.i_like_this_app_cashew)+System.getProperty("line.separator")+getString(R.string.message_to_my_cashewid)+" "+cashewnutId +System.getProperty("line.separator")+ getString(R.string.get_cashew)+getString(R.string.play_store)+" "+playStore+System.getProperty("line.separator")+getString(R.string.app_store)+" "+appStore);
		buttonChooseContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i =new Intent(CashewnutActivity.context,InviteFriendsTabs.class);
				// Request code 108 identifies the chooser's result.
				startActivityForResult(i,108);
				}
		});



		buttonShare.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
				
				
	     		Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     		
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT,invite_text.getText().toString());
			    startActivity(Intent.createChooser(sendIntent,getString(R.string.shareApp)));
				
			}
		});

}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);

		int itemId= item.getItemId();
		if(itemId==android.R.id.home){
			// The later setResult wins, so up returns RESULT_OK. Back sets its codes in the
			// reverse order and so returns 106.
			setResult(106);
			setResult(RESULT_OK);
			finish();
		}
			return true;
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {    	
	    	try {
				setResult(RESULT_OK);
				setResult(106);
				finish();		
			} catch (Exception e) {
				TorrevexLog.i( TAG+e.getMessage());
			}
	    	return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	
	}
	  
	/**
	 * Runs off the UI thread because it queries contacts and calls the network. Contacts are
	 * queried twice, once for email ids and once for phone numbers. The reply is saved only when
	 * it is not empty. Errors are only printed.
	 */
	private void searchTask() {
	  	new Thread() {
	  		@SuppressLint("NewApi")
			public void run() {
				try {
				
	  				ContactsDataReceiver conRec = new ContactsDataReceiver();
	  				ContentResolver resolver = CashewnutApplication.app.getContentResolver();
	  				HashMap<String,String> contactEmailids = conRec.getContactsEmailIds(resolver,	resolver.query(ContactsContract.Contacts.CONTENT_URI,null, null, null,null));
	  				JSONObject searchJson = ContactsJson.setContactsModel(conRec.getContactPhoneNumbers(resolver, resolver.query(ContactsContract.Contacts.CONTENT_URI,null, null, null,null)),contactEmailids);
	  				
	  				TorrevexDataModel user = ProfileStore.getInstance().getTorrevexData();			
					String email = user.getEmail();	
					String password = user.getPassword();
							
					
	  				String jsonarray = AccountHandler.getInstance().getCashewId1(email, password, searchJson);
	  				if(!(jsonarray.equals(""))){
	  					InviteFriendsMapper.getInstance().saveInviteData(jsonarray);
	  				}
	  			
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }.start();
	  }
	
}
