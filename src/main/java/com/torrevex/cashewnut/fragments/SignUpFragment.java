/*
 * First sign-up step, which collects a display name. A TextWatcher shows an error or success icon
 * as the user types. The done item re-validates, and a name of two or more characters replaces the
 * content view with SignUpPhoneNumberFragment, passing the name under "USER_NAME". The home item
 * and back presses both pop the fragment back stack when it has entries.
 */
package com.torrevex.cashewnut.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.LauncherActivity;

public class SignUpFragment extends Fragment implements OnBackPressedListener {

	private EditText et_username;
	private String username;
	TextInputLayout usernametextinput;
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_signup_name, container, false);
		setHasOptionsMenu(true);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).setTitle("Sign Up");
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		((LauncherActivity)getActivity()).setOnBackPressedListener(this);
		et_username = (EditText) view.findViewById(R.id.et_username_register);
		usernametextinput = (TextInputLayout)view.findViewById(R.id.usernametextinput
		);
		et_username.addTextChangedListener(watcher);
		return view;
	}
	TextWatcher watcher=new TextWatcher() {
		boolean isValidData=true;
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


		}

		// An empty field gets the required-field error text, a one-character name gets only a red
		// icon, and anything longer gets a green icon.
		@Override
		public void afterTextChanged(Editable editable) {
			usernametextinput.setError(null);
			username = et_username.getText().toString().trim();
			et_username.setCompoundDrawablesWithIntrinsicBounds
					(0, 0, 0, 0);
			isValidData=true;
			if (TextUtils.isEmpty(username.trim())) {
				usernametextinput.setError(getString(R.string.error_field_required));
				et_username.requestFocus();
				isValidData= false;
			}
			else if (username.length() < 2) {
				et_username.setCompoundDrawablesWithIntrinsicBounds
						(0, 0, R.drawable.ic_error_red_24dp, 0);
				et_username.requestFocus();
				isValidData=false;
			}
			else  {
				et_username.setCompoundDrawablesWithIntrinsicBounds
						(0, 0, R.drawable.ic_success_circle_green_24dp, 0);
				isValidData=true;
			}
			if (!isValidData) {
				return;
			}
		}
	};

	private void validateName() {
		et_username.setError(null);
		username = et_username.getText().toString().trim();

		// The two checks below run independently; an empty name also has a length below 2, so its
		// required-field error is replaced by the second message.
		boolean cancel = false;

		if (TextUtils.isEmpty(username.trim())) {
			et_username.setError(getString(R.string.error_field_required));
			et_username.requestFocus();
			cancel = true;
		}
		if (username.length() < 2) {
			et_username.setError("name at least 2 charchters");
			et_username.requestFocus();
			cancel = true;
		}



		if (cancel) {
			return;
		} else {
			// The new fragment fills the whole content area, and the transaction goes on the back
			// stack, so popping it returns to this name screen.
			SignUpPhoneNumberFragment fragment = new SignUpPhoneNumberFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("USER_NAME", username);
			fragment.setArguments(bundle);
			ft.replace(android.R.id.content, fragment);
			ft.addToBackStack(null);
			// commitAllowingStateLoss does not throw if the activity state was already saved, but
			// the transaction may then be lost when state is restored.
			ft.commitAllowingStateLoss();
		}


	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().getMenuInflater().inflate(R.menu.new_signup_menu, menu);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// A pop is requested only when there is an earlier entry; with an empty back stack
				// this item does nothing here.
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				}

				break;
			case R.id.done:
				// This is the last case, so no break is needed and control falls through to the
				// return.
				validateName();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void doBack() {
		// Same rule as the home item: pop only when a back stack entry exists.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
	}
}
