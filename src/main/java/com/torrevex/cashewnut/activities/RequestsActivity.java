/*
 * Hosts RequestFragment in fragment_container below a toolbar with Up enabled and the requests
 * title.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.contacts.ui.RequestFragment;

/**
 * Shows the contact requests (RequestFragment). Up is handled by the fragment (RESULT_OK).
 */
public class RequestsActivity extends CashewnutActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_requests);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(getString(R.string.requests_title));
		// Added only on first creation; after a recreation the fragment manager restores the
		// fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new RequestFragment()).commit();
		}
	}
}
