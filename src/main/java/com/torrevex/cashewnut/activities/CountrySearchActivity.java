/*
 * Loads country rows from the bundled countries.csv asset and shows them in a searchable list.
 * Each row becomes a CountryModal built from three parallel arrays of name, abbreviation and code,
 * and the list goes to a SearchListViewAdapter. Each edit in the search box passes the box's
 * lowercased text to the adapter's filter. The home button sets RESULT_OK and closes the screen.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.adapter.SearchListViewAdapter;
import com.torrevex.cashewnut.search.CSVReader;
import com.torrevex.cashewnut.search.CountryModal;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountrySearchActivity extends CashewnutActivity {

	private static String TAG = CountrySearchActivity.class.getSimpleName();
    String[] country_Name;
    String[] country_abbr,country_code;
    ListView list;
    SearchListViewAdapter adapter;
    EditText editsearch;
    /**
     * Filled once in onCreate and handed to the adapter, which filters over it.
     */
    ArrayList<CountryModal> arraylist = new ArrayList<CountryModal>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.country_listview_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        List<String[]> allElements = new ArrayList<String[]>();
        
        // Try-with-resources closes the stream even when readNext throws. On IOException only the
        // rows read so far are kept, and the failure is just logged.
        try (InputStreamReader csvStream = new InputStreamReader(getAssets().open("countries.csv"))) {
            CSVReader custom = new CSVReader(csvStream);
            String[] nextLine;
            while ((nextLine = custom.readNext()) != null) {
                allElements.add(nextLine);
            }
        } catch (IOException e) {
        	TorrevexLog.i(TAG+""+e.getMessage());
        }
        try
        {
            ArrayList<String> countryNameList = new ArrayList<String>();
            ArrayList<String> countryAbbrList = new ArrayList<String>();
            ArrayList<String> countryCodeList = new ArrayList<String>();
            // Column 0 is the name, 1 the abbreviation and 2 the code. A row with fewer than three
            // columns throws here; the exception is caught and logged, and then none of the three
            // arrays is assigned.
            for (int i = 0; i < allElements.size(); i++) {
                countryNameList.add(allElements.get(i)[0]);
                countryAbbrList.add(allElements.get(i)[1]);
                countryCodeList.add(allElements.get(i)[2]);
            }
            country_code = countryCodeList.toArray(new String[countryCodeList.size()]);
            country_Name = countryNameList.toArray(new String[countryNameList.size()]);
            country_abbr = countryAbbrList.toArray(new String[countryAbbrList.size()]);
        }
        catch (Exception e)
        {
        	TorrevexLog.i(TAG+""+e.getMessage());
        }
        

        list = (ListView) findViewById(R.id.listview);
        
        // The arrays are parallel, so index i of each comes from the same CSV row. Note that
        // CountryModal takes its arguments as code, name, abbreviation.
        for (int i = 0; i < country_code.length; i++) {
            CountryModal wp = new CountryModal(country_code[i], country_Name[i], country_abbr[i]);
            arraylist.add(wp);
        }

        adapter = new SearchListViewAdapter(this, arraylist);
        list.setAdapter(adapter);

        editsearch = (EditText) findViewById(R.id.search);
        editsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole field rather than the changed span and lowercases it with the
                // default locale, so typing "IND" filters with "ind".
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });
        
        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:

	        // The result carries no data intent, and every menu item returns true whether or not
	        // it was handled.
	        setResult(RESULT_OK);
	
	        finish();
	
	        break;
		}
		return true;
	}
}
