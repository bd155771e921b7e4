/*
 * Entry screen that decides where the app starts. onCreate loads the stored profile and account,
 * pulls any text or file shared in through an ACTION_SEND intent, and then either opens the tab
 * screens directly when the login is remembered, shows the login fragment with the share data, or
 * shows the launcher fragment when no profile exists. Fragments can take over the back button
 * through the listener set on this activity. AccountActivityTask fetches a user's accounts in the
 * background and, depending on the JSON lists it finds, shows the add-account or sign-up fragment.
 */
package com.torrevex.cashewnut;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.ContactTabsActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.SettingsStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.fragments.AddAccountFragment;
import com.torrevex.cashewnut.fragments.LauncherFragment;
import com.torrevex.cashewnut.fragments.LoginFragment;
import com.torrevex.cashewnut.fragments.OnBackPressedListener;
import com.torrevex.cashewnut.fragments.SignUpCashewIdFragment;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.model.SettingsModel;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends CashewnutActivity {
	/**
	 * These three start empty and are changed only by share(); onCreate forwards them to every
	 * target screen, whether or not a share is pending.
	 */
	String shareFilePath = "";
	String mimeType = "";
	String shareText = "";
	private static String TAG = "LauncherActivity";
	TorrevexDataModel torrevexData = null;
	AccountsModel accountData = null;
	/**
	 * While set, back presses go to this listener rather than to the default handling; fragments
	 * register it with setOnBackPressedListener and clear it with removeOnBackPressedListener.
	 */
	protected OnBackPressedListener onBackPressedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Share extras are read before routing so every target screen receives them. If loading
		// the profile throws, torrevexData stays null and the launcher fragment is shown.
		try {
			torrevexData = ProfileStore.getInstance().getTorrevexData();
			accountData = DBAccountsMapper.getInstance().getAccount();
			share();
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		// A profile counts as stored only when it has both an id and a password; otherwise the
		// launcher fragment is shown.
		if (torrevexData != null && torrevexData.getTorrevexId() != null
				&& torrevexData.getPassword() != null) {
			SettingsModel settingsModel = new SettingsStore().getSettingsData();
			// A blank or whitespace-only CashewnutId falls to the login fragment below, whatever
			// the remember setting.
			if (accountData.getCashewnutId() != null && !accountData.getCashewnutId().trim().equals("")) {
				// A remember status above zero skips the login screen. For example, with status 1
				// and shared text "hi", ContactTabsActivity opens; with status 0, or no settings
				// row, LoginFragment is shown instead.
				if (settingsModel != null && settingsModel.getRememberStatus() > 0) {
					// Either a file path or text counts as a pending share; null is checked
					// because share() sets the path to null when toSharePath rejects it.
					if ((shareFilePath != null && !shareFilePath.equals(""))
							|| (shareText != null && !shareText.equals(""))) {
						Intent mIntent = new Intent(this,
								ContactTabsActivity.class);
						mIntent.putExtra(getString(R.string.share_file_path),
								shareFilePath);
						mIntent.putExtra(getString(R.string.share_mime_type),
								mimeType);
						mIntent.putExtra(getString(R.string.share_text),
								shareText);
						startActivity(mIntent);
						// finish() removes the launcher from the back stack, so pressing back on
						// the tab screen does not return here.
						finish();
					} else {
						Intent mIntent = new Intent(this, MainTabsActivity.class);
						mIntent.putExtra(getString(R.string.share_file_path),
								shareFilePath);
						mIntent.putExtra(getString(R.string.share_mime_type),
								mimeType);
						mIntent.putExtra(getString(R.string.share_text),
								shareText);
						startActivity(mIntent);
						finish();
					}
				} else {
					try {
						Fragment fragment = new LoginFragment();
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString(getString(R.string.share_file_path),
								shareFilePath);
						bundle.putString(getString(R.string.share_mime_type),
								mimeType);
						bundle.putString(getString(R.string.share_text),
								shareText);
						// Fingerprint APIs exist from API level 23, so on older devices
						// LoginFragment receives no fingerprint keys in its arguments.
						if (android.os.Build.VERSION.SDK_INT >= 23) {
							bundle.putBoolean("fingerPrintSupported",
									isFingerprintSupported());
							bundle.putBoolean("isFingerPrintEnabled",
									getFingerPrintStatusPreferences());
						}
						fragment.setArguments(bundle);
						ft.replace(android.R.id.content, fragment);
						// Allowing state loss lets the fragment swap commit even if the activity
						// state has already been saved.
						ft.commitAllowingStateLoss();
					} catch (Exception e) {
						TorrevexLog.i(TAG + e.getMessage());
					}
				}
			} else {
				try {
					Fragment fragment = new LoginFragment();
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putString(getString(R.string.share_file_path),
							shareFilePath);
					bundle.putString(getString(R.string.share_mime_type),
							mimeType);
					bundle.putString(getString(R.string.share_text), shareText);
					if (android.os.Build.VERSION.SDK_INT >= 23) {
						bundle.putBoolean("fingerPrintSupported",
								isFingerprintSupported());
						bundle.putBoolean("isFingerPrintEnabled",
								getFingerPrintStatusPreferences());
					}
					fragment.setArguments(bundle);
					ft.replace(android.R.id.content, fragment);
					ft.commitAllowingStateLoss();
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
			}

		} else {
			// On recreation the fragment manager restores the earlier LauncherFragment, so adding
			// it again would stack a duplicate.
			if (savedInstanceState == null) {
				Fragment fragment = new LauncherFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(android.R.id.content, fragment).commit();
			}
		}
		// Runs after routing on every create; onNewIntent also calls it for intents delivered to
		// an existing instance.
		checkDeepLink(getIntent());
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	/**
	 * Handles only ACTION_SEND. Plain text is taken from EXTRA_TEXT, and a stream is resolved to a
	 * file path by its URI scheme: content and unknown schemes read the MediaStore DATA column of
	 * the first row, while file URIs use the URI path directly for images and Utilities.getPath
	 * otherwise. Every path passes through toSharePath. Any exception is logged and ends the
	 * parsing, leaving the fields as set so far. It returns true only when the stream extra is
	 * present but null.
	 */
	private boolean share() {
		Intent iIntent = getIntent();
		Bundle extra = iIntent.getExtras();
		String mAction = iIntent.getAction();

		try {
			if (Intent.ACTION_SEND.equals(mAction)) {
				String type = iIntent.getType();
				if (type != null && type.equals("text/plain")) {
					String readText = iIntent
							.getStringExtra(Intent.EXTRA_TEXT);
					if (readText != null && readText.length() != 0) {
						shareText = readText;
					}
				}
				if (extra != null
						&& extra.containsKey(Intent.EXTRA_STREAM)) {
					Parcelable parcelable = iIntent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					if (parcelable == null) {
						return true;
					}
					Uri uri;
					if (!(parcelable instanceof Uri)) {
						// A non-Uri parcelable is parsed from its string form so the scheme
						// dispatch below can still work on it.
						parcelable = Uri.parse(parcelable.toString());
						uri = (Uri) parcelable;
					} else {
						uri = (Uri) extra.getParcelable(Intent.EXTRA_STREAM);
					}
					String scheme = uri.getScheme();
					mimeType = getIntent().getType();
					String path = null;
					if (scheme.equals("content")) {
						Cursor metaCursor = getContentResolver().query(uri, null,
								null, null, null);
						if (metaCursor != null) {
							try {
								// Only the first row is read; the finally block closes the cursor
								// even when the DATA column is missing and an exception is thrown.
								metaCursor.moveToFirst();
								path = metaCursor.getString(metaCursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
								shareFilePath = toSharePath(path);
							} finally {
								metaCursor.close();
							}
						}
					} else if (scheme.equals("file")) {
						if (parcelable != null && mimeType != null
								&& mimeType.startsWith("image/")) {
							path = ((Uri) parcelable).getPath();
							shareFilePath = toSharePath(path);
						} else {
							path = Utilities.getPath((Uri) parcelable);
							if (path != null) {
								if (path.startsWith("file:")) {
									path = path.replace("file://", "");
								}
								if (mimeType != null
										&& mimeType.startsWith("video/")) {
									shareFilePath = toSharePath(path);
								} else {
									shareFilePath = toSharePath(path);
								}
							} else {
								// shareFilePath keeps its earlier value here, so no file is
								// forwarded.
								Toast.makeText(this, "Unsupported content",
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Cursor cursor = getContentResolver().query(uri,
								new String[]{MediaStore.MediaColumns.DATA},
								null, null, null);
						try {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

							cursor.moveToFirst();
							path = cursor.getString(column_index);
							shareFilePath = toSharePath(path);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the path unchanged unless it resolves into this app's own data directory, in which
	 * case it returns null so private files are not shared out. Both sides are canonicalised
	 * first, so ".." and symlinks cannot step around the check. For example, with dataDir
	 * /data/data/com.torrevex.cashew, "/sdcard/../data/data/com.torrevex.cashew/db" gives null. A path
	 * that cannot be resolved also gives null.
	 */
	private String toSharePath(String path) {
		if (path == null) {
			return null;
		}
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/data/com.torrevex.cashew2" from
			// matching.
			if (canonical.equals(dataDir)
					|| canonical.startsWith(dataDir + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}

	@Override
	public void onBackPressed() {
		if (onBackPressedListener != null) {
			onBackPressedListener.doBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Takes over only the back key, and only when the launching intent carries EXTRA_INTENT;
		// every other key goes to the default handling.
		if (!(keyCode == KeyEvent.KEYCODE_BACK && getIntent() != null && getIntent()
				.hasExtra(Intent.EXTRA_INTENT))) {
			return super.onKeyDown(keyCode, event);
		} else {
			// It stops the idle timer, sends the user to the home screen with an EXIT extra and
			// returns true so onBackPressed is not called; this activity is not finished here.
			ControlMessageOptions.getInstance().stopIdleTimer();
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			return true;
		}
	}

	public void setOnBackPressedListener(
			OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	public void removeOnBackPressedListener() {
		this.onBackPressedListener = null;
	}

	/**
	 * Runs the account lookup off the main thread. onPreExecute shows a dialog first,
	 * doInBackground fetches the response for params[0], and onPostExecute picks a fragment and
	 * then dismisses the dialog on every path.
	 */
	private class AccountActivityTask extends AsyncTask<String, Void, String> {
		private String _userId;
		protected ProgressDialog _pd;

		@Override
		protected String doInBackground(String... params) {
			_userId = params[0];
			String response = AccountHandler.getInstance()
					.getAccountsForValidUser(_userId);
			return response;
		}

		@Override
		protected void onPostExecute(String response) {

			// A blank or null response changes no screen; only the dialog is dismissed.
			if (response != null && !response.trim().equals("")) {
				ArrayList<String> selfAccounts = new ArrayList<String>();
				ArrayList<String> otherAccounts = new ArrayList<String>();

				Bundle bundle = new Bundle();
				// The email comes from the torrevexDataModel member, not the torrevexData field
				// that onCreate loads.
				bundle.putString("EMAIL", torrevexDataModel.getUsername());
				selfAccounts = getCashewnutIdForThisDevice(response);
				otherAccounts = getCashewnutIdForOtherDevice(response);
				// If either list has at least one name, AddAccountFragment gets both lists under
				// "self" and "other"; if both are empty, SignUpCashewIdFragment gets only the
				// email.
				if ((selfAccounts != null && selfAccounts.size() > 0)
						|| (otherAccounts != null && otherAccounts.size() > 0)) {

					bundle.putStringArrayList("self", selfAccounts);
					bundle.putStringArrayList("other", otherAccounts);
					Fragment fragment = new AddAccountFragment();
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					fragment.setArguments(bundle);
					ft.replace(android.R.id.content, fragment);
					ft.commitAllowingStateLoss();

				} else {
					// Show create account fragment.
					Fragment fragment = new SignUpCashewIdFragment();
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					Bundle sargs = new Bundle();
					sargs.putString("EMAIL", torrevexDataModel.getUsername());

					fragment.setArguments(sargs);
					ft.replace(android.R.id.content, fragment);
					ft.commitAllowingStateLoss();
				}

			}
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			Resources res = getResources();

			// Indeterminate and not cancelable, so the user cannot dismiss it before onPostExecute
			// runs.
			_pd = ProgressDialog.show(context, "",
					res.getString(R.string.dlg_login), true, false);
		}
	}

	/**
	 * Reads the "username" of each non-null object in the "device_accounts" array. For example,
	 * [{"username":"a"},null,{"username":"b"}] gives [a, b]. A JSONException, such as a missing
	 * key or username, is logged, and the names collected up to that point are returned.
	 */
	public ArrayList<String> getCashewnutIdForThisDevice(String response) {
		ArrayList<String> selfAccounts = new ArrayList<String>();
		try {
			JSONObject object = new JSONObject(response);
			JSONArray deviceArray = (JSONArray) object.get("device_accounts");
			if (deviceArray.length() > 0) {
				for (int rind = 0; rind < deviceArray.length(); rind++) {
					if (!deviceArray.isNull(rind)) {
						JSONObject result1 = deviceArray.getJSONObject(rind);
						String deviceaccountUser = result1.getString("username");
						selfAccounts.add(deviceaccountUser);
					}
				}
			}
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return selfAccounts;
	}

	/**
	 * Same parsing as getCashewnutIdForThisDevice, but on the "other_accounts" array.
	 */
	public ArrayList<String> getCashewnutIdForOtherDevice(String response) {
		ArrayList<String> otherAccounts = new ArrayList<String>();
		try {
			JSONObject object = new JSONObject(response);
			JSONArray otherArray = (JSONArray) object.get("other_accounts");
			if (otherArray.length() > 0) {
				for (int otherind = 0; otherind < otherArray.length(); otherind++) {
					if (!otherArray.isNull(otherind)) {
						JSONObject oresult1 = otherArray.getJSONObject(otherind);
						String otherDeviceAccountUser = oresult1.getString("username");
						otherAccounts.add(otherDeviceAccountUser);
					}
				}
			}
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return otherAccounts;
	}
	/**
	 * Runs only the deep-link check for a new intent delivered to a live instance; share() and
	 * routing are not run again. getIntent() still returns the original intent because setIntent
	 * is not called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkDeepLink(intent);
	}
}
