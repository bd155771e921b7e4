/*
 * Lets the user change their mobile number. onCreate prefills the number and area code from the
 * intent extras and loads the stored profile for the user id and default country abbreviation.
 * Tapping the country-code button opens CountrySearchActivity, whose result replaces the code and
 * abbreviation. The OK button validates the input, then EditUserDetails sends the change to the
 * server. On success it updates the stored profile and returns the number with result code 101.
 */
package com.torrevex.cashewnut.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.search.CSVReader;
import com.torrevex.cashewnut.sthithi.connection.AccountHandler;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EditPhoneNumberActivity extends CashewnutActivity implements
		View.OnClickListener {

	/**
	 * onActivityResult matches the country picker's result with this request code.
	 */
	private static final int REQUEST_SELECT_COUNTRY = 1;
	/**
	 * The country code is shown on a Button rather than an EditText; setError still works because
	 * Button is a TextView.
	 */
	private Button country, et_country_code, changeMobile;
	private EditText et_mobile_number;
	private String country_code;
	private String mobile_number;
	String cCode = "";
	private String country_name, country_abbr;
	private static String TAG = "EditPhoneNumberActivity";
	/**
	 * The profile is loaded in onCreate. It supplies the user id for the request and the
	 * abbreviation used unless another country is picked.
	 */
	TorrevexDataModel torrevexData;
	ProfileStore headerMapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_mobile_number);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		et_mobile_number = (EditText) findViewById(R.id.reg_mobile);
		Bundle extras = getIntent().getExtras();
		String phonenumber = extras.getString("phonenumber");
		String areaCode = extras.getString("areaCode");
		et_mobile_number.setText(phonenumber);
		// This puts the cursor at the end of the prefilled number.
		et_mobile_number.setSelection(et_mobile_number.getText().length());
		country = (Button) findViewById(R.id.spinner);
		et_country_code = (Button) findViewById(R.id.country_code);
		// The area code is displayed as given; editPhoneNumber strips a leading "+" before
		// sending.
		et_country_code.setText(areaCode);
		et_country_code.setText(areaCode);
		changeMobile = (Button) findViewById(R.id.btn_ok);
		changeMobile.setOnClickListener(this);
		et_country_code.setOnClickListener(this);
		headerMapper = ProfileStore.getInstance();
		torrevexData = headerMapper.getTorrevexData();
		country_abbr = torrevexData.getCountryAbbr();

	} 

	/**
	 * Reads every row of countries.csv from the assets and returns column 2 of the first row whose
	 * column 0 equals the name exactly. It returns "" when nothing matches, when the file cannot
	 * be read, or when a row is too short (the exception is caught).
	 */
	String getCountryCode(String countryName) {
		String data[] = null;
		String abbrevation = "";
		List<String[]> codes = new ArrayList<String[]>();
		// try-with-resources closes the reader even if reading fails, and rows read before an
		// IOException are still searched.
		try (InputStreamReader in = new InputStreamReader(getAssets().open("countries.csv"))) {
			CSVReader reader = new CSVReader(in);

			while ((data = reader.readNext()) != null) {
				codes.add(data);

			}
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		try {
			for (int i = 0; i < codes.size(); i++) {
				if (codes.get(i)[0].equals(countryName)) {
					abbrevation = codes.get(i)[2];
					break;
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return abbrevation;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_OK);
			finish();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			editPhoneNumber();
			break;
		case R.id.country_code:
			Intent intent = new Intent(this, CountrySearchActivity.class);
			startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
			break;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SELECT_COUNTRY:
			// If the picker is cancelled or returns no data, the previous code and abbreviation
			// stay in place.
			if (resultCode == RESULT_OK && data != null) {
				country_name = data.getStringExtra("Country");
				country_code = data.getStringExtra("Code");
				country_abbr = data.getStringExtra("Abbr");
				// The code is shown with a "+" prefix, which editPhoneNumber removes again.
				et_country_code.setText("+" + country_code);
			}
			break;
		}

	}

	/**
	 * Clears old errors and strips one leading "+" ("+91" becomes "91"). It then requires a
	 * non-empty code, a non-empty number and a number of at least 7 characters, so "12345" fails.
	 * Each later check is gated by !cancel, so only the first failure is flagged and focused.
	 * Network is checked only after validation passes.
	 */
	private void editPhoneNumber() {
		et_country_code.setError(null);
		et_mobile_number.setError(null);
		country_code = et_country_code.getText().toString().trim();
		if (country_code.startsWith("+")) {
			country_code = country_code.substring(1);
		}
		mobile_number = et_mobile_number.getText().toString().trim();
		View focusView = null;
		boolean cancel = false;

		if (TextUtils.isEmpty(country_code.trim())) {
			et_country_code.setError(getString(R.string.error_field_required));
			focusView = et_country_code;
			cancel = true;
		}
		if (!cancel && TextUtils.isEmpty(mobile_number.trim())) {
			et_mobile_number.setError(getString(R.string.error_field_required));
			focusView = et_mobile_number;
			cancel = true;
		}
		if (!cancel && mobile_number.length() < 7) {
			et_mobile_number
					.setError(getString(R.string.signup_mobile_number_7char));
			focusView = et_mobile_number;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			if (!CashewnutApplication.isNetworkConnected()) {
				CashewnutApplication.showShortToast(getApplicationContext(),
						getString(R.string.no_interner_connection));
			} else
				new EditUserDetails().execute(mobile_number, country_abbr,
						country_code);

		}
	}

	/**
	 * The dialog shown in onPreExecute stays up while doInBackground calls the server and saves
	 * the profile. onPostExecute dismisses it and finishes the activity with a result.
	 */
	private class EditUserDetails extends AsyncTask<String, Void, String> {
		protected ProgressDialog _pd;
		/**
		 * The values are kept in fields so onPostExecute can put them into the result intent.
		 */
		String phoneNumber = "";
		String countryAbbrev = "";
		String countryCode = "";

		@Override
		protected String doInBackground(String... params) {
			phoneNumber = params[0];
			countryAbbrev = params[1];
			countryCode = params[2];
			boolean resp = false;
			try {
				resp = AccountHandler.getInstance().editPhoneNumber(
						torrevexData.getTorrevexId(), phoneNumber, countryCode,
						countryAbbrev);
				// The local profile is updated only after the server confirms. The update model
				// carries just the id, country abbreviation, country code and number.
				if (resp) {
					TorrevexDataModel torrevex = new TorrevexDataModel();
					torrevex.setTorrevexId(torrevexData.getTorrevexId());
					torrevex.setCountryAbbr(countryAbbrev);
					torrevex.setCountryCode(countryCode);
					torrevex.setMobileNumber(phoneNumber);
					headerMapper.updateProfileData(torrevex);
				}
				// A false response or an exception returns null, and onPostExecute then returns
				// no number to the caller.
				return resp ? "" : null;
			} catch (Exception e) {
				TorrevexLog.i(TAG + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			_pd.dismiss();
			// Finishes with result code 101 and the entered number only when the server
			// accepted it.
			if (result == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// This Intent is not started; it only carries the extras back through setResult, and
			// "countrycode" has no "+".
			Intent i = new Intent(context, EditPhoneNumberActivity.class);
			i.putExtra("phonenumber", phoneNumber);
			i.putExtra("countrycode", countryCode);
			setResult(101, i);
			finish();
		}

		@Override
		protected void onPreExecute() {
			_pd = ProgressDialog.show(EditPhoneNumberActivity.this, "",
					getString(R.string.login_please_wait), true, false);

		}
	}

}
