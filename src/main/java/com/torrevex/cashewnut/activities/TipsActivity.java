/*
 * Shows a fixed list of feature tips in a vertically scrolling list. onCreate sets up the toolbar
 * with an up button, attaches a linear layout manager and an adapter built on tipsList, then fills
 * that list through setTipsList. Pressing the up button ends the screen with RESULT_OK.
 */
package com.torrevex.cashewnut.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.model.TipsModel;

import java.util.ArrayList;

public class TipsActivity extends CashewnutActivity {
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Holds the tip entries the adapter is built on; it is created empty in onCreate and filled
     * afterwards.
     */
    private ArrayList<TipsModel> tipsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);
        // Shows the up arrow; tapping it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mLinearLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        tipsList = new ArrayList<>();

        mAdapter = new RecyclerAdapter(tipsList);

        mRecyclerView.setAdapter(mAdapter);

        // Runs after the adapter is attached, so the list is filled only once the RecyclerView
        // already has its adapter.
        setTipsList();
    }

    /**
     * Appends six entries in a fixed order, each with a title, description and icon. Calling it
     * again would add a second copy of every entry. Auto Expiration and Schedule use the same
     * schedule icon.
     */
    public void setTipsList() {
        TipsModel m1 = new TipsModel();
        m1.setTitle("Priority Indicator");
        m1.setDescription("Message priority can be sent with defined priorities like Low, Medium, High and Highest.");
        m1.setIcon(getResources().getDrawable(R.drawable.priority_red));
        tipsList.add(m1);

        TipsModel m2 = new TipsModel();
        m2.setTitle("Auto Expiration");
        m2.setDescription("Messages will be expired after the receiver read and the time set by the sender is elapsed.");
        m2.setIcon(getResources().getDrawable(R.drawable.ic_schedule_black_24dp));
        tipsList.add(m2);

        TipsModel m3 = new TipsModel();
        m3.setTitle("Forward & Backup Restricted");
        m3.setDescription("Can't forward or copy the message.");
        m3.setIcon(getResources().getDrawable(R.drawable.ic_restricted_red_24dp));
        tipsList.add(m3);

        TipsModel m4 = new TipsModel();
        m4.setTitle("Read Acknowledgment");
        m4.setDescription("Messages can't be read unless the recipient acknowledges.");
        m4.setIcon(getResources().getDrawable(R.drawable.ic_lock_black_24dp));
        tipsList.add(m4);

        TipsModel m5 = new TipsModel();
        m5.setTitle("Auto Response");
        m5.setDescription("Custom text message to inform the receiver unavailability.");
        m5.setIcon(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tipsList.add(m5);

        TipsModel m6 = new TipsModel();
        m6.setTitle("Schedule");
        m6.setDescription("Messages can be scheduled for a later date and time.");
        m6.setIcon(getResources().getDrawable(R.drawable.ic_schedule_black_24dp));
        tipsList.add(m6);

    }

    /**
     * Returns true for every item, including ones the superclass does not handle, so each
     * selection counts as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }


}
