/*
 * Sets up the toolbar as action bar with Up enabled, then fills the version line from the
 * about_version string and BuildConfig.VERSION_NAME.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.torrevex.cashew.BuildConfig;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;

/**
 * About screen: app name, version and a short description. Up returns RESULT_OK.
 */
public class AboutUs extends CashewnutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(getString(R.string.about_title));
		TextView version = (TextView) findViewById(R.id.about_version);
		// The label and the version name are joined with one space.
		version.setText(getString(R.string.about_version) + " " + BuildConfig.VERSION_NAME);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// RESULT_OK tells a caller started for result that the screen was left through Up.
			setResult(RESULT_OK);
			finish();
			return true;
		}
		// Other items are left to CashewnutActivity.
		return super.onOptionsItemSelected(item);
	}
}
