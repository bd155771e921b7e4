/*
 * Settings screen that loads stored preferences into switches, spinners and a four-colour priority
 * seek bar. It writes them back as one SettingsModel when the user leaves with the back key or the
 * home arrow, then finishes with result code 105. onCreate builds the views and restores the
 * values. onResume restores them again, registers the accelerometer shake listener and marks this
 * as the current activity, and onPause unregisters that listener. Network work runs in AsyncTasks
 * (a device-list fetch, a password change, a subscription refresh and an in-app purchase start),
 * and each one updates views in onPostExecute. Between onCreate and onDestroy the activity
 * observes networkUpdate and paymentUpdate from NotificationCenter, and a paymentUpdate, including
 * one this class posts itself after a purchase check, triggers the subscription refresh.
 */
package com.torrevex.cashewnut.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.activities.list.Info;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.ui.InviteFriendsTabs;
import com.torrevex.cashewnut.database.BodyStore;
import com.torrevex.cashewnut.database.InAppBillingStore;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.ethereum.EthereumSettingsActivity;
import com.torrevex.cashewnut.inappbilling.InAppBillingActivity;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.InAppBillingModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.model.SettingsModel;
import com.torrevex.cashewnut.receiver.ReceiverHandler;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.sthithi.connection.SthithiInAppBillingHandler;
import com.torrevex.cashewnut.sthithi.connection.SubscriptionHandler;
import com.torrevex.cashewnut.ui.view.CustomSeekBar;
import com.torrevex.cashewnut.ui.view.ProgressItem;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.io.File;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSettingsActivity extends CashewnutActivity implements  View.OnClickListener,CompoundButton.OnCheckedChangeListener,NotificationCenter.NotificationCenterDelegate {

	private static String TAG = "MainSettingsActivity";
	TextView  diagnose;
	TextView seek_thumb;
	RelativeLayout changepass_layout,otherDevicesLayout,fingerPrintLayout,diagnoseLayout;
	TextView invite;
	RelativeLayout invite_layout,subcriptionStartDateLayout,subcriptionEndDateLayout,groupCheckIn;
	TextView reports;
	RelativeLayout reports_layout;
	TextView advanced;
	RelativeLayout advancedLayout;
	RelativeLayout refresh_layout;
	TextView refresh,completeLogout;
	RelativeLayout completeLogoutLayout;
	RelativeLayout reload_data_layout;
	TextView reload_data;
	SwitchCompat ack_Checkbox,rectraction_Checkbox,expiry_checkbox,auto_response_checkbox,play_sound_checkbox,vibrate_checkbox,tipsSwitch,fingerPrint,hideContent,groupCheckFeature;
	TextView lbl_Acknowledgement,lbl_Restructed,lbl_Expiry,lbl_autoresponse,lbl_play_notification,lbl_vibrate_notification,lbl_priority,lbl_remember;
	TextView fingerPrintText,groupFeatureText;
	View fingerPrintView,checkInView;
	EditText expiry_minuts;
	EditText auto_response_message;
	Spinner language_spinner,hibernate_spinner;	
	CustomSeekBar priority_spinner;
	TextView deviceidsLabel;
	TextView cashewId,subcriptionType,subcriptionStatus,subcriptionId,subcriptionStartDate,subcriptionEndDate,subscription_status_label,subscription_details,subscription_id_label,subscription_type_lbl;
	private SwitchCompat login_screen_Checkbox;
	TextView messagesettings,notificationsettings,additional_settings,change_password;
	TextView lbl_ethereum;
	RelativeLayout subscriptionTypeLayout;
	
	private ProgressItem mProgressItem;
	private ArrayList<ProgressItem> progressItemList;
	/**
	 * Each span is 250 of 1000, so the seek bar gets four equal coloured segments of 25 percent
	 * each, lining up with the 25/50/75 progress thresholds that map progress to priority.
	 */
	private float totalSpan = 1000,redSpan = 250,yellowSpan = 250,greenSpan = 250,greySpan = 250;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	/**
	 * Receives accelerometer events only between onResume and onPause, which register and
	 * unregister it.
	 */
	private ShakeDetector mShakeDetector;
	/**
	 * Set only by DeviceDataTask when the server answers status 0; onClick opens DeviceList only
	 * once isServerCalled is true and deviceListString is non-empty.
	 */
	JSONArray devicesList=null;
	String deviceListString=null;
	boolean isServerCalled=false;
	/**
	 * Request code for InAppBillingActivity, launched from InAppPurchaseTask.
	 */
	private static final int ACTIVE_SUBSCRIPTION=1;
	MenuItem inAppPurchase;
	TorrevexDataModel dataModel=null;
	private AccountsModel accountModel;
	final private boolean isViewTimeStamp=true;
	/**
	 * Mirrors whether the group check-in row is shown; setSettingsData loads it from preferences
	 * and each shake flips it.
	 */
	boolean shake=false;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must exist before setSettingsData writes into them, so addComponents runs first.
		addComponents();
		setSettingsData();	
		// These observers stay registered until onDestroy, so notifications arrive even while the
		// screen is paused.
		NotificationCenter.getInstance().addObserver(this,
				NotificationCenter.networkUpdate);
		NotificationCenter.getInstance().addObserver(this,
				NotificationCenter.paymentUpdate);
		
		// ShakeDetector initialization
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Only the sensor and detector are prepared here; the listener is registered in onResume.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake(int count) {
				handleShakeEvent();
			}
		});

	}

	/**
	 * Each shake flips the flag, so an even number of shakes leaves the row hidden. The new state
	 * is saved so that setSettingsData can restore it on the next resume.
	 */
	private void handleShakeEvent(){
		if(shake)
			shake=false;
		else
			shake=true;

		if(shake){
			groupCheckIn.setVisibility(View.VISIBLE);
			checkInView.setVisibility(View.VISIBLE);
			savegroupCheckInPreferences(shake);

		}
		else{
			groupCheckIn.setVisibility(View.GONE);
			checkInView.setVisibility(View.GONE);
			savegroupCheckInPreferences(shake);

		}
	}

	@Override
	public void onPause() {
		// Remove the sensor listener in onPause.
		mSensorManager.unregisterListener(mShakeDetector);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are re-read from the store on every resume, so stored values replace whatever
		// the controls showed before.
		setSettingsData();
		currentActivity=MainSettingsActivity.this;
		// Register the shake listener while the screen is visible
		mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_UI);

	}

	/**
	 * Inflates the layout, caches the views used by later methods in fields, assigns fonts and
	 * wires this activity as the shared click and check-change listener; every other method
	 * assumes these fields are set.
	 */
	private void addComponents(){
		setContentView(R.layout.newsettings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		cashewId = (TextView)findViewById(R.id.cashewid);
		// getAccount is expected to return an account here, since its cashewnutId is used
		// directly.
		accountModel = DBAccountsMapper.getInstance().getAccount();
		cashewId.setText(accountModel.cashewnutId);

		dataModel=ProfileStore.getInstance().getTorrevexData();
		fingerPrintText=(TextView)findViewById(R.id.fingerPrintTextView);
		groupFeatureText=(TextView)findViewById(R.id.groupFeatureTextView);
		subscription_details =(TextView)findViewById(R.id.subscription_details);
		subscription_type_lbl=(TextView)findViewById(R.id.subscription_type_lbl);
		subscription_status_label=(TextView)findViewById(R.id.subscription_status_label);
		subscription_id_label=(TextView)findViewById(R.id.subscription_id_label);

		diagnoseLayout=(RelativeLayout)findViewById(R.id.diagonselayout);
		diagnose =(TextView)findViewById(R.id.diagonse);

		completeLogoutLayout=(RelativeLayout)findViewById(R.id.complete_logout_layout);
		completeLogout=(TextView)findViewById(R.id.complete_logout);
		subcriptionType=(TextView)findViewById(R.id.subscript_type);
		subcriptionStatus=(TextView)findViewById(R.id.subscript_status);
		subcriptionId=(TextView)findViewById(R.id.subscript_id);
		subcriptionStartDate=(TextView)findViewById(R.id.subscript_start_date);
		subcriptionEndDate=(TextView)findViewById(R.id.subscript_end_date);
		subcriptionStartDateLayout=(RelativeLayout)findViewById(R.id.subscription_start_date_Layout);
		subcriptionEndDateLayout=(RelativeLayout)findViewById(R.id.subscription_end_date_Layout);
		subscriptionTypeLayout=(RelativeLayout)findViewById(R.id.subscription_type_Layout);
		otherDevicesLayout =(RelativeLayout)findViewById(R.id.button_devices);

		changepass_layout =(RelativeLayout)findViewById(R.id.changepass_layout);
		reports_layout=(RelativeLayout)findViewById(R.id.reports_layout);
		invite_layout =(RelativeLayout)findViewById(R.id.invite_layout);
		advanced = (TextView)findViewById(R.id.advanced);
		advancedLayout =(RelativeLayout)findViewById(R.id.advanced_layout);
		refresh = (TextView)findViewById(R.id.refresh);
		refresh_layout =(RelativeLayout)findViewById(R.id.refresh_layout);

		reload_data = (TextView)findViewById(R.id.reload_data);
		reload_data_layout =(RelativeLayout)findViewById(R.id.reload_data_layout);

		language_spinner = (Spinner)findViewById(R.id.language_spinner);
		hibernate_spinner = (Spinner)findViewById(R.id.hibernate_spinner);
		auto_response_checkbox = (SwitchCompat)findViewById(R.id.autoresponse_checkbox);
		auto_response_message = (EditText)findViewById(R.id.auto_response);
		groupCheckIn= (RelativeLayout)findViewById(R.id.groupCheckIn);
		checkInView=(View)findViewById(R.id.checkInView);
		tipsSwitch = (SwitchCompat)findViewById(R.id.tips_Checkbox);
		lbl_ethereum =(TextView)findViewById(R.id.settings_wallet_ethereum);
		play_sound_checkbox = (SwitchCompat)findViewById(R.id.play_sound_checkbox);
		vibrate_checkbox = (SwitchCompat)findViewById(R.id.vibrate_checkbox);
		login_screen_Checkbox = (SwitchCompat)findViewById(R.id.login_screen_Checkbox);
		priority_spinner = (CustomSeekBar)findViewById(R.id.priority_spinner);
		ack_Checkbox = (SwitchCompat)findViewById(R.id.ack_Checkbox);
		rectraction_Checkbox = (SwitchCompat)findViewById(R.id.rectraction_Checkbox);
		expiry_checkbox = (SwitchCompat)findViewById(R.id.expiry_checkbox);
		expiry_minuts = (EditText)findViewById(R.id.expiry_minuts);
		seek_thumb = (TextView)findViewById(R.id.seek_thumb);
		deviceidsLabel = (TextView)findViewById(R.id.no_of_devices);
		reports = (TextView)findViewById(R.id.reports);
		invite = (TextView)findViewById(R.id.invite);
		change_password = (TextView)findViewById(R.id.change_password);


		messagesettings = (TextView)findViewById(R.id.messagesettings);
		lbl_priority = (TextView)findViewById(R.id.lbl_priority);
		lbl_Expiry = (TextView)findViewById(R.id.lbl_Expiry);
		lbl_Restructed = (TextView)findViewById(R.id.lbl_Restructed);
		lbl_Acknowledgement = (TextView)findViewById(R.id.lbl_Acknowledgement);

		notificationsettings = (TextView)findViewById(R.id.notificationsettings);
		lbl_play_notification = (TextView)findViewById(R.id.lbl_play_notification);
		lbl_vibrate_notification = (TextView)findViewById(R.id.lbl_vibrate_notification);

		additional_settings = (TextView)findViewById(R.id.additional_settings);
		lbl_remember = (TextView)findViewById(R.id.lbl_remember);
		lbl_autoresponse = (TextView)findViewById(R.id.lbl_autoresponse);
		
		hideContent = (SwitchCompat)findViewById(R.id.InActive_Checkbox);
		fingerPrint = (SwitchCompat)findViewById(R.id.fingerPrint_Checkbox);
		fingerPrintLayout =(RelativeLayout)findViewById(R.id.fingerPrintLayout);
		fingerPrintView=(View)findViewById(R.id.fingerPrintView);
		groupCheckFeature = (SwitchCompat)findViewById(R.id.group_checkIn_feature_Checkbox);
		
		auto_response_message.setTypeface(CashewnutApplication.setRobotoFont());
		expiry_minuts.setTypeface(CashewnutApplication.setRobotoFont());
		change_password.setTypeface(CashewnutApplication.setRobotoFont());
		
		messagesettings.setTypeface(CashewnutApplication.setRobotoBold());
		lbl_priority.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_Expiry.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_Restructed.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_Acknowledgement.setTypeface(CashewnutApplication.setRobotoFont());
		notificationsettings.setTypeface(CashewnutApplication.setRobotoBold());
		lbl_play_notification.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_vibrate_notification.setTypeface(CashewnutApplication.setRobotoFont());
		additional_settings.setTypeface(CashewnutApplication.setRobotoBold());
		lbl_remember.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_autoresponse.setTypeface(CashewnutApplication.setRobotoFont());
		lbl_ethereum.setTypeface(CashewnutApplication.setRobotoFont());
		
		
		// A label and its enclosing row share one listener, so a tap on either reaches the same
		// onClick case.
		deviceidsLabel.setOnClickListener(this);
		otherDevicesLayout.setOnClickListener(this);

		reports.setOnClickListener(this);
		invite.setOnClickListener(this);
		advanced.setOnClickListener(this);
		advancedLayout.setOnClickListener(this);
		reload_data.setOnClickListener(this);
		reload_data_layout.setOnClickListener(this);
		refresh.setOnClickListener(this);
		refresh_layout.setOnClickListener(this);
		invite_layout.setOnClickListener(this);
		reports_layout.setOnClickListener(this);

		// These listeners are attached before setSettingsData runs, so its programmatic setChecked
		// calls also reach onCheckedChanged whenever a switch's state actually changes.
		login_screen_Checkbox.setOnCheckedChangeListener(this);
		ack_Checkbox.setOnCheckedChangeListener(this);
		rectraction_Checkbox.setOnCheckedChangeListener(this);
		expiry_checkbox.setOnCheckedChangeListener(this);
		hideContent.setOnCheckedChangeListener(this);
		fingerPrint.setOnCheckedChangeListener(this);
		groupCheckFeature.setOnCheckedChangeListener(this);
		auto_response_checkbox.setOnCheckedChangeListener(this);
		changepass_layout.setOnClickListener(this);
		
		play_sound_checkbox.setOnCheckedChangeListener(this);
		vibrate_checkbox.setOnCheckedChangeListener(this);
		diagnose.setOnClickListener(this);
		diagnoseLayout.setOnClickListener(this);
		completeLogoutLayout.setOnClickListener(this);
		completeLogout.setOnClickListener(this);
		tipsSwitch.setOnCheckedChangeListener(this);
		lbl_ethereum.setOnClickListener(this);
		
		// The fingerprint row is made visible only from API 23, where the platform fingerprint API
		// exists.
		if(Build.VERSION.SDK_INT>=23){
			fingerPrintLayout.setVisibility(View.VISIBLE);
			fingerPrintView.setVisibility(View.VISIBLE);
			fingerPrintText.setVisibility(View.VISIBLE);
			fingerPrint.setVisibility(View.VISIBLE);
		}
		// The label shows "--" until DeviceDataTask replaces it with the count; with no connection
		// nothing is fetched, and a tap on the devices row retries the fetch.
		if(CashewnutApplication.isInternetOn()){
			deviceidsLabel.setText("--");
			new DeviceDataTask().execute(new Boolean[]{false});
		}
		// A failure while filling the subscription rows is logged and doesn't stop the screen from
		// being built.
		try{
		setSubscriptionData();	
		}
		catch(Exception e){
			TorrevexLog.i(TAG +e.getMessage());
		}
		// this code to resolve the scroll problem 
		auto_response_message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is in the auto-response box, its ancestors are told not to
				// intercept, so the enclosing scroll container doesn't take drags meant for the
				// multi-line field; ACTION_UP releases that hold.
				if (v.getId()==R.id.auto_response) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				// Returning false leaves the EditText's own touch handling (cursor placement,
				// scrolling) in place.
				return false;
			}
		});
	}


	/**
	 * Builds the coloured segments in gray, green, yellow, red order and attaches a listener that
	 * updates the thumb label and writes a priority into the given model as the bar moves.
	 * saveSettings derives priority from the bar's progress again, independently of this model.
	 */
	private void initDataToSeekbar(final SettingsModel model) {

		progressItemList = new ArrayList<ProgressItem>();
		// gray span
		mProgressItem = new ProgressItem();
		// 250 / 1000 * 100 gives 25.0 percent for this and each following segment.
		mProgressItem.progressItemPercentage = ((greySpan / totalSpan) * 100);
		mProgressItem.color = R.color.gray;
		progressItemList.add(mProgressItem);
		// green span
		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (greenSpan / totalSpan) * 100;
		mProgressItem.color = R.color.green;
		progressItemList.add(mProgressItem);
		// yellow span
		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (yellowSpan / totalSpan) * 100;
		mProgressItem.color = R.color.yellow;
		progressItemList.add(mProgressItem);
		// red span
		mProgressItem = new ProgressItem();
		mProgressItem.progressItemPercentage = (redSpan / totalSpan) * 100;
		mProgressItem.color = R.color.red;
		progressItemList.add(mProgressItem);

		priority_spinner.initData(progressItemList);
		priority_spinner.invalidate();
		priority_spinner.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Progress is mapped in bands of 25: up to 25 is low (3), up to 50 medium (2), up
				// to 75 high (1), and above that highest (0). For example, progress 60 gives high
				// and priority 1, so lower numbers mean higher priority.
				if(progress<=25){
					seek_thumb.setText(getString(R.string.settings_low));
					seek_thumb.setTextColor(Color.GRAY);
					model.setPriority(3);
				}else if(progress<=50){
					seek_thumb.setText(getString(R.string.settings_medium));
					seek_thumb.setTextColor(Color.GREEN);
					model.setPriority(2);
				}else if(progress<=75){
					seek_thumb.setText(getString(R.string.settings_high));
					seek_thumb.setTextColor(getResources().getColor(R.color.yellow));
					model.setPriority(1);
				}
				else{
					seek_thumb.setText(getString(R.string.settings_highest));
					seek_thumb.setTextColor(Color.RED);
					model.setPriority(0);
				}

			}
		});

	}

	/**
	 * Resets the controls to off and empty first, then applies the stored model, so a value
	 * cleared in storage doesn't stay on screen from an earlier resume. Any exception is logged,
	 * and the controls after the failing step keep whatever state they had reached.
	 */
	private void setSettingsData(){
		try {
			login_screen_Checkbox.setChecked(false);
			hibernate_spinner.setEnabled(false);
			ack_Checkbox.setChecked(false);
			rectraction_Checkbox.setChecked(false);
			expiry_checkbox.setChecked(false);
			expiry_minuts.setText("");
			hibernate_spinner.setSelection(0);
			auto_response_checkbox.setChecked(false);
			auto_response_message.setText("");
			play_sound_checkbox.setChecked(false);
			vibrate_checkbox.setChecked(false);


			// getDataFromDB substitutes defaults when nothing is stored, so model is never null
			// and the block below always runs.
			SettingsModel model = getDataFromDB();

			if(model!=null){
				// Language
				if(model.getLanguage()!=null&&!model.getLanguage().trim().equals("")){
					for(int i=0;i<language_spinner.getCount();i++){
						if(language_spinner.getItemAtPosition(i).toString().equalsIgnoreCase(model.getLanguage())){
							language_spinner.setSelection(i);
							break;
						}
					}
				}

				// Remember Login
				if(model.getRememberStatus()>0){
					login_screen_Checkbox.setChecked(true);
					hibernate_spinner.setEnabled(false);
				}else{
					if(model.getHibernationTime()>0){
						if(hibernate_spinner.getCount()>=model.getHibernationTime()){
							hibernate_spinner.setSelection(model.getHibernationTime());
						}	
					}
					hibernate_spinner.setEnabled(true);
				}

				// Auto Response
				if(model.getAutoResponseStatus()>0){
					auto_response_message.setText(model.getAutoResponseMessage());
					auto_response_message.setEnabled(true);
					auto_response_checkbox.setChecked(true);
				}

				// Play sound or Vibration

				if(model.getPlaySound()==1){
					play_sound_checkbox.setChecked(true);
				}else if(model.getPlaySound()==2){
					vibrate_checkbox.setChecked(true);
				}else if(model.getPlaySound()==3){
					play_sound_checkbox.setChecked(true);
					vibrate_checkbox.setChecked(true);
				}else{
					play_sound_checkbox.setChecked(false);
					vibrate_checkbox.setChecked(false);
				}


				// Priority
				if(model.getPriority()==0){
					priority_spinner.setProgress(85);
					seek_thumb.setText(getString(R.string.settings_highest));
					seek_thumb.setTextColor(Color.RED);
				}
				else if(model.getPriority()==1){
					priority_spinner.setProgress(65);
					seek_thumb.setText(getString(R.string.settings_high));
					seek_thumb.setTextColor(getResources().getColor(R.color.yellow));
				}
				else if(model.getPriority()==2){
					priority_spinner.setProgress(40);
					seek_thumb.setText(getString(R.string.settings_medium));
					seek_thumb.setTextColor(Color.GREEN);
				}else if(model.getPriority()==3){
					priority_spinner.setProgress(15);
					seek_thumb.setText(getString(R.string.settings_low));
					seek_thumb.setTextColor(Color.GRAY);
				}

				// Seek Bar
				initDataToSeekbar(model);

				// Acknowledge
				if(model.getAcknowledge()>-1){
					ack_Checkbox.setChecked(true);
				}

				// Rectraction
				if(model.getRestricted()>-1){
					rectraction_Checkbox.setChecked(true);
				}

				// Expiry

				if(model.getExpiryStatus()>-1){
					// The minutes field is enabled and filled only when expiry is on.
					expiry_checkbox.setChecked(true);
					expiry_minuts.setEnabled(true);
					expiry_minuts.setText(model.getExpiryMinuts()+"");
				}
				// These four values come from preferences rather than the settings store. When a
				// state changes, setChecked fires onCheckedChanged, which saves the value again
				// and, for hideContent, reapplies the window secure flag.
				hideContent.setChecked(getContentPreferences());
				fingerPrint.setChecked(getFingerPrintStatusPreferences());
				groupCheckFeature.setChecked(getCheckInFeatureStausPreferences());
				shake=getgroupCheckInPreferences();
				// A false value doesn't hide the row here; only handleShakeEvent hides it.
				if(shake){
					groupCheckIn.setVisibility(View.VISIBLE);
					checkInView.setVisibility(View.VISIBLE);
				}

			}
			// Setting the tips switch fires onCheckedChanged when its state changes, which saves
			// the preference and posts showTutorial.
			if(getTipsStatusPreferences()){
				tipsSwitch.setChecked(true);
			}	
			else{
				tipsSwitch.setChecked(false);
			}

		} catch (Exception e) {
			TorrevexLog.i(TAG+e.getMessage());
		}
	}

	/**
	 * Returns the stored settings, or a default model with low priority (3), empty strings and -1
	 * (off) in every other numeric field.
	 */
	private SettingsModel getDataFromDB(){
		SettingsStore store = new SettingsStore();
		SettingsModel model = store.getSettingsData();
		if(model == null){
			model = new SettingsModel();
			model.setPriority(3);
			model.setExpiryStatus(-1);
			model.setExpiryMinuts(-1);
			model.setAcknowledge(-1);
			model.setRestricted(-1);
			model.setAutoResponseStatus(-1);
			model.setAutoResponseMessage("");
			model.setLanguage("");
			model.setHibernationTime(-1);
			model.setRememberStatus(-1);
			model.setPlaySound(-1);
			model.setSignature("");
		}
		return model;
	}


	/**
	 * Rebuilds the whole model from the controls instead of editing the stored one, so every field
	 * is overwritten on each save. Controls left inconsistent, such as expiry or auto response
	 * switched on but empty, are switched off here as well.
	 */
	public void saveSettings(){

		// Priority
		int priority = 3;
		// Uses the same 25-point bands as the seek bar listener: progress 85 gives 0, 65 gives 1,
		// 40 gives 2 and 15 gives 3.
		priority = (priority_spinner.getProgress() <= 25) ? 3 : (priority_spinner.getProgress() <= 50) ? 2 : (priority_spinner.getProgress() <= 75)? 1: 0; 

		// Restricted
		int restricted = -1;
		// Restricted is stored as 3 when on; loading treats anything above -1 as on.
		if(rectraction_Checkbox.isChecked())
			restricted = 3;
		// Message Expiry

		int expiryStatus = -1;
		int expiryMinuts = -1;
		// Expiry needs both the switch and a non-blank minutes value. Integer.parseInt throws
		// NumberFormatException on text that isn't a plain integer; on the back-key path onKeyDown
		// catches and logs it, and the screen stays open.
		if(expiry_checkbox.isChecked()&&!expiry_minuts.getText().toString().trim().equals("")){
			expiryStatus = 1;
			expiryMinuts = Integer.parseInt(expiry_minuts.getText().toString());
		}else{
			expiry_checkbox.setChecked(false);
		}

		// Acknowledge

		int acknowledge = -1;
		acknowledge = (ack_Checkbox.isChecked())? 1 : -1;

		// Language

		String language = "";
		// The language is also applied to CashewnutApplication at once. A failure there is logged
		// on its own, so the language value is still saved.
		try{
			language = language_spinner.getSelectedItem().toString();
			try{
				CashewnutApplication.setSelectedLanguage(language);
			}catch(Exception e){
				TorrevexLog.i(TAG +e.getMessage());
			}
		}catch(Exception e){
			TorrevexLog.i(TAG +e.getMessage());
		}

		// Remember Login
		int rememberStatus = -1;
		rememberStatus = login_screen_Checkbox.isChecked()? 1 : -1;

		// Hibernation Time
		int hibernationTime = -1;
		// Hibernation is saved only when remember-login is off and a position above 0 is chosen:
		// position 2 saves 2, and position 0 saves -1.
		hibernationTime = (login_screen_Checkbox.isChecked()==false&&hibernate_spinner.getSelectedItemPosition()>0) ? hibernate_spinner.getSelectedItemPosition() : -1;

		// Auto response
		int autoResponseStatus  = -1;
		String autoResponseMessage = "";
		// An enabled auto response with a blank message is saved as off. Its switch is turned off
		// too, which fires onCheckedChanged and disables the field.
		if(auto_response_checkbox.isChecked()){
			autoResponseMessage = auto_response_message.getText().toString();
			if(autoResponseMessage.trim().equals("")){
				auto_response_checkbox.setChecked(false);
				autoResponseMessage = "";
			}else
				autoResponseStatus = 1;
		}else{
			auto_response_checkbox.setChecked(false);
		}

		// Play notification

		int playSound = 0;

		// Sound adds 1 and vibrate adds 2, so both on gives 3 and both off gives 0, which loading
		// treats as neither.
		if(play_sound_checkbox.isChecked())
			playSound = 1;
		
		if(vibrate_checkbox.isChecked())
			playSound += 2;



		SettingsModel model = new SettingsModel();
		model.setPriority(priority);
		model.setExpiryStatus(expiryStatus);
		model.setExpiryMinuts(expiryMinuts);
		model.setAcknowledge(acknowledge);
		model.setRestricted(restricted);
		model.setAutoResponseStatus(autoResponseStatus);
		model.setAutoResponseMessage(autoResponseMessage);
		model.setLanguage(language);
		model.setHibernationTime(hibernationTime);
		model.setRememberStatus(rememberStatus);
		model.setPlaySound(playSound);
		model.setSignature("");

		// Read before the save so it still holds the previous values.
		SettingsModel existingModel = getDataFromDB();

		SettingsStore store = new SettingsStore();
		store.saveSettingsData(model);

		changeStatus(existingModel,model);
	}

	/**
	 * Resets the idle timestamp, then has ControlMessageOptions reload the hibernation time and
	 * restart the idle timer; any failure is logged.
	 */
	public void changeStatus(SettingsModel existingModel,SettingsModel newModel){
		try{
			idleTime = System.currentTimeMillis();
			ControlMessageOptions.getInstance().setHibernationTime();
			ControlMessageOptions.getInstance().startIdleTimer();
		}catch(Exception e){
			TorrevexLog.i(TAG +e.getMessage());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 104, returned by DeviceList, carries an updated active-device count in
		// the activeDeviceCount extra; a null intent leaves the label unchanged.
		if(resultCode==104){
			if(data==null)
				return;
			String count=data.getStringExtra("activeDeviceCount");
			deviceidsLabel.setText(""+count);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch(id){
		// The version check runs on the thread pool only when a network is connected; otherwise a
		// toast explains why nothing happened.
		case R.id.checkforupdates:
			// perform version check
			// If network is not there , Show toast to connect internet connection
			if(CashewnutApplication.isNetworkConnected())
				new GetVersionCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.sender_network_unavailable));
			break;
		// Starts the purchase flow from the server's bill details; see InAppPurchaseTask.
		case R.id.inapp_purchase:
			new InAppPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); break;
		// The home arrow saves like the back key, returns 105 to the caller and finishes.
		case android.R.id.home:
			saveSettings();
			CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_saved));
			this.setResult(105);
			this.finish(); 
			break;
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		// Each row and its label map to one case; a case label with no body falls through to the
		// shared body after it.
		switch(view.getId()){
		case R.id.no_of_devices:
		case R.id.button_devices:
			// Opens the device list only after a successful fetch has stored it, and a count label
			// of "0" shows a toast instead. If no fetch has succeeded yet, a new one starts when
			// online; if one succeeded with an empty list, nothing happens.
			if(isServerCalled&&deviceListString!=null&&!deviceListString.equals("")){
				if(deviceidsLabel.getText().equals("0")){
					CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.device_list_show));
					return;
				}
				Intent intent = new Intent(this,DeviceList.class);
				intent.putExtra("devicesList", deviceListString);
				// Uses request code 104; onActivityResult reads the updated count back.
				startActivityForResult(intent,104);
			}
			else{
				if(!isServerCalled){
					if(CashewnutApplication.isInternetOn())
						new DeviceDataTask().execute(new Boolean[]{true});
					else
						CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.sender_network_unavailable));
				}
			}
			break;
		case R.id.reports:

		case R.id.reports_layout:{
			Intent intent = new Intent(this,ReportActivity.class);
			startActivity(intent);
		}
		break;
		case R.id.invite:
		case R.id.invite_layout:{

			startActivity(new Intent(this,InviteFriendsTabs.class));

		}
		break;
		case R.id.refresh:
		case R.id.refresh_layout:{
			confirmReload();
		}
		break;
		case R.id.reload_data:
		case R.id.reload_data_layout:
			// Message sync runs only for the CASHEW application type over AMQP. Then, if the
			// stored password isn't marked valid, enterPassword is called.
			if(CashewnutApplication.isInternetOn()){
				if(AppConfiguration.APPLICATION_TYPE==AppConfiguration.CASHEW && CashewnutApplication.isAmqp){
					ReceiverHandler.getInstance().syncMessages();
					CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.dialog_done));
				}

				if (CashewnutApplication.isValidPassword==false) {
					enterPassword();
				}
			}else{
				CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.sender_network_unavailable));
			}
			break;
		case R.id.advanced:

		case R.id.advanced_layout:
			startActivity(new Intent(this,Info.class));
			break;
		case R.id.changepass_layout:
			changePassword();	
			break;
		case R.id.diagonse:
		case R.id.diagonselayout:
			startActivity(new Intent(this,Diagnosis.class));
			break;
		case R.id.complete_logout:
		case R.id.complete_logout_layout:
			confirmCompleteLogout();
			break;
		case R.id.playsound_layout:
			CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_notification)); 
			break;

		case R.id.settings_wallet_ethereum:
			startActivity(new Intent(this,EthereumSettingsActivity.class));
			break;

		}		
	}
	/**
	 * Asks for confirmation, then checks connectivity again at the moment OK is pressed, before
	 * wiping local data.
	 */
	private void confirmReload(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setCancelable(true);
		builder.setMessage(R.string.confirm_reload);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(CashewnutApplication.isInternetOn())
					reload();
				else
					CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.sender_network_unavailable));

			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();

	}

	/**
	 * Clears local message data: the attachment and media folders, the message bodies, then the
	 * attachment, recipient, header, group, contact and contact-message tables. It runs on the UI
	 * thread, so the screen waits until the deletes finish.
	 */
	private void reload(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String filePath = Helper.getCashewnutFolderPath("attachment");
				File folder = new File(filePath);
				if(folder.exists())
					deleteFolder(filePath);
				//delete text video files
				String textVideofilePath=Helper.getCashewnutFolderPath("Media");
				File foldertxt = new File(textVideofilePath);   
				if(foldertxt.exists())
					deleteFolder(textVideofilePath);

				BodyStore bStore = new BodyStore();
				// Bodies are deleted by header id before the header table is cleared, because the
				// ids are read from that table.
				List<Integer> headerIds = DBHeaderMapper.getInstance().getMessageHeaderIDs();
				if(headerIds!=null&&headerIds.size()>0){
					for(int i=0;i<headerIds.size();i++)
						bStore.deleteBody(headerIds.get(i));

				}
				DBAttachmentMapper.getInstance().deleteAll();
				DBRecipientMapper.getInstance().deleteAll();
				DBHeaderMapper.getInstance().deleteAll();
				DBGroupsMapper.getInstance().deleteAll();
				DBContactsMapper.getInstance().deleteAll();

				ContactMessageMapper.getInstance().deleteAll();
				Preferences preference = Preferences.getPreferences(CashewnutApplication.app);
				SharedPreferences.Editor editor = preference.getPreferences().edit();
				// Clears lastMessageSyncTime with a synchronous commit before resetAllData is
				// posted, so observers see the cleared value.
				editor.putString("lastMessageSyncTime", "");
				editor.commit();
				CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.dialog_done));
				// Posts resetAllData with the Runnable as the sender, once the local data has been
				// deleted.
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.resetAllData,this);
			}
		});

	}

	/**
	 * Shows a dialog with old, new and repeat fields. OK validates them locally, then sends the
	 * new password for the stored profile email through ChangePasswordTask, which dismisses the
	 * dialog only on success.
	 */
	protected void changePassword(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.edit_password);
		dialog.setTitle(getString(R.string.settings_change_password));
		final EditText old_password = (EditText)dialog.findViewById(R.id.old_password);
		final EditText new_password = (EditText)dialog.findViewById(R.id.new_password);
		final EditText repeat_password = (EditText)dialog.findViewById(R.id.repeat_password);
		Button dialogOK = (Button)dialog.findViewById(R.id.dialogButtonOK);
		Button dialogCancel = (Button)dialog.findViewById(R.id.dialogButtonCancel);
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
		dialogOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CashewnutApplication app = (CashewnutApplication)getApplicationContext();
				String oldpass = old_password.getText().toString();
				String newpass = new_password.getText().toString();
				String retrypass = repeat_password.getText().toString();
				TorrevexDataModel profile = ProfileStore.getInstance().getTorrevexData();
				String primaryEmail= profile.getEmail();
				boolean isvalidPassword = validateNewPassword(oldpass,newpass,retrypass);
				if(isvalidPassword){
					if(CashewnutApplication.isInternetOn())
						new ChangePasswordTask(dialog).execute(new String[]{primaryEmail,newpass});
					else
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
				}
			}
		});


		old_password.setTypeface(CashewnutApplication.setRobotoFont());
		new_password.setTypeface(CashewnutApplication.setRobotoFont());
		repeat_password.setTypeface(CashewnutApplication.setRobotoFont());


	}

	/**
	 * Posts the new password to the account API. On status 0 it stores the password locally and
	 * closes the settings screen with result 105.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, String>{

		protected ProgressDialog _pd;
		private Dialog passwordDialog;
		ChangePasswordTask(Dialog passwordDialog){
			this.passwordDialog=passwordDialog;
		}
		String response=null;
		String primaryEmail="";
		String newpass="";
		@Override
		protected String doInBackground(String... params) {
			primaryEmail = params[0];
			newpass = params[1];
			try {
				TorrevexHttpConnection connection= new TorrevexHttpConnection();
				// The email is part of the URL path, and the password is sent as a form field
				// named password.
				response = connection.sendPost(AppConfiguration.STHITHIAPI+"/user/"+primaryEmail+"/password/change",new ArrayList<BasicNameValuePair>(Arrays.asList(new BasicNameValuePair("password", newpass))));

			} catch (Exception e) {
				// Every failure leaves response null, which onPostExecute treats as no answer.
				if(e instanceof UnknownHostException)
					CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.no_interner_connection));
				TorrevexLog.i(TAG +e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(String jsonresp) {

			// A null or blank response, a non-zero status or unparseable JSON all leave the
			// password dialog open; the progress dialog is dismissed after these checks.
			if(jsonresp!=null&&!jsonresp.trim().equals("")){
				try{
					int status = (int) new JSONObject(jsonresp).get("status");
					if(status==0){
						ProfileStore store = ProfileStore.getInstance();
						TorrevexDataModel model = new TorrevexDataModel();
						model.setTorrevexId(primaryEmail);
						model.setPassword(newpass);
						// Only the password is updated, keyed by the email that was sent.
						store.updateTorrevexAccountPassword(model);
						passwordDialog.dismiss();
						setResult(105);
						finish(); 
						CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.edit_password_changed_successfully));

					}else{
						CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.edit_password_not_updated_on_server));
					}
				}catch(JSONException e){
					TorrevexLog.i(TAG+e.getMessage());
				}
			}
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog covers the request until onPostExecute.
			_pd = ProgressDialog.show(MainSettingsActivity.this,"",getString(R.string.edit_change_password), true, false);
		}		
	}


	/**
	 * Asks before calling completeLogout; No, back or a tap outside just closes the dialog.
	 */
	private void confirmCompleteLogout(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setCancelable(true);
		builder.setMessage(R.string.confirm_complete_logout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				completeLogout();

			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();

	}


	/**
	 * Logs a SELECT_CONTENT analytics event for every switch change, including changes made by
	 * setChecked in code, then applies that switch's side effect. Sound, acknowledge and
	 * restricted need nothing here because saveSettings reads them on exit.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "toggle_id");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Toggle switch in settings");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Toggle Button");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		
		switch(buttonView.getId()){
		case R.id.play_sound_checkbox:		
		case R.id.ack_Checkbox:		
		case R.id.rectraction_Checkbox:		

			break;

		// Remember-login disables the hibernation spinner, matching saveSettings, which stores
		// hibernation only when remember is off.
		case R.id.login_screen_Checkbox:
			if(login_screen_Checkbox.isChecked())
				hibernate_spinner.setEnabled(false);
			else
				hibernate_spinner.setEnabled(true);
			break;
		case R.id.expiry_checkbox:
			if(expiry_checkbox.isChecked())
				expiry_minuts.setEnabled(true);
			else{
				expiry_minuts.setEnabled(false);
				// setChecked(false) on a switch that is already unchecked doesn't notify again, so
				// this doesn't recurse.
				expiry_checkbox.setChecked(false);
			}
			break;
		case R.id.autoresponse_checkbox:
			if(auto_response_checkbox.isChecked())
				auto_response_message.setEnabled(true);
			else{
				auto_response_message.setEnabled(false);
			}
			break;
		case R.id.tips_Checkbox:
			// Saves the tips preference and broadcasts showTutorial with the new value.
			if(tipsSwitch.isChecked()){
				saveTipsStatusPreferences(true);
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.showTutorial,true);
			}
			else{
				saveTipsStatusPreferences(false);
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.showTutorial,false);
			}

			break;
		case R.id.InActive_Checkbox:
			// FLAG_SECURE keeps this window out of screenshots and shows it blank in the
			// recent-apps view; the choice is saved to preferences as well.
			if(hideContent.isChecked()){
				saveContentPreferences(true);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);

			}
			else{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				saveContentPreferences(false);
				hideContent.setChecked(false);
			}
			break;
		case R.id.fingerPrint_Checkbox:

			// Turning the switch on is saved only on API 23 and above with fingerprint support.
			// Otherwise the dialog's OK unchecks the switch, which re-enters here and saves false;
			// below API 23, checking it does nothing here.
			if(fingerPrint.isChecked()){
				if(Build.VERSION.SDK_INT>=23){
					boolean isSupported=isFingerprintSupported();
					if(isSupported){
						saveFingerPrintStatusPreferences(true);
					}
					else{
						AlertDialog.Builder builder=new AlertDialog.Builder(this);
						builder.setMessage(R.string.fingerPrint_no_option)
						.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int id){
								fingerPrint.setChecked(false);
							}
						});
						AlertDialog alert=builder.create();
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}
				}
			}
			else{
				saveFingerPrintStatusPreferences(false);
				fingerPrint.setChecked(false);
			}

			break;
		case R.id.group_checkIn_feature_Checkbox:
			// Saves the check-in feature state and broadcasts groupcheckFeature with it.
			if(groupCheckFeature.isChecked()){
				savegroupCheckInFeatureStausPreferences(true);
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.groupcheckFeature,true);
			}
			else{
				savegroupCheckInFeatureStausPreferences(false);
				groupCheckFeature.setChecked(false);
				NotificationCenter.getInstance().postNotificationName(NotificationCenter.groupcheckFeature,false);
			}
			break;

		}
	}

	@Override
	protected void onDestroy() {
		// Removes the two observers added in onCreate.
		NotificationCenter.getInstance().removeObserver(this,
				NotificationCenter.networkUpdate);
		NotificationCenter.getInstance().removeObserver(this,
				NotificationCenter.paymentUpdate);
		super.onDestroy();
	}

	/**
	 * Network changes show a snackbar on settings_form only when this activity is the current one,
	 * reading args[0] as the connected flag. A payment update refreshes subscription data when
	 * online.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == NotificationCenter.networkUpdate) {
			if (getCurrentRunningActivity().getClass()
					.equals(MainSettingsActivity.class)) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.settings_form);
				if (args[0] instanceof Boolean) {
					if ((Boolean) args[0]) {
						CashewnutActivity.showSnackBar(
								getString(R.string.network_snack_connected),
								layout);

					} else {
						CashewnutActivity.showSnackBar(
								getString(R.string.network_snack_disconnected),
								layout);
					}
				}
			}

		}else if (id == NotificationCenter.paymentUpdate) {
			try {
				if (CashewnutApplication.isInternetOn()){
					new  UpdateFormDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception e) {
				TorrevexLog.i(TAG+e.getMessage());
			}
		}
	}

	/**
	 * Fills the subscription rows from the locally stored profile. The date and type rows are
	 * shown first and hidden again for a status other than Active.
	 */
	private void setSubscriptionData(){	
		try{
			dataModel = ProfileStore.getInstance().getTorrevexData();
			subcriptionStartDateLayout.setVisibility(View.VISIBLE);
			subcriptionEndDateLayout.setVisibility(View.VISIBLE);
			subscriptionTypeLayout.setVisibility(View.VISIBLE);
			if(dataModel.getSubscriptionType()!=null&&!dataModel.getSubscriptionType().trim().equals("")){
				// T shows Trial and P shows Paid; any other code leaves the text as it was.
				if(dataModel.getSubscriptionType().trim().equals("T"))
					subcriptionType.setText("Trial");
				if(dataModel.getSubscriptionType().trim().equals("P"))
					subcriptionType.setText("Paid");
			}
			if(dataModel.getSubscriptionStatus()!=null&&!dataModel.getSubscriptionStatus().trim().equals("")){	
				if(dataModel.getSubscriptionStatus().trim().equals("Active")){
					dataModel.getSubscriptionId();
					subcriptionStatus.setText(dataModel.getSubscriptionStatus());
					if(dataModel.getSubscriptionId()!=null&&dataModel.getSubscriptionId().trim().length()>0){
						subcriptionId.setText(dataModel.getSubscriptionId());
					}
					if(dataModel.getStartDate()!=null){
						// After Helper.replace with "00:00:00" and "", the text is parsed with the
						// pattern "yyyy-MM-dd " (trailing space included) and shown as MMM dd,
						// yyyy. A parse failure jumps to the catch, leaving this field and the
						// later ones as they were.
						String replacedString=Helper.replace(dataModel.getStartDate(), "00:00:00", "");
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd ");
						Date date = formatter.parse(replacedString);
						SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd, yyyy");
						String finalString = newFormat.format(date);
						subcriptionStartDate.setText(finalString);
					}
					if(dataModel.getEndDate()!=null){
						String replacedString=Helper.replace(dataModel.getEndDate(), "00:00:00","");			
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd ");
						Date date = formatter.parse(replacedString);
						SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd, yyyy");
						String finalString = newFormat.format(date);
						subcriptionEndDate.setText(finalString);
					}
				}
				else{  
					subcriptionStatus.setText(dataModel.getSubscriptionStatus());
					subcriptionStartDateLayout.setVisibility(View.GONE);
					subcriptionEndDateLayout.setVisibility(View.GONE);
					subscriptionTypeLayout.setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e){
			TorrevexLog.i(TAG +e.getMessage());  
		}
	}

	/**
	 * Formats an epoch-millisecond timestamp as a 12-hour time with an AM/PM marker, using the
	 * default time zone and locale.
	 */
	public String getTimeString(long timestamp) {

		DateFormat dateGMTFormat = new SimpleDateFormat("hh:mm a");
		String strTime = dateGMTFormat.format(timestamp);
		return strTime;
	}

	/**
	 * Back saves all settings, shows a toast, returns 105 and finishes, and consumes the key so
	 * the default back handling doesn't run. If saving throws, the error is logged and the screen
	 * stays open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
				saveSettings();
				CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.settings_saved));
				this.setResult(105);
				this.finish(); 
			}catch(Exception e){
				TorrevexLog.i(TAG +e.getMessage());
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Checks in order that the new password has at least 4 characters, that new equals repeat, and
	 * that old equals the stored password; the first failing check shows its toast and returns
	 * false. For example, a new password "abc" fails on length whatever the other fields hold.
	 */
	private boolean validateNewPassword(String oldPass,String newpass,String repeatpass){

		boolean status=false;
		ProfileStore profileStore = ProfileStore.getInstance();
		TorrevexDataModel torrevexModel = profileStore.getTorrevexData();
		String pwdFromDb = torrevexModel.getPassword();
		if(newpass.length()<4)
		{
			CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.edit_password_lessthan_4chars));
			return false;
		}
		else if(newpass.equals(repeatpass)){
			if(pwdFromDb.equals(oldPass)){
				status=true;
				return status;
			}else{
				CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.edit_old_password_not_match));
				return status;
			}

		}else{
			CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.edit_new_repeat_passwords_not_same));
			return status;
		}
	}

	/**
	 * Fetches the device list for the stored account id and cashewnut id. If either id is blank,
	 * no request is made and the null result leaves the label and flags unchanged.
	 */
	private class DeviceDataTask extends AsyncTask<Boolean, Void, JSONObject>{
		JSONObject response = null;
		@Override
		protected void onPreExecute() {

		}	
		@Override
		protected JSONObject doInBackground(Boolean... params) {
			try {	
				TorrevexDataModel lomentaccountModel = ProfileStore.getInstance().getTorrevexData();
				AccountsModel accountModel=DBAccountsMapper.getInstance().getAccount();
				if(!lomentaccountModel.getTorrevexId().trim().equals("")){
					if(!accountModel.getCashewnutId().trim().equals(""))
						response =AccountHandler.getInstance().getDeviceList(lomentaccountModel.getTorrevexId(),accountModel.getCashewnutId());
				}
			} catch (Exception e) {
				TorrevexLog.i(TAG +e.getMessage());
			}
			return response;
		}

		protected void onPostExecute(JSONObject result) {
			int status ;
			try {
				int activeDevices=0;
				if(result!=null && result.has("status")){
					status=(int) result.get("status");
					if(status==0){
						isServerCalled=true;
						devicesList=(JSONArray)result.get("devices");
						if(devicesList.length()>0){
							// The shown count is one less than the array length, so 3 entries show
							// 2. An empty array shows 0 and leaves deviceListString as it was.
							activeDevices=devicesList.length()-1;
							deviceListString=devicesList.toString();
						}

						deviceidsLabel.setText(""+(activeDevices));
					}
				}
			} catch (JSONException e) {
				TorrevexLog.i(TAG +e.getMessage());	
			}
		}
	}  

	/**
	 * Checks the stored credentials with AccountHandler when both are present, then fetches
	 * subscription data; onPostExecute acts on the returned status.
	 */
	private class UpdateFormDataTask extends AsyncTask<String, Void, JSONObject>{

		protected ProgressDialog _pd;
		JSONObject serverResponse=null;
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				serverResponse=null;
				TorrevexDataModel lomentaccountModel = ProfileStore.getInstance().getTorrevexData();
				if(!lomentaccountModel.getTorrevexId().trim().equals("") && !lomentaccountModel.getPassword().trim().equals("")){
					AccountHandler.getInstance().isValidUser(lomentaccountModel.getTorrevexId(),lomentaccountModel.getPassword());
				}
				serverResponse = SubscriptionHandler.getInstance().getSubscriptionDataFromSthithi();
			} catch (Exception e) {
				if(e instanceof UnknownHostException)
					CashewnutApplication.showShortToast(getApplicationContext(),getString(R.string.no_interner_connection));
				TorrevexLog.i(TAG +e.getMessage());
			}
			return serverResponse;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if(result!=null && result.has("status")){
				try {
					// Any response with a status must also carry comments; otherwise the
					// JSONException path dismisses the dialog and skips all handling.
					int status=(Integer) result.get("status");
					String comment=(String) result.get("comments");
					if(status==0){
						// Status 0 hands the response to SubscriptionHandler, then rebuilds the
						// options menu and re-reads the subscription rows from the profile store.
						if(result != null&&!result.toString().trim().equals(""))
							SubscriptionHandler.getInstance().subscriptionStatus(result,false);
						supportInvalidateOptionsMenu();
						setSubscriptionData();
						_pd.dismiss();
					}else if(status==20003){
						_pd.dismiss();
						activateDevice(context, comment);
					}else if(status==50209){
						_pd.dismiss();
						String msg=(String) result.get("comments");
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainSettingsActivity.this);
						builder.setTitle(getString(R.string.activate_subscription_details));
						builder.setMessage(msg);
						builder.setCancelable(false);
						builder.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						});
						builder.show();
					}else{
						_pd.dismiss();
					}
				} catch (JSONException e) {
					_pd.dismiss();
					TorrevexLog.i(TAG +e.getMessage());
				}

			}else{
				// With no response or no status, the rows are re-read from local data as it
				// stands.
				setSubscriptionData();
				_pd.dismiss();
			}

		}
		@Override
		protected void onPreExecute() {
			_pd = ProgressDialog.show(MainSettingsActivity.this,"",getString(R.string.login_please_wait), true, false);

		}	
	}

	/**
	 * Requests bill details for a purchase. On status 0 they are parsed, saved locally and
	 * InAppBillingActivity is started with the bill id; status 40208 posts paymentUpdate, which
	 * this activity's observer turns into a subscription refresh.
	 */
	private class InAppPurchaseTask extends AsyncTask<String, Void, String>{

		protected ProgressDialog _pd;
		@Override
		protected String doInBackground(String... params) {
			try{
				SthithiInAppBillingHandler handler = SthithiInAppBillingHandler.getInstance();
				return handler.getBillIdDetailsForPurchase();
			}catch(Exception e){
				TorrevexLog.i(TAG +e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(String jsonResponse) {
			// Dismissed before parsing, so every outcome closes the progress dialog.
			_pd.dismiss();
			if(jsonResponse!=null&&!jsonResponse.trim().equals("")){
				try {
					JSONObject jObject = new JSONObject(jsonResponse);
					int status = (int) jObject.get("status");
					if(status==0){
						InAppBillingModel model = SthithiInAppBillingHandler.parseBillIdDetailsForPurchase(jsonResponse);
						if(model!=null&&model.getSthithiBillId()!=null){
							InAppBillingStore store = new InAppBillingStore();
							long inAppId = store.saveInAppBillingData(model);
							// Only a saved id of 0 or more opens the billing screen.
							if(inAppId>-1){
								Intent intent = new Intent(MainSettingsActivity.this,InAppBillingActivity.class);
								intent.putExtra("sthithiResponse",model.getSthithiBillId());
								startActivityForResult(intent, ACTIVE_SUBSCRIPTION);
							}
						}
					}else if(status==40208){
						NotificationCenter.getInstance().postNotificationName(NotificationCenter.paymentUpdate,null);
					}
				} catch (Exception e) {
					TorrevexLog.i(TAG+e.getMessage());
				}      
			}

		}
		@Override
		protected void onPreExecute() {
			_pd = ProgressDialog.show(MainSettingsActivity.this,"",getString(R.string.inapp_purchase_initiation), true, false);
		}		
	}

}
