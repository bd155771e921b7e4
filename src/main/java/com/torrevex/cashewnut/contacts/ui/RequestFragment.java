/*
 * Shows incoming contact requests in a list. onCreateView reads the signed-in account's id, binds
 * a RequestAdapter to requestList and then calls loadRequestList. That method posts a task to the
 * main thread's queue, which refills requestList from a database cursor and notifies the adapter.
 * The adapter and the loader share the one requestList object, so the list is changed in place and
 * never replaced. Selecting the home item finishes the host activity with RESULT_OK.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;

import java.util.ArrayList;

public class RequestFragment extends Fragment {
	ListView mListView;
    View rootView = null;
    private RequestAdapter friendsInviteAdapter = null;
    ArrayList<ContactMessageModel> arraylist = null;
    /**
     * Handed to the adapter in onCreateView; loadRequestList clears and refills this same object,
     * so reassigning it would leave the adapter showing a detached list.
     */
    private ArrayList<ContactMessageModel> requestList = new ArrayList<>();
    private ArrayList<ContactMessageModel> resultItems = new ArrayList<>();

    /**
     * Static, but overwritten from the account store on every onCreateView, so rows are filtered
     * against the account current when the view was created.
     */
    private static String cashewnutId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.request_list, container, false);
        setHasOptionsMenu(true);
        try {
            // The id must be read before loadRequestList runs, since the loader's filter compares
            // each row's sender against it; if any call in this block throws, the view is still
            // returned but without an adapter or data.
            cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
            mListView = (ListView) rootView.findViewById(R.id.friendrequestedlist);
            friendsInviteAdapter = new RequestAdapter(getActivity(), R.layout.request_item, requestList);
            mListView.setAdapter(friendsInviteAdapter);
            loadRequestList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            getActivity().setResult(getActivity().RESULT_OK);
            getActivity().finish();
        }
        return true;
    }

    private void loadRequestList() {
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                Cursor cur = null;
                // Cleared before querying so a reload replaces the rows rather than appending; if
                // the query throws, the list stays empty.
                requestList.clear();

                try {
                    cur = ContactMessageMapper.getInstance()
                            .getRequestMessageList(0);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            do {

                                String server_id = cur.getString(cur
                                        .getColumnIndex("server_id"));
                                String contactMessageFrom = cur.getString(cur
                                        .getColumnIndex("message_from"));
                                String contactMessageComments = cur
                                        .getString(cur
                                                .getColumnIndex("message_comments"));
                                String contactMessageServerName = cur.getString(cur
                                        .getColumnIndex("server_name"));
                                // Rows with no sender, or whose sender is the signed-in account
                                // itself, are skipped; with cashewnutId "X", a row from "X" is
                                // dropped and a row from "Y" becomes a ContactMessageModel.
                                if (contactMessageFrom != null 
                                        && !contactMessageFrom
                                        .equals(cashewnutId)) {
                                    ContactMessageModel value = new ContactMessageModel();
                                    value.setServerId(server_id);
                                    value.setFrom(contactMessageFrom);
                                    value.setServerName(contactMessageServerName);
                                    value.setComments(contactMessageComments);
                                    requestList.add(value);
                                }

                            } while (cur.moveToNext());
                        }
                    }
                    // This Runnable already runs on the main thread, so runOnUiThread calls
                    // notifyDataSetChanged right away.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friendsInviteAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The cursor is closed whether reading succeeded or failed; a failure while
                    // closing is only logged.
                    if (cur != null)
                        try {
                            cur.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

            }

        });
    }

}
