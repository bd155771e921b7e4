/*
 * Runs the second step of password recovery: it takes the email, an optional prefilled key and the
 * FROMLOGIN flag from its arguments, and lets the user enter the recovery key. Tapping done starts
 * checkKeyTask on a background thread, which POSTs the key to the account recovery path for that
 * email. Back on the UI thread, the JSON "status" of the reply picks the next step. Status 0
 * replaces the content with EnterPasswordFragment, passing the email and flag on and adding a
 * back-stack entry; every other outcome shows a toast. Up and hardware back both pop the back
 * stack through backToSignInFragment.
 */
package com.torrevex.cashewnut.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnBackPressedListener so LauncherActivity can send hardware back presses to doBack
 * once onCreateView has registered this fragment.
 */
public class EnterKeyFragment extends Fragment implements OnBackPressedListener {

	private static String TAG = "EnterKeyFragment";

	View rootView = null;
	EditText keyValue;
	TextInputLayout keytextinput;
	/**
	 * Bundle.getString returns null for a missing key, so this can become null when arguments
	 * exist without EMAIL.
	 */
	String email = "";
	private String key;
	/**
	 * Not used on this screen; it is forwarded unchanged to EnterPasswordFragment, where it picks
	 * the screen shown after a successful change.
	 */
	boolean fromLogin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.enter_key_value, container, false);
		// Without this, onCreateOptionsMenu is not called and the done item that triggers
		// validation never appears.
		setHasOptionsMenu(true);
		Bundle arg = getArguments();
		if (arg != null) {
			email = arg.getString("EMAIL");
			key = arg.getString("KEY");
			// When the flag is absent, fromLogin keeps its default of false.
			if (arg.containsKey("FROMLOGIN")) {
				fromLogin = arg.getBoolean("FROMLOGIN");
			}
		}
		keyValue = (EditText) rootView.findViewById(R.id.key_value);
		keytextinput = (TextInputLayout) rootView
				.findViewById(R.id.keytextinput);
		// Prefills the field only when a non-empty key was passed; otherwise the layout's own
		// initial text stays.
		if (key != null && !key.equals("")) {
			keyValue.setText(key);
		}
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).setTitle(getString(
				R.string.forgot_password_title));
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setHomeButtonEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
				true);
		// Registers only under LauncherActivity; under any other host, back presses never reach
		// doBack.
		if (getActivity() instanceof LauncherActivity)
		{
			((LauncherActivity)getActivity()).setOnBackPressedListener(this);
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// username_menu supplies the R.id.done item handled in onOptionsItemSelected.
		getActivity().getMenuInflater().inflate(R.menu.username_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backToSignInFragment();
			break;
		case R.id.done:
			validateKeyValue();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The null check covers a fragment that is already detached. The pop only happens when an
	 * entry exists, such as the one added by EnterUsernameFragment.
	 */
	private void backToSignInFragment() {
        if (getFragmentManager()!=null)
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * The key is read and trimmed at tap time, so "  ab12 " is sent as "ab12". No emptiness check
	 * is made here, so an empty key is still posted.
	 */
	private void validateKeyValue() {
		keyValue.setError(null);
		key = keyValue.getText().toString().trim();
		CashewnutApplication application = (CashewnutApplication) getActivity()
				.getApplicationContext();
		if (application.isInternetOn()) {
			// From HONEYCOMB on, the thread-pool executor lets this task run alongside other
			// AsyncTasks instead of queuing on the default serial executor; older versions use
			// plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new checkKeyTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, email, key);
			else
				new checkKeyTask().execute(email, key);
		} else
			CashewnutApplication.showShortToast(getActivity(),
					getString(R.string.no_interner_connection));
	}

	@Override
	public void doBack() {
		backToSignInFragment();
		
	}

	/**
	 * Takes params[0] as the email and params[1] as the key. It returns the raw response body, or
	 * null when sendPost throws any exception.
	 */
	private class checkKeyTask extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;
		String key = "";
		String primaryEmail = "";
		/**
		 * Written on the background thread and read in onPostExecute to choose between the
		 * no-connection message and the generic error.
		 */
		boolean noConnection = false;

		@Override
		protected String doInBackground(String... params) {
			primaryEmail = params[0];
			key = params[1];
			TorrevexHttpConnection torrevexHttpCntn = new TorrevexHttpConnection();
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// The key travels as the form field "key" in the POST body, while the email forms a
			// path segment of the URL.
			nameValuePairs
					.add(new BasicNameValuePair(
							"key",
							key));
			try {
				String pwdServerURI = "https://api.example/user/"
						+ primaryEmail
						+ "/account/recovery";
				String response = torrevexHttpCntn.sendPost(pwdServerURI,
						nameValuePairs);
				return response;
			} catch (Exception e) {
				// Only UnknownHostException sets the flag. Any other exception also returns null
				// but leads to the generic error message.
				if (e instanceof UnknownHostException)// Remember for popup in
														// case of no internet
														// connection
					noConnection = true;
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// Requires a non-blank reply and an attached fragment manager. Otherwise control goes
			// to the final else branch.
			if (result != null && !result.trim().equals("")
					&& getFragmentManager() != null) {
				try {
					JSONObject jsonReslultObj = new JSONObject(result);
					int statusCode = (Integer) jsonReslultObj.get("status");
					// Status 0 is the only value that advances. Each listed nonzero code maps to
					// its own string resource.
					if (statusCode == 0) {
						EnterPasswordFragment enterPasswordFragment = new EnterPasswordFragment();
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						Bundle bund = new Bundle();
						bund.putString("EMAIL", primaryEmail);
						bund.putBoolean("FROMLOGIN", fromLogin);
						enterPasswordFragment.setArguments(bund);
						transaction.replace(android.R.id.content,
								enterPasswordFragment);
						// The back-stack entry means that back on the password screen pops back to
						// this key screen.
						transaction.addToBackStack(null);
						// Unlike commit, this does not throw if the activity has already saved its
						// state.
						transaction.commitAllowingStateLoss();
					} else if (statusCode == 1) {
						CashewnutApplication
								.showShortToast(
										getActivity(),
										getString(R.string.error_processing_request));
					} else if (statusCode == 10002) {

						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.email_id_invalid));

					} else if (statusCode == 10003) {

						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.user_account_disabled));

					} else if (statusCode == 10402) {

						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.invalid_key_entered));

					} else if (statusCode == 10403) {

						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.key_expired));

					} else {
						CashewnutApplication
								.showShortToast(
										getActivity(),
										getString(R.string.invalid_entry));
					}
				} catch (JSONException e) {
					TorrevexLog.i(TAG + e.getMessage());
					CashewnutApplication.showShortToast(getActivity(),
							getString(R.string.error_processing_request));
				}
			} else if (getActivity() != null) {
				CashewnutApplication.showShortToast(getActivity(),
						getString(noConnection ? R.string.no_interner_connection
								: R.string.error_processing_request));
			}
			// The dialog is dismissed after every branch, including the JSON error path.
			if (_pd.isShowing())
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground. The dialog is
			// indeterminate and not cancelable, so the user waits for the reply.
			_pd = ProgressDialog.show(getActivity(), "",
					getString(R.string.login_please_wait), true, false);
		}
	}

}
