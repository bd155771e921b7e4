/*
 * Shows the signed-in user's name and a passcode from RandomNumberGeneratorUtil's shared instance.
 * The passcode is filled once when the view is built and replaced with a fresh value on each tap
 * of the button.
 */
package com.torrevex.cashewnut.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.util.RandomNumberGeneratorUtil;

public class OneTimePasscodeFragment extends Fragment {
	private TextView mPasscodeContainer;
	private Button mPasscodeButton;
	private TextView mWelcomeTxt;
	private TextView mUserNameTxt;
	private String mUserName;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_onetime_passcode, container, false);
		mPasscodeContainer = (TextView) root.findViewById(R.id.passcodecontainer);
		mPasscodeButton = (Button) root.findViewById(R.id.passcode_bttn);
		mWelcomeTxt   = (TextView) root.findViewById(R.id.welcome_txt);
		mUserNameTxt  = (TextView) root.findViewById(R.id.username_txt);

		// The name is read from ProfileStore only when the view is created, so a later profile
		// change appears only after the view is rebuilt.
		mUserNameTxt.setText(ProfileStore.getInstance().getTorrevexData().getUsername());
		mPasscodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRandomNumber();
			}
		});

		updateRandomNumber();
		return root;
	}

	/**
	 * Called from onCreateView and from the button listener, both on the UI thread; each call
	 * overwrites the previous passcode.
	 */
	private void updateRandomNumber() {
		mPasscodeContainer.setText(RandomNumberGeneratorUtil.getInstance().getRandomNumber());
	}
}
