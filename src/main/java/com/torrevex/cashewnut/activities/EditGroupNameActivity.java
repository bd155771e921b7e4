/*
 * Lets the user rename a group. onCreate reads the CashewID, GroupID and GroupName extras,
 * prefills the name field and subscribes to updateGroup notifications. The OK button validates the
 * new name, shows a progress dialog and sends a rename GroupModel through SenderHandler. The
 * screen closes with GROUP_OPERATION only when an updateGroup notification carrying a GroupModel
 * arrives. The subscription is removed in onDestroy.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.mappers.DBGroupsMapper;
import com.torrevex.cashewnut.model.GroupModel;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.ProgressController;

public class EditGroupNameActivity extends CashewnutActivity implements
		NotificationCenter.NotificationCenterDelegate, View.OnClickListener {

	private static String TAG = "EditGroupNameActivity";
	String cashewId = "";
	String groupId = "";
	String groupName = "";
	/**
	 * This result code tells the caller that a rename was confirmed.
	 */
	public static final int GROUP_OPERATION = 12;
	private EditText etGroupName;
	private Button changeName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_groupname);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		cashewId = getIntent().getStringExtra("CashewID");
		groupId = getIntent().getStringExtra("GroupID");
		groupName = getIntent().getStringExtra("GroupName");
		etGroupName = (EditText) findViewById(R.id.groupname);
		changeName = (Button) findViewById(R.id.btn_ok);
		changeName.setOnClickListener(this);

		findViewById(R.id.RootView);
		etGroupName.setText(groupName);
		// This registration is paired with removeObserver in onDestroy, so notifications stop once
		// the activity is destroyed.
		NotificationCenter.getInstance().addObserver(this,
				NotificationCenter.updateGroup);
	}

	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(this,
				NotificationCenter.updateGroup);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_OK);
			finish();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			editGroupName();
		}

	}

	/**
	 * The checks run in order: network (with a toast), empty name, local group lookup by server
	 * id, then unchanged name. The name comparison ignores case, so renaming "Team" to "team"
	 * sends nothing. Every early return happens before the progress dialog is shown.
	 */
	public void editGroupName() {
		try {
			final String groupname = etGroupName.getText().toString().trim();
			if (!CashewnutApplication.isNetworkConnected()) {
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.sender_network_unavailable));

				return;
			}
			if (groupname == null || groupname.trim().equals("")) {
				return;
			}
			GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(
					groupId, true);
			// A missing row or a negative local id means there is no local group to rename.
			if (groupModel == null || groupModel.getGroupId() <= -1) {
				return;
			}
			// group name unchanged
			if (groupname.equalsIgnoreCase(groupModel.getGroupName()))
				return;

			// The dialog is dismissed in didReceivedNotification or when the send fails.
			ProgressController.showProgressDialog(this);

			// The outgoing model carries the local id, the sender's cashewId, the server group id
			// and the trimmed new name.
			final GroupModel gModel = new GroupModel();
			gModel.setGroupId(groupModel.getGroupId());
			gModel.setFrom(cashewId);
			gModel.setServerGroupId(groupId);
			gModel.setGroupName(groupname);
			// operation code for renaming a group
			gModel.setOperation(5);

			// editGroupName is reached from onClick on the UI thread, so the Runnable runs at
			// once. If sending throws, no notification will follow, so the dialog is dismissed
			// here.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						SenderHandler.getInstance().sendGroup(gModel);
					} catch (Exception e) {
						TorrevexLog.i(TAG + e.getMessage());
						ProgressController.dismissProgressDialog();
					}

				}
			});

		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Any notification whose first argument is a GroupModel closes the screen, whatever its
		// group id. With any other argument the dialog stays up.
		if (args[0] instanceof GroupModel) {
			GroupModel group = (GroupModel) args[0];
			ProgressController.dismissProgressDialog();
			setResult(GROUP_OPERATION);
			finish();
		}
	}

}
