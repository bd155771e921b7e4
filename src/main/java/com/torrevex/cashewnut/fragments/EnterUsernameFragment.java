/*
 * Runs the first step of password recovery: it checks that the entered text is an email address,
 * then sends a GET to the account recovery path for that address on a background thread. When the
 * JSON reply has status 0, it shows a toast naming the address and pushes EnterKeyFragment with
 * the email, keeping this screen on the back stack. A nonzero status shows a failure toast. An
 * unparseable or empty reply shows nothing beyond closing the wait dialog.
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
import android.text.TextUtils;
import android.util.Patterns;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EnterUsernameFragment extends Fragment implements OnBackPressedListener {
	EditText primaryEmail;
	TextInputLayout usernametextinput;
	View rootView = null;
	private static String TAG = "EnterUsernameFragment";
	private String email;
	/**
	 * validateUserName returns at once while this is true.
	 */
	private boolean attempting = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.enter_username, container, false);
		// Lets onCreateOptionsMenu add the done item that starts validation.
		setHasOptionsMenu(true);

		primaryEmail = (EditText) rootView.findViewById(R.id.passwordUsername);
        usernametextinput = (TextInputLayout) rootView.findViewById(R.id.usernametextinput);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).setTitle(getString(R.string.forgot_password_title));
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setHomeButtonEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
				true);
		if (getActivity() instanceof LauncherActivity)
		{
			((LauncherActivity)getActivity()).setOnBackPressedListener(this);
		}
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// username_menu supplies the R.id.done item handled below.
		getActivity().getMenuInflater().inflate(R.menu.username_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Same pop as doBack, so toolbar up and hardware back behave alike.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}
			break;
		case R.id.done:
			validateUserName();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void validateUserName() {
		if (attempting)
			return;
		boolean valid = true;
		primaryEmail.setError(null);
		// Stored in a field so onPostExecute can show it and pass it to EnterKeyFragment.
		email = primaryEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email.trim())) 
		{
            usernametextinput.setError(
					getString(R.string.error_field_required));
			primaryEmail.requestFocus();
			valid = false;
		}
		if (valid && !isEmailValid(email.trim())) {
            usernametextinput.setError(getString(R.string.signup_valid_email));
            primaryEmail.requestFocus();
			valid = false;
		}
		if (!valid) {
			return;
		}
		CashewnutApplication application = (CashewnutApplication) getActivity()
				.getApplicationContext();
		if (application.isInternetOn()) {
			// From HONEYCOMB on, the thread-pool executor runs this task in parallel with other
			// AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new forgotPasswordTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, email);
			else
				new forgotPasswordTask().execute(email);
		} else
			CashewnutApplication.showShortToast(getActivity(),
					getString(R.string.no_interner_connection));
	}

	@Override
	public void doBack() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
		
	}

	/**
	 * matches() tests the whole sequence, so leading or trailing text around a valid address
	 * fails.
	 */
	boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Takes params[0] as the email and returns the GET response body, or null when sendGetRequest
	 * throws.
	 */
	private class forgotPasswordTask extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;
		String primaryEmail = "";

		@Override
		protected String doInBackground(String... params) {
			primaryEmail = params[0];
			TorrevexHttpConnection torrevexHttpCntn = new TorrevexHttpConnection();
			try {
				// The email forms a path segment; this GET sends no query map, since the second
				// argument is null.
				String pwdServerURI = "https://api.example/user/"
						+ primaryEmail + "/account/recovery";
				String response = torrevexHttpCntn.sendGetRequest(
                        pwdServerURI, null);
				return response;
			} catch (Exception e) {
				// Every exception is logged and returns null. UnknownHostException additionally
				// leads to a toast.
				if (e instanceof UnknownHostException)// Display popup in case
														// of no internet
														// connection
					CashewnutApplication.showShortToast(getActivity(),
							getString(R.string.no_interner_connection));
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// The screen was left or recreated meanwhile; its dialog went with the old activity.
			if (!isAdded()) {
				return;
			}
			// A null or blank reply skips straight to dismissing the dialog, with no message.
			if (result != null && !result.trim().equals("")) {
				try {
					JSONObject jsonReslultObj = new JSONObject(result);
					int statusCode = (Integer) jsonReslultObj.get("status");
					if (statusCode == 0) {
						TorrevexLog.i(TAG + "ForgotPassword Call Success");
						// Uses the fragment's email field, which holds the value validated before
						// the task started.
						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.login_link_sent_to) + " "
										+ email);
						EnterKeyFragment keyFragment = new EnterKeyFragment();
						FragmentTransaction transaction = getFragmentManager()
								.beginTransaction();
						Bundle bundle = new Bundle();
						// Only EMAIL is passed, so in EnterKeyFragment fromLogin stays false and
						// no key is prefilled.
						bundle.putString("EMAIL", email);
						keyFragment.setArguments(bundle);
						transaction.replace(android.R.id.content, keyFragment);
						// The back-stack entry lets back on the key screen return here.
						transaction.addToBackStack(null);
						transaction.commitAllowingStateLoss();
					}
					else {
						// Every nonzero status gets the same message, followed by the task's own
						// copy of the email.
						CashewnutApplication
								.showShortToast(
										getActivity(),
										getString(R.string.login_failed_to_send1)
												+ primaryEmail);
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON is only logged, and the user sees no message.
					TorrevexLog.i(TAG + e.getMessage());
				}
			}
			// Safe to call here because the isAdded check above leaves only fragments whose dialog
			// was shown in onPreExecute.
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request starts. The dialog is not cancelable.
			_pd = ProgressDialog.show(getActivity(), "",
					getString(R.string.login_please_wait), true, false);
		}
	}

}
