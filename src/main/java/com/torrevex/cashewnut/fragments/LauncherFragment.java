package com.torrevex.cashewnut.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.LauncherActivity;

/**
 * First-run screen shown when no profile is stored: sign in with an existing account
 * (SigninFragment) or create one (SignUpFragment). Both are put on the back stack.
 */
public class LauncherFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {

	LinearLayout mainView;
	boolean doubleBackToExitPressedOnce = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_launcher, container, false);
		mainView = (LinearLayout) view.findViewById(R.id.launcher_layout);
		view.findViewById(R.id.launcher_sign_in).setOnClickListener(this);
		view.findViewById(R.id.launcher_sign_up).setOnClickListener(this);
		// Registered on every view creation, so returning from a popped screen takes back over.
		((LauncherActivity) getActivity()).setOnBackPressedListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		Fragment fragment;
		if (v.getId() == R.id.launcher_sign_in) {
			fragment = new SigninFragment();
		} else {
			fragment = new SignUpFragment();
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void doBack() {
		// A second back press within 2000 ms finishes the activity.
		if (doubleBackToExitPressedOnce) {
			getActivity().finish();
		} else {
			doubleBackToExitPressedOnce = true;
			CashewnutActivity.showSnackBar(getString(R.string.tap_back_to_exit), mainView);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}
}
