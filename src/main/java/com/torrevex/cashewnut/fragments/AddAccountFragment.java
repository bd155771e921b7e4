/*
 * Builds the account picker from its arguments and fills two lists through showAccounts. A tap
 * runs AccountTask off the main thread to add the chosen id, then opens the main tabs or shows a
 * toast. The e-mail read in onCreateView is shared state: it seeds the sign-up screen and stands
 * in for the torrevex id when the profile store throws. Back presses reach doBack only because
 * onCreateView registers with LauncherActivity, so the host must be that activity.
 */
package com.torrevex.cashewnut.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.ArrayList;

/**
 * Lists the user's cashew ids on this device ("self") and on other devices ("other"). Picking one
 * adds it to this device and signs in with it (MainTabsActivity); "create new" opens
 * SignUpCashewIdFragment. The e-mail comes as "email" or "EMAIL".
 */
public class AddAccountFragment extends Fragment implements OnBackPressedListener {

	private static String TAG = AddAccountFragment.class.getSimpleName();
	LinearLayout mainView;
	/**
	 * Set by the first back press and cleared 2000 ms later by a posted Runnable; a second press
	 * while it is true finishes the activity.
	 */
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * Read from the arguments in onCreateView; it stays null without arguments and is passed to
	 * sign-up unchanged.
	 */
	private String email;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_account, container, false);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).setTitle(getString(R.string.add_account_title));
		((LauncherActivity) getActivity()).setOnBackPressedListener(this);
		mainView = (LinearLayout) view.findViewById(R.id.add_account_layout);

		ArrayList<String> self = null;
		ArrayList<String> other = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The lowercase key wins when present; otherwise "EMAIL" is read, which yields null if
			// neither key exists.
			email = bundle.containsKey("email") ? bundle.getString("email") : bundle.getString("EMAIL");
			self = bundle.getStringArrayList("self");
			other = bundle.getStringArrayList("other");
		}
		// Missing arguments or keys leave these lists null, and showAccounts then hides that whole
		// section.
		showAccounts(view, R.id.add_account_self_title, R.id.add_account_self, self);
		showAccounts(view, R.id.add_account_other_title, R.id.add_account_other, other);

		view.findViewById(R.id.add_account_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SignUpCashewIdFragment signUpFragment = new SignUpCashewIdFragment();
				Bundle args = new Bundle();
				args.putString("EMAIL", email);
				signUpFragment.setArguments(args);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// Replaces the whole content area and keeps this screen on the back stack, so back
				// returns here; commitAllowingStateLoss does not throw if the activity state was
				// already saved.
				transaction.replace(android.R.id.content, signUpFragment);
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
			}
		});
		return view;
	}

	/**
	 * Hides both the title and the list when accounts is null or empty. Otherwise it shows one row
	 * per id, and a tap starts AccountTask with that id and the user's torrevex id, but only while
	 * the network is connected. accounts is final because the click listener reads it by position.
	 */
	private void showAccounts(View view, int titleId, int listId, final ArrayList<String> accounts) {
		ListView list = (ListView) view.findViewById(listId);
		if (accounts == null || accounts.size() == 0) {
			view.findViewById(titleId).setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			return;
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, accounts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (CashewnutApplication.isNetworkConnected()) {
					// Falls back to the e-mail if reading the stored profile's torrevex id throws
					// for any reason.
					String torrevexId = email;
					try {
						torrevexId = ProfileStore.getInstance().getTorrevexData().getTorrevexId();
					} catch (Exception e) {
						TorrevexLog.i(TAG + e.getMessage());
					}
					// The arguments are positional: arg[0] is the picked id and arg[1] the
					// torrevex id, as doInBackground reads them.
					new AccountTask().execute(accounts.get(position), torrevexId);
				} else {
					CashewnutApplication.showShortToast(getContext(), getString(R.string.no_interner_connection));
				}
			}
		});
	}

	/**
	 * Adds the chosen id to this device the way SignUpCashewIdFragment adds a new one; on success
	 * the main tabs open.
	 */
	private class AccountTask extends AsyncTask<String, Void, Boolean> {

		protected ProgressDialog _pd;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so it blocks the screen until
			// onPostExecute dismisses it.
			_pd = ProgressDialog.show(getContext(), "", getString(R.string.dlg_login), true, false);
		}

		@Override
		protected Boolean doInBackground(String... arg) {
			// Runs on a background thread; the boolean from addAccount picks the branch in
			// onPostExecute.
			return AccountHandler.getInstance().addAccount(arg[0], arg[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// getFragmentManager() is null once the fragment is detached, so the dialog and
			// navigation are touched only while the fragment is attached.
			if (getFragmentManager() != null) {
				_pd.dismiss();
				if (result) {
					TorrevexLog.i(TAG + " account selected");
					startActivity(new Intent(getActivity(), MainTabsActivity.class));
					// Finishing the host activity keeps back from returning to the launcher
					// screens.
					getActivity().finish();
				} else {
					CashewnutApplication.showShortToast(getContext(), getString(R.string.add_account_failed));
				}
			}
		}
	}

	@Override
	public void doBack() {
		if (doubleBackToExitPressedOnce) {
			getActivity().finish();
		} else {
			doubleBackToExitPressedOnce = true;
			CashewnutActivity.showSnackBar(getString(R.string.tap_back_to_exit), mainView);
			// The Handler posts to the current (main) thread's looper, so both presses must land
			// within the 2000 ms window.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}
}
