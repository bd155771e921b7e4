/*
 * Settings screen that lists the stored Ethereum accounts with their balances, plus footer rows
 * for creating and importing accounts. onCreate fills an adapter from the database, adds the
 * footers, wires long-press deletion and asks EthereumHTTPConnection for the accounts of
 * cashewnutId. On the UI thread, each returned account is stored through
 * EthereumManager.addAccount. onResume starts a balance fetch for every stored account, and each
 * successful reply reloads the whole list from the database. A negative balance is shown as "N/A".
 */
package com.torrevex.cashewnut.ethereum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.database.mappers.DBEthereumAccountsMapper;
import com.torrevex.cashewnut.ethereum.callbacks.GetAccountCallback;
import com.torrevex.cashewnut.ethereum.callbacks.GetBalanceCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EthereumSettingsActivity extends CashewnutActivity {

    /**
     * Long-press maps a row position to an account through this list, so it must hold the same
     * accounts in the same order as the adapter is showing.
     */
    private List<EthereumAccount> ethereumAccounts;
    private EthereumAccountAdapter ethereumAccountAdapter;
    private ListView listView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ethereum_settings);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ethereum");

        //fetch the accounts, make the adapter, populate the list and show it.
        ethereumAccounts = EthereumManager.getAccounts();
        listView = (ListView) findViewById(R.id.ethereum_list);
        // The adapter uses the application context, from which its getView creates the inflater
        // for each row.
        ethereumAccountAdapter = new EthereumAccountAdapter(getApplicationContext(), R.layout.adapter_ethereum_account, ethereumAccounts);
        listView.setAdapter(ethereumAccountAdapter);

        //add the footer
        LayoutInflater inflater = getLayoutInflater();

        // Footers are appended after the adapter's rows, so positions from the account count
        // upward belong to them; each is inflated without a parent.
        View footer = inflater.inflate(R.layout.adapter_ethereum_account_footer, null);
        TextView textView = (TextView) footer.findViewById(R.id.footer_textview);
        textView.setText("New Account");
        listView.addFooterView(footer);

        footer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newAccountIntent = new Intent(EthereumSettingsActivity.this, NewEthereumAccountActivity.class);
                // Opens the account form in create mode (false) or, in the next footer, import
                // mode (true). When the form closes, onResume runs again and its balance callbacks
                // reload the list.
                newAccountIntent.putExtra("is_json_import", false);
                startActivityForResult(newAccountIntent, 1);
            }
        });

        //add an import button in the list
        footer = inflater.inflate(R.layout.adapter_ethereum_account_footer, null);
        textView = (TextView) footer.findViewById(R.id.footer_textview);
        textView.setText("Import Account");
        listView.addFooterView(footer);

        footer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent newAccountIntent = new Intent(EthereumSettingsActivity.this, NewEthereumAccountActivity.class);
                newAccountIntent.putExtra("is_json_import", true);
                startActivityForResult(newAccountIntent, 1);
            }
        });

        //add an export button in the list
        footer = inflater.inflate(R.layout.adapter_ethereum_account_footer, null);
        textView = (TextView) footer.findViewById(R.id.footer_textview);
        textView.setText("Export Account");
        listView.addFooterView(footer);

        footer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }
        });

        // Deletion is keyed by account name. The toast is shown before the delete, the list and
        // adapter are then reloaded from the database, and returning true consumes the long press
        // so no normal click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //remove the account in particular and show the user a notification
                String toDelete = ethereumAccounts.get(position).getName();
                Toast.makeText(getApplicationContext(), "Removed " + toDelete, Toast.LENGTH_SHORT).show();
                DBEthereumAccountsMapper.getInstance().deleteAccount(toDelete);

                //update the accounts list
                ethereumAccounts = EthereumManager.getAccounts();

                // clear and addAll change the adapter's own backing list in place, and
                // notifyDataSetChanged then redraws the rows.
                ethereumAccountAdapter.clear();
                ethereumAccountAdapter.addAll(ethereumAccounts);
                ethereumAccountAdapter.notifyDataSetChanged();
                return true;
            }
        });


        // cashewnutId is not declared here and comes from CashewnutActivity. The reply is handled
        // inside runOnUiThread before the database is touched or new requests are started.
        EthereumHTTPConnection.getAccount(cashewnutId, new GetAccountCallback() {

            @Override
            public void onSuccess(final String json) {


                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Null, "{}" and "[]" mean there are no remote accounts. Any other text
                        // must be a JSON array of objects with "name", "publickey" and "id"; a
                        // missing key throws and stops the loop, but accounts already added stay.
                        if (json != null && !json.equals("{}") && !json.equals("[]")) {
                            try {
                                JSONArray accountsArray = new JSONArray(json);

                                for (int i = 0; i < accountsArray.length(); i++) {
                                    JSONObject account = accountsArray.getJSONObject(i);
                                    // Each account is inserted only if its name is not yet stored,
                                    // and a balance fetch is started for it on this activity.
                                    EthereumManager.addAccount(EthereumSettingsActivity.this, new EthereumAccount(account.getString("name"), "", account.getString("publickey"), -1, "", account.getString("id")));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ethereumAccounts = EthereumManager.getAccounts();

        //fetch the balance for each account
        for (EthereumAccount ethereumAccount : ethereumAccounts) {
            EthereumManager.getBalance(this, ethereumAccount, new GetBalanceCallback() {
                @Override
                public void onSuccess(EthereumAccount ethereumAccount) {
                    ethereumAccountAdapter.clear();
                    ethereumAccountAdapter.addAll(EthereumManager.getAccounts());
                    ethereumAccountAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(String error) {
                    //TODO: Notify the user
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the Toolbar menu
        getSupportMenuInflater().inflate(R.menu.ethreumsettings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections count as handled here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            //go back when we click the back button
            case android.R.id.home:
                finish();
                break;
            case R.id.reload:
                // Reload builds a fresh adapter over a new database read. The footers stay because
                // they belong to the ListView, and the field and the adapter again share one list.
                ethereumAccounts = EthereumManager.getAccounts();
                listView = (ListView) findViewById(R.id.ethereum_list);
                ethereumAccountAdapter = new EthereumAccountAdapter(getApplicationContext(), R.layout.adapter_ethereum_account, ethereumAccounts);
                listView.setAdapter(ethereumAccountAdapter);
                ethereumAccountAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        return true;
    }



    /**
     * Row adapter using the view-holder pattern, so each row view looks up its TextViews only
     * once.
     */
    private class EthereumAccountAdapter extends ArrayAdapter<EthereumAccount> {



        public EthereumAccountAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<EthereumAccount> objects) {
            super(context, resource, objects);

        }


        @Override
        @NonNull
        public View getView(int pos, @Nullable View convertView, @NonNull ViewGroup parent) {

            View v = convertView;

            ViewHolder viewHolder;

            // A new row view is inflated only when no recycled view is supplied; its holder is
            // stored in the tag and reused on later calls.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.adapter_ethereum_account, null);
                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            EthereumAccount item = getItem(pos);
            if (item != null) {
                viewHolder.accountName.setText(item.getName());
                // The stored key is shown with a "0x" prefix, e.g. "ab12" is shown as "0xab12".
                viewHolder.accountKey.setText("0x" + item.getPublicKey());
                viewHolder.network.setText(item.getNetwork());
                float balance = item.getEther();
                // A negative balance means it is unknown, e.g. -1 for a newly imported account,
                // while zero is shown as "Balance: 0.0".
                if (balance < 0) {
                    viewHolder.accountBalance.setText("Balance: N/A");
                } else {
                    viewHolder.accountBalance.setText("Balance: " + String.valueOf(balance));
                }
            } else {
                viewHolder.accountName.setText("");
                viewHolder.accountKey.setText("");
                viewHolder.accountBalance.setText("");
            }

            return v;
        }


        private class ViewHolder {
            TextView accountName;
            TextView accountKey;
            TextView accountBalance;
            TextView network;

            ViewHolder(View v) {
                this.accountName = (TextView) v.findViewById(R.id.ethereum_adapter_name);
                this.accountKey = (TextView) v.findViewById(R.id.ethereum_adapter_key);
                this.accountBalance = (TextView) v.findViewById(R.id.ethereum_adapter_balance);
                this.network = (TextView) v.findViewById(R.id.ethereum_adapter_network);
            }
        }

    }
}
