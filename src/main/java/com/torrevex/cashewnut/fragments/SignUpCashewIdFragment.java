/*
 * Sign-up step where the user picks an id. As the user types, a TextWatcher marks the field with
 * an error or success icon. The toolbar's done item re-checks the same rules and shows error text.
 * A passing id is lowercased and handed, together with the stored Torrevex id, to AccountTask,
 * which calls AccountHandler.addAccount off the UI thread. On success the app opens
 * MainTabsActivity and finishes this activity; on failure the field shows an "id exists" message.
 * createNewId runs the same flow from a dialog.
 */
package com.torrevex.cashewnut.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpCashewIdFragment extends Fragment implements OnBackPressedListener  {
	LinearLayout mainView;
	/**
	 * Letters and digits, with at most one '.' or '_' that is never first or last. "john.doe" and
	 * "ab_12" match, but "john..doe", "_john" and "john." do not. Any match has at least two
	 * alphanumerics.
	 */
	private static final String CASHEWNUTID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";
	EditText etMessengerId;
	TextInputLayout cashewidtextinput;
	/**
	 * The first back press sets this flag and a delayed runnable clears it, so only a second press
	 * inside that window exits.
	 */
	boolean doubleBackToExitPressedOnce = false;
	private String email;
	private String messengerId;
	private static String TAG=SignUpCashewIdFragment.class.getSimpleName();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_cashewid, container, false);
		setHasOptionsMenu(true);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).setTitle("SIGN UP");
		mainView = (LinearLayout)view.findViewById(R.id.mainView);
		etMessengerId = (EditText) view.findViewById(R.id.et_messengerid_register);
		cashewidtextinput=(TextInputLayout)view.findViewById(R.id.cashewidtextinput);

		((LauncherActivity) getActivity()).setOnBackPressedListener(this);
		Bundle bundle = getArguments();
		if (bundle != null) {
			email = bundle.getString("EMAIL");

		}
		etMessengerId.addTextChangedListener(watcher);
		return view;
	}
	/**
	 * Gives live feedback only and never submits. An empty field gets the required-field error
	 * text, while a too-short, too-long or pattern-failing id gets only a red icon; the reason
	 * text appears when done is pressed.
	 */
	TextWatcher watcher=new TextWatcher() {
		boolean isValidData=true;
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


		}

		@Override
		public void afterTextChanged(Editable editable) {
			cashewidtextinput.setError(null);
			messengerId = etMessengerId.getText().toString().trim();
			etMessengerId.setCompoundDrawablesWithIntrinsicBounds
					(0, 0, 0, 0);
			isValidData=true;
			if (TextUtils.isEmpty(messengerId.trim())) {
				cashewidtextinput.setError(getString(R.string.error_field_required));
				etMessengerId.requestFocus();
				isValidData= false;
			}
			else if (messengerId.length() < 5 || messengerId.length()>25) {
				// Reached for 1 to 4 or 26 or more characters after trimming. The bounds are
				// inclusive, so "abcd" stops here and "abcde" goes on to the pattern check.
				etMessengerId.setCompoundDrawablesWithIntrinsicBounds
						(0, 0, R.drawable.ic_error_red_24dp, 0);
				etMessengerId.requestFocus();
				isValidData=false;
			}
			else if(!validate(messengerId)) {
				etMessengerId.setCompoundDrawablesWithIntrinsicBounds
						(0, 0, R.drawable.ic_error_red_24dp, 0);
				etMessengerId.requestFocus();
				isValidData=false;
			}
			else  {
				etMessengerId.setCompoundDrawablesWithIntrinsicBounds
						(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
				isValidData=true;
			}




			if (!isValidData) {
				return;
			}

		}
	};


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getMenuInflater().inflate(R.menu.signup_menu, menu);

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				break;
			case R.id.done:
				validateCashewID();
					break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Same rules as the watcher, but failures show error text. Only a passing id is sent,
	 * lowercased, together with getTorrevexId().
	 */
	private void validateCashewID() {
		etMessengerId.setError(null);
		messengerId = etMessengerId.getText().toString().trim();
		boolean isValidData = true;

		if (TextUtils.isEmpty(messengerId.trim())) {
			cashewidtextinput.setError(getString(R.string.error_field_required));
			etMessengerId.requestFocus();
			isValidData= false;
		}
		else if (messengerId.length() < 5 || messengerId.length()>25) {
			cashewidtextinput.setError(getString(R.string.cashewid_valid));
			etMessengerId.requestFocus();
			isValidData= false;
		}
		else if(!validate(messengerId)) {
			cashewidtextinput.setError(getString(R.string.cashewid_valid));
			etMessengerId.requestFocus();
			isValidData= false;
		}
		else {
			isValidData= true;
		}
		if (!isValidData) {
			return;
		}
		else {
			// The second task argument is the Torrevex id from ProfileStore, and AccountTask
			// passes it to addAccount in the slot it names _email.
			String id= ProfileStore.getInstance().getTorrevexData().getTorrevexId();
			// Locale.ROOT keeps lowercasing independent of the device language, so "I" becomes "i"
			// even under a Turkish locale.
			new AccountTask().execute(messengerId.toLowerCase(Locale.ROOT),id);
		}

	}
	public boolean validate(String messengerId) {
		Pattern pattern = Pattern.compile(CASHEWNUTID_PATTERN);
		Matcher matcher = pattern.matcher(messengerId);
		return matcher.matches();
	}

	@Override
	public void doBack() {
		if (doubleBackToExitPressedOnce) {
			getActivity().finish();
		} else {
			doubleBackToExitPressedOnce = true;
			CashewnutActivity.showSnackBar(getString(R.string.tap_back_to_exit), mainView);
			// The 2000 ms delay resets the flag on the main thread, so a second press 2.5 seconds
			// later starts over with another snackbar.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	/**
	 * Dialog version of the id prompt. Cancel finishes the whole activity, and on invalid input
	 * the dialog stays open with a toast so the user can retry.
	 */
	public void createNewId() {
		try{
			final Dialog dialog = new Dialog(getContext());
			dialog.setContentView(R.layout.new_account);
			dialog.setTitle(getString(R.string.create_account));
			final EditText text = (EditText) dialog.findViewById(R.id.newid);
			Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
			Button dialogCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
					dialog.dismiss();
				}
			});
			dialog.show();
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Lowercased with the default locale before the checks, so "Ab.Cd" becomes
					// "ab.cd" and then passes both the length and the pattern check.
					String id = text.getText().toString().trim().toLowerCase();
					if (id.trim().equals("") || id.trim().length()<5 || id.trim().length()>25) {
						CashewnutApplication.showShortToast(getContext(),getString(R.string.valid_cashewnut_id));
					}
					else {
						 if(!validate(id)) {
							CashewnutApplication.showShortToast(getContext(),getString(R.string.valid_cashewnut_id));
						}else {
							// Once the id is valid the dialog closes whether or not the request is
							// sent; with no connection only a toast is shown.
							if (CashewnutApplication.isInternetOn()) {
								addcashewnutId(id);
							}
							else {
								CashewnutApplication.showShortToast(getContext(),getString(R.string.no_interner_connection));
							}
							dialog.dismiss();
						}
					}
				}
			});
		} catch (Exception e){
			// Any exception while building the dialog is only logged with the class tag, so the
			// prompt then does not appear.
			TorrevexLog.i((TAG + e.getMessage()));
		}
	}

	/**
	 * Starts AccountTask with the given id as-is, so callers must already have lowercased and
	 * validated it.
	 */
	public void addcashewnutId(String userID) {
		String id= ProfileStore.getInstance().getTorrevexData().getTorrevexId();
		new AccountTask().execute(userID,id);
	}
		/**
		 * onPreExecute shows a progress dialog and doInBackground makes the account call on a
		 * worker thread. onPostExecute then applies the outcome and removes the dialog on the UI
		 * thread. Arguments are the id and the Torrevex id, in that order.
		 */
		private class AccountTask extends AsyncTask<String, Void, Boolean> {

			protected ProgressDialog _pd;
			private String _cashewnutId, _email;

			@Override
			protected Boolean doInBackground(String... arg) {
				_cashewnutId = arg[0];
				_email = arg[1];
				// A false result is always shown as the id already existing; no other cause of
				// failure is told apart.
				boolean succcess = AccountHandler.getInstance().addAccount(_cashewnutId, _email);
				if (succcess) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A null FragmentManager means the fragment is no longer attached, so UI updates
				// and navigation are skipped, but the progress dialog below is still dismissed.
				if (SignUpCashewIdFragment.this.getFragmentManager() != null) {
					if (!result) {

						  cashewidtextinput.setError(getString(R.string.msg_cashewnut_id_exist));
					} else {


						TorrevexLog.i(TAG + " Registration for Cahewid Sueecess");
						Intent intent=new Intent(getActivity(),MainTabsActivity.class);
						startActivity(intent);
						cancel(true);
						getActivity().finish();

					}
				}
				// dismiss can throw IllegalArgumentException when the dialog's window is already
				// gone, for example after the activity was destroyed; the error is logged and
				// ignored.
				try {
					_pd.dismiss();
				} catch (IllegalArgumentException e) {
					TorrevexLog.i(TAG + e.getMessage());
				}
			}

			@Override
			protected void onPreExecute() {
				Resources res = getContext().getResources();
				// Indeterminate and not cancelable, so the user cannot dismiss it while the
				// request runs.
				_pd = ProgressDialog.show(
						getContext(), "",
						res.getString(R.string.dlg_add_cashewnut_id),
						true, false);
			}
		}

}
