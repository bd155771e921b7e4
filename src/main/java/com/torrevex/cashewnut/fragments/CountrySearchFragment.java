/*
 * Reads the countries.csv asset into a list and shows it through a SearchListViewAdapter whose
 * selection handler reports back to the target fragment. The list is filtered as the search text
 * changes. The toolbar's home button and the host's back press both route to doBack, which pops
 * the back stack. The host must be both an AppCompatActivity and a LauncherActivity, since both
 * casts are unchecked.
 */
package com.torrevex.cashewnut.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.LauncherActivity;
import com.torrevex.cashewnut.adapter.SearchListViewAdapter;
import com.torrevex.cashewnut.search.CSVReader;
import com.torrevex.cashewnut.search.CountryModal;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Country picker of the sign-up flow, the fragment twin of CountrySearchActivity. The chosen
 * country goes to the target fragment's onActivityResult (request code from the "SignUpFragment"
 * argument, RESULT_OK, extras "Country", "Code", "Abbr"), then this fragment pops itself.
 */
public class CountrySearchFragment extends Fragment implements OnBackPressedListener {

	private static String TAG = CountrySearchFragment.class.getSimpleName();
	SearchListViewAdapter adapter;
	EditText editsearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.country_listview_main, container, false);
		// Needed so that onOptionsItemSelected receives the home (up) item.
		setHasOptionsMenu(true);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).setTitle(getString(R.string.select_country));
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		((LauncherActivity) getActivity()).setOnBackPressedListener(this);

		// Rows are name, abbreviation, code, as CountrySearchActivity reads them.
		ArrayList<CountryModal> countries = new ArrayList<CountryModal>();
		// try-with-resources closes the reader even when parsing fails; a failed read leaves an
		// empty or partial list and is only logged.
		try (InputStreamReader in = new InputStreamReader(getActivity().getAssets().open("countries.csv"))) {
			CSVReader reader = new CSVReader(in);
			String[] row;
			while ((row = reader.readNext()) != null) {
				// Rows with fewer than three fields are skipped, so row[2] is always in bounds;
				// the constructor gets code, name and abbreviation in that order.
				if (row.length > 2) {
					countries.add(new CountryModal(row[2], row[0], row[1]));
				}
			}
		} catch (IOException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}

		adapter = new SearchListViewAdapter(getActivity(), countries) {
			@Override
			public void onCountrySelected(CountryModal country) {
				Intent intent = new Intent();
				intent.putExtra("Country", country.getName());
				intent.putExtra("Code", country.getCode());
				intent.putExtra("Abbr", country.getAbbr());
				// The "SignUpFragment" argument overrides the target request code; without that
				// key, or without any arguments, the code given with setTargetFragment is used.
				int requestCode = getArguments() != null
						? getArguments().getInt("SignUpFragment", getTargetRequestCode()) : getTargetRequestCode();
				// With no target fragment the choice is dropped, but the screen still closes.
				if (getTargetFragment() != null) {
					getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
				}
				doBack();
			}
		};
		ListView list = (ListView) view.findViewById(R.id.listview);
		list.setAdapter(adapter);

		editsearch = (EditText) view.findViewById(R.id.search);
		editsearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is lowercased with the device locale before it is handed to the
				// adapter's filter.
				adapter.filter(editsearch.getText().toString().toLowerCase(Locale.getDefault()));
			}
		});
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			doBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void doBack() {
		// Pops only when the fragment is attached and an entry exists; otherwise back does
		// nothing, so this screen never finishes the activity itself.
		if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
	}
}
