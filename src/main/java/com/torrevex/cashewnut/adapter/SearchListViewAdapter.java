/*
 * Backs a list of countries that can be narrowed by name, and passes the tapped row back to
 * whoever started the hosting screen. The constructor keeps the caller's list as the full set and
 * a copy as the shown rows. filter rebuilds the shown rows from the full set and refreshes the
 * list, and getView binds each shown row and wires its tap to onCountrySelected. The context must
 * be an Activity, because the selection casts it to one to set the result and finish.
 */
package com.torrevex.cashewnut.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.search.CountryModal;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Country list with a name filter. A tapped row is handed to onCountrySelected, which by default
 * returns "Country", "Code" and "Abbr" to the hosting activity's caller and finishes it.
 */
public class SearchListViewAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    /**
     * The rows shown; allCountries keeps the full list to filter from.
     */
    private ArrayList<CountryModal> countryList;
    private ArrayList<CountryModal> allCountries;

    public SearchListViewAdapter(Context context, ArrayList<CountryModal> countryList) {
        mContext = context;
        // A separate copy is needed because filter clears countryList; if both fields held one
        // list, the first filter would empty the source it reads from.
        this.countryList = new ArrayList<CountryModal>(countryList);
        // The caller's list is kept by reference, so changes the caller later makes to it show up
        // at the next filter.
        this.allCountries = countryList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return countryList.size();
    }

    @Override
    public CountryModal getItem(int position) {
        return countryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.search_list_view_item, parent, false);
        }
        // Views are recycled, so the text and the click listener are set on every call, replacing
        // those of whichever country the view showed before.
        final CountryModal country = countryList.get(position);
        ((TextView) view.findViewById(R.id.country_name)).setText(country.getName());
        ((TextView) view.findViewById(R.id.country_code)).setText(country.getAbbr() + " +" + country.getCode());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCountrySelected(country);
            }
        });
        return view;
    }

    /**
     * The context is cast to Activity, so an adapter built with any other kind of context fails
     * here on the first tap.
     */
    public void onCountrySelected(CountryModal country) {
        Intent intent = new Intent();
        intent.putExtra("Country", country.getName());
        intent.putExtra("Code", country.getCode());
        intent.putExtra("Abbr", country.getAbbr());
        ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
        ((Activity) mContext).finish();
    }

    /**
     * Keeps the countries whose name contains the (lower-case) text; empty text shows them all.
     */
    public void filter(String charText) {
        // Both sides are lower-cased in the default locale, so "ind" matches "India"; an empty
        // string keeps every country in its original order.
        charText = charText.toLowerCase(Locale.getDefault());
        countryList.clear();
        for (CountryModal country : allCountries) {
            if (charText.length() == 0 || country.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                countryList.add(country);
            }
        }
        notifyDataSetChanged();
    }
}
