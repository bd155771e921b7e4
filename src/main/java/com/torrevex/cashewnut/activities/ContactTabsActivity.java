package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;

/**
 * Picker for sharing or forwarding into a chat: a contacts tab and a groups tab. Both fragments
 * read the forward extras ("filePath", "mimeType", "forwarded_message", "forwarded_attchment",
 * "fabVisibity") from this activity's intent, handle Up and finish it once a chat is opened.
 */
public class ContactTabsActivity extends CashewnutActivity {

	private TabLayout tabLayout;
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_tabs);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(getString(R.string.contact_tabs_title));

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(new ContactsFragment());
		adapter.addFragment(new GroupFragment());
		viewPager.setAdapter(adapter);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.getTabAt(0).setText(R.string.contacts);
		tabLayout.getTabAt(1).setText(R.string.diagnosis_Groups);
	}
}
