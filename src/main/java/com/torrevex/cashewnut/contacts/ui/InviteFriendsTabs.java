/*
 * Screen with a toolbar and two swipeable tabs for inviting friends, one by phone and one by
 * e-mail.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.activities.ViewPagerAdapter;

/**
 * Invite screen with a phone tab (SMS) and an e-mail tab. Up is handled by the fragments
 * (RESULT_OK).
 */
public class InviteFriendsTabs extends CashewnutActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_tabs);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(getString(R.string.invite_tabs_title));

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		// The order of addFragment sets the page positions, and the labels below assume phone at 0
		// and e-mail at 1.
		adapter.addFragment(new InvitePhoneFragment());
		adapter.addFragment(new InviteEmailFragment());
		viewPager.setAdapter(adapter);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager builds one tab per adapter page, so the labels must be set after this
		// call, and getTabAt(1) exists only because two fragments were added.
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.getTabAt(0).setText(R.string.invite_tab_phone);
		tabLayout.getTabAt(1).setText(R.string.invite_tab_email);
	}
}
