/*
 * Runs the last step of password recovery: the user types a new password twice, and local checks
 * run in a fixed order before any network call. ChangePasswordTask then POSTs the password to the
 * change path for the email it received, and reads the JSON "status" of the reply on the UI
 * thread. On status 0, a flow that started from login first saves the new password to ProfileStore
 * and then shows LoginFragment; otherwise SigninFragment replaces the content. Neither of these
 * transactions is added to the back stack. Other statuses, failures and blank replies become
 * toasts.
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
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.sthithi.connection.TorrevexHttpConnection;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like the key screen, it registers with LauncherActivity so hardware back presses arrive at
 * doBack.
 */
public class EnterPasswordFragment extends Fragment implements OnBackPressedListener {
	
	View rootView = null;
	EditText newPassword;
	EditText repeatPassword;
	TextInputLayout newPasswordTextLaout;
	TextInputLayout repeatPasswordTextLaout;
	private String password;
	private String password2;
	String email = "";
	/**
	 * Comes from EnterKeyFragment's arguments and decides between LoginFragment with a local
	 * password update and SigninFragment alone.
	 */
	boolean fromLogin = false;
	private static String TAG = "EnterPasswordFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.enter_password1, container,
				false);
		setHasOptionsMenu(true);
		Bundle arg = getArguments();
		if (arg != null) {
			email = arg.getString("EMAIL");
			if (arg.containsKey("FROMLOGIN")) {
				fromLogin = arg.getBoolean("FROMLOGIN");
			}
		}
		newPassword = (EditText) rootView.findViewById(R.id.enter_new_password);
		repeatPassword = (EditText) rootView.findViewById(R.id.et_password_register);
		newPasswordTextLaout = (TextInputLayout)rootView.findViewById(R.id.newPasswordTextLaout);
		repeatPasswordTextLaout = (TextInputLayout)rootView.findViewById(R.id.repeatPasswordTextLaout);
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
		// signup_menu supplies the R.id.done item that starts validatePassword.
		getActivity().getMenuInflater().inflate(R.menu.signup_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			backToSignInFragment();
			break;
		case R.id.done:
			validatePassword();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pops only when an entry exists, normally the one EnterKeyFragment added when it opened this
	 * screen.
	 */
	private void backToSignInFragment() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
	}
	
	@Override
	public void doBack() {
		backToSignInFragment();
	}

	/**
	 * Each later check runs only while valid is still true, so only the first failure is reported.
	 * For example, "abc" fails the length check (3 < 4), and the repeat field is not examined at
	 * all.
	 */
	private void validatePassword() {
		boolean valid = true;
		// Reset errors.
		newPasswordTextLaout.setError(null);
		repeatPasswordTextLaout.setError(null);

		// Store values at the time of the change attempt.
		password = newPassword.getText().toString().trim();
		password2 = repeatPassword.getText().toString().trim();
		if (TextUtils.isEmpty(password.trim())) {
			newPasswordTextLaout.setError(getString(R.string.error_field_required));
			newPassword.requestFocus();
			valid = false;
		}
		// Check for a valid password, if the user entered one.
		if (valid && password.length() < 4) {
			newPasswordTextLaout.setError(
					getString(R.string.edit_password_lessthan_4chars));
			newPassword.requestFocus();
			valid = false;
		}
		if (valid && TextUtils.isEmpty(password2.trim())) {
			repeatPasswordTextLaout.setError(getString(R.string.error_field_required));
			repeatPassword.requestFocus();
			valid = false;
		}
		// Compares the trimmed values exactly and case-sensitively, so "Pass1" and "pass1" do not
		// match.
		if (valid && !password.equals(password2)) {
			repeatPasswordTextLaout.setError(
					getString(R.string.error_passwords_are_not_equal));
			repeatPassword.requestFocus();
			valid = false;
		}
		if (!valid) {
			return;
		}
		CashewnutApplication application = (CashewnutApplication) getActivity()
				.getApplicationContext();
		if (application.isInternetOn()) {
			// The thread-pool executor from HONEYCOMB on keeps this task from waiting behind other
			// AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new ChangePasswordTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, email, password);
			else
				new ChangePasswordTask().execute(email, password);
		} else
			CashewnutApplication.showShortToast(getActivity(),
					getString(R.string.no_interner_connection));
	}

	/**
	 * Takes params[0] as the email and params[1] as the new password. Both are kept in fields
	 * because onPostExecute needs them to update ProfileStore.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;
		String newpass = "";
		String primaryEmail = "";
		@Override
		protected String doInBackground(String... params) {
			primaryEmail = params[0];
			newpass = params[1];
			TorrevexHttpConnection torrevexHttpCntn = new TorrevexHttpConnection();
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// Only the new password goes in the form body. The recovery key checked on the
			// previous screen is not sent.
			nameValuePairs.add(new BasicNameValuePair("password",
					newpass));
			try {
				String changePasswordAPI = "https://api.example/user/"
						+ primaryEmail + "/password/change";
				String response = torrevexHttpCntn.sendPost(changePasswordAPI,
						nameValuePairs);
				return response;
			} catch (Exception e) {
				// Every exception is logged and yields null. UnknownHostException additionally
				// leads to a toast from this method.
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
			// Requires a non-blank reply and an attached fragment manager before the JSON is
			// parsed.
			if (result != null && !result.trim().equals("")
					&& getFragmentManager() != null) {
				try {
					JSONObject jsonReslultObj = new JSONObject(result);
					// Logs the whole parsed reply at info level.
					TorrevexLog.i(TAG + "The Server response is: "
							+ jsonReslultObj);
					int statusCode = (Integer) jsonReslultObj.get("status");
					if (statusCode == 0) {
						TorrevexLog.i(TAG + "ChagePassword Call Success");
						// The local profile is updated only on the login path. It must happen
						// before LoginFragment is shown, so that screen finds the new password
						// already stored.
						if (fromLogin) {
							ProfileStore profileStore = ProfileStore
									.getInstance();
							TorrevexDataModel torrevexModel = new TorrevexDataModel();
							// The email serves as the account id in the stored model.
							torrevexModel.setTorrevexId(primaryEmail);
							torrevexModel.setPassword(newpass);
							profileStore
									.updateTorrevexAccountPassword(torrevexModel);
							LoginFragment loginFragment = new LoginFragment();
							FragmentTransaction transaction = getFragmentManager()
									.beginTransaction();
							transaction.replace(android.R.id.content,
									loginFragment);
							// No addToBackStack here, so back from LoginFragment cannot return to
							// this password form.
							transaction.commitAllowingStateLoss();
						} else {
							SigninFragment signinFragment = new SigninFragment();
							FragmentTransaction transaction = getFragmentManager()
									.beginTransaction();
							transaction.replace(android.R.id.content,
									signinFragment);
							// Same replacement without a back-stack entry, this time showing
							// SigninFragment.
							transaction.commitAllowingStateLoss();
						}
					} else if (statusCode == 1) {
						TorrevexLog.i(TAG + getActivity(),
								getString(R.string.error_processing_request));
						CashewnutApplication
								.showShortToast(
										getActivity(),
										getString(R.string.error_processing_request));
					} else if (statusCode == 10002) {
						TorrevexLog.i(TAG + getActivity(),
								getString(R.string.error_retry));
						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.error_retry));
					} else if (statusCode == 10003) {
						TorrevexLog.i(TAG + getActivity(),
								getString(R.string.user_account_disabled));
						CashewnutApplication.showShortToast(getActivity(),
								getString(R.string.user_account_disabled));
					} else {
						TorrevexLog
								.i(TAG + getActivity(),
										getString(R.string.error_connecting_server));
						CashewnutApplication
								.showShortToast(
										getActivity(),
										getString(R.string.error_connecting_server));
					}
				} catch (JSONException e) {
					TorrevexLog.i(TAG + e.getMessage());
					CashewnutApplication.showShortToast(getActivity(),
							getString(R.string.error_connecting_server));
				}
			} else if (getFragmentManager() != null) {
				CashewnutApplication.showShortToast(getActivity(),
						getString(R.string.error_connecting_server));
			}
			// The dialog is dismissed only while a fragment manager is still attached.
			if (getFragmentManager()!=null)
			_pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// The indeterminate, non-cancelable dialog stays up until onPostExecute.
			_pd = ProgressDialog.show(getActivity(), "",
					getString(R.string.login_please_wait), true, false);
		}
	}
}
