/*
 * Shows each contact message as a row with a name and an id, reusing inflated rows through a
 * ViewHolder kept in the view's tag. Each row's texts are cleared and then filled based on whether
 * the current account sent or received the message. When the account is the sender, the name comes
 * from contact suggestions found by the message's phone number and then its email, shown with the
 * recipient id. When the account is the recipient, the sender id is shown as the name. The account
 * id is loaded lazily into a static field that all adapters share.
 */
package com.torrevex.cashewnut.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.contacts.database.mapper.EmailIdMapper;
import com.torrevex.cashewnut.contacts.database.mapper.PhoneNumberMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;

import java.util.ArrayList;
import java.util.Vector;

public class ContactsAdapter extends ArrayAdapter<ContactMessageModel>
{

	private Context context;

	/**
	 * Shared by every adapter instance and looked up in getView only while it is null or blank;
	 * once set, it stays for the life of the process.
	 */
	private static String cashewnutId = "";
	private ArrayList<ContactMessageModel> list = null;

	private LayoutInflater inflater;

	/**
	 * This field is rewritten on every getView call, so it only ever holds the holder of the row
	 * currently being bound.
	 */
	ViewHolder holder = null;

	public ContactsAdapter(Context context, int resource, ArrayList<ContactMessageModel> objects)
	{
		super(context, resource, objects);
		this.context = context;
		list = objects;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// The lookup is retried on each call until it yields a non-blank id; any exception
			// here skips the rest of the binding for this row.
			if (cashewnutId == null || cashewnutId.trim().equals(""))
				cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();

			ContactMessageModel item = getItem(position);

			if (convertView != null)
			{
				holder = (ViewHolder) convertView.getTag();
			} else
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.contact_final, null);

				holder.contactName = (TextView) convertView.findViewById(R.id.contact_names);
				holder.contactCashew = (TextView) convertView.findViewById(R.id.contact_cashew);
				convertView.setTag(holder);
			}
			// Recycled rows still carry the previous item's text, so a row with no matching
			// contact would otherwise show stale values instead of blanks.
			holder.contactName.setText("");
			holder.contactCashew.setText("");
			if (item != null)
			{
				String from = item.getFrom();
				String to = item.getTo();
				
				if (from.equals(cashewnutId))
				{
					String cashewId = item.getTo();
					String phoneNumber = item.getPhoneNumber();
					
					Vector<ContactSuggestionsModel> contacts = PhoneNumberMapper.getInstance().getContactFromPhoneNumber(phoneNumber);
					if(contacts.size()>0)
					{
						// Each match overwrites the last, so the final suggestion's server name
						// wins, and any email match below then replaces the phone match.
						for(int y=0; y<contacts.size(); y++)
						{
							String serverName = contacts.get(y).getServerName();
							holder.contactName.setText(serverName);
							holder.contactCashew.setText(cashewId);
						}
					}
					String emailId = item.getEmailId();
					Vector<ContactSuggestionsModel> emailContacts = EmailIdMapper.getInstance().getContactFromEmailID(emailId);
					if(emailContacts.size()>0)
					{
						for(int y=0; y<emailContacts.size(); y++)
						{
							String serverName = emailContacts.get(y).getServerName();
							holder.contactName.setText(serverName);
							holder.contactCashew.setText(cashewId);
						}
					}
				}
				// This check runs separately from the sender branch, so if both ids match the
				// account, the sender id replaces any name set above.
				if (to.equals(cashewnutId))
				{
					holder.contactName.setText(item.getFrom());
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the cached child views of one row; only the two text views are assigned by this
	 * adapter.
	 */
	public static class ViewHolder {
		public Button allow;
		public Button ignore;
		public TextView contactName;
		public TextView contactCashew;		
		
	}

}
