/*
 * Binds each ContactsRecord to a suggestion row that shows its name, a bitmap made from that name,
 * and either an add-friend button or a request-sent label, chosen by the record's acceptance
 * status. When the button is tapped with the network up, the adapter swaps the button for the
 * label and looks up the contact's phone and email matches. For each match whose id differs from
 * the user's own, it builds a message, stores it through ContactMessageMapper and passes it to
 * SenderHandler. If neither lookup sent anything, the button comes back; otherwise the record and
 * its stored suggestion are set to status 0.
 */
package com.torrevex.cashewnut.contacts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.contacts.ContactsRecord;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.database.mapper.ContactSuggestionsMapper;
import com.torrevex.cashewnut.contacts.database.mapper.EmailIdMapper;
import com.torrevex.cashewnut.contacts.database.mapper.PhoneNumberMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.sender.SenderHandler;
import com.torrevex.cashewnut.util.Utilities;

import java.util.ArrayList;
import java.util.Vector;

public class SuggestionsAdapter extends ArrayAdapter<ContactsRecord> {

	private ArrayList<ContactsRecord> list = null;
	private LayoutInflater inflater;
	private Context context;
	public SuggestionsFragment suggestionsFragment = new SuggestionsFragment();
	/**
	 * Static, so every adapter instance shares one copy of the user's own id; each lookup compares
	 * matches against it so the user never sends a request to themselves.
	 */
	private static  String cashewnutId = "";

	public SuggestionsAdapter(Context context, int textViewResourceId,
			ArrayList<ContactsRecord> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
		inflater = LayoutInflater.from(context);
		
		// The account store is queried only while the shared id is null or blank, so later
		// adapters reuse the value the first one loaded.
		if(cashewnutId==null || cashewnutId.trim().equals("")){
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;
		ViewHolder holder = null;
		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.

		if (convertView == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.suggestion_item, null);
			holder.contactName = (TextView) v.findViewById(R.id.contact_names);
			holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
			v.setTag(holder);
		} else {

			holder = (ViewHolder) v.getTag();
		}

		// Unlike the name and image views, these two are looked up again on every bind, including
		// for recycled rows whose holder already exists.
		holder.inviteButton = (Button) v.findViewById(R.id.inviteButton);
		holder.requestedSent = (TextView) v.findViewById(R.id.requestedSent);
		holder.inviteButton.setTag(position);
		holder.inviteButton.setClickable(true);
		final ContactsRecord record = (ContactsRecord) getItem(position);
		if(record!=null){
			holder.contactName.setText(record.getCashewName());
			Bitmap bitmap = Utilities.getBitmap(record.getCashewName());
			holder.contactImage.setImageBitmap(bitmap);
			
			// Only -1 and 0 are handled, so any other status leaves the button and label as the
			// recycled row last set them.
			int acceptanceStatus = record.getAcceptanceStatus();
			try{
				// -1: not requested yet, 0: request sent
				if(acceptanceStatus == -1){
					holder.inviteButton.setText(context.getString(R.string.add_friend));
					holder.inviteButton.setVisibility(View.VISIBLE);
					holder.inviteButton.setEnabled(true);
					holder.requestedSent.setVisibility(View.GONE);
				}else if(acceptanceStatus == 0){
					holder.inviteButton.setEnabled(false);
					holder.inviteButton.setVisibility(View.GONE);
					holder.requestedSent.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		final TextView requestedSent = holder.requestedSent; 
		final Button inviteButton = holder.inviteButton;
		// A new listener replaces the old one on each bind, so a recycled button always acts on
		// the record captured for the current position rather than an earlier one.
		inviteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (CashewnutApplication.isNetworkConnected()) {

				// The row shows the sent label before the lookups run on the click thread, so a
				// second tap cannot start a duplicate send meanwhile.
				inviteButton.setEnabled(false);
				inviteButton.setVisibility(View.GONE);
				requestedSent.setVisibility(View.VISIBLE);

				String contactId =  record.getContactId();
				// Both lookups always run, even when the phone lookup already sent a request, so a
				// contact with a phone match and an email match gets one message for each.
				ContactMessageModel fromPhone = cashewIdFromPhone(contactId);
				ContactMessageModel fromEmail = cashewIdFromEmail(contactId);
				// Nothing was sent by either lookup, so the view is restored and the status stays
				// -1, leaving the request available to retry.
				if (fromPhone == null && fromEmail == null) {
					inviteButton.setEnabled(true);
					inviteButton.setVisibility(View.VISIBLE);
					requestedSent.setVisibility(View.GONE);
					return;
				}
				// Status 0 is written both in memory and to the stored suggestion, so later binds
				// and later loads show the request-sent label.
				record.setAcceptanceStatus(0);

				ContactSuggestionsModel model = new ContactSuggestionsModel();
				model.setAcceptanceStatus(0);
				model.setContactId(contactId);
				
				ContactSuggestionsMapper.getInstance().update(model, contactId);
			    } else {
				CashewnutApplication.showShortToast(CashewnutApplication.app.getApplicationContext(), SuggestionsAdapter.this.context.getString(R.string.no_interner_connection));
			    }
			}
		});
		return v;
	}

	/**
	 * Holds the row's views in the row's tag so a recycled row skips findViewById for the name and
	 * image.
	 */
	public static class ViewHolder {

		public TextView contactName;
		public Button inviteButton;
		ImageView contactImage;
		public TextView requestedSent;
	}
	
	/**
	 * Sends one request for each phone match of the contact, passing true to constructMessage; an
	 * exception stops the loop but keeps whatever was already sent.
	 */
	private ContactMessageModel cashewIdFromPhone(String contactId) {
		ContactMessageModel sent = null;
		try {
			Vector<ContactSuggestionsModel> contactsSuggestionsModelList = PhoneNumberMapper.getInstance().getContactFromPhoneId(contactId);
			if (contactsSuggestionsModelList != null && contactsSuggestionsModelList.size() > 0) {
				for (int i = 0; i < contactsSuggestionsModelList.size(); i++) {
					ContactSuggestionsModel contactsSuggestionsModel = contactsSuggestionsModelList.get(i);
					String cashewId = contactsSuggestionsModel.getCashewId();
					String emailOrId = contactsSuggestionsModel.getPhoneNumber();
					String cashewName = contactsSuggestionsModel.getServerName();
					
					// Matches carrying the user's own id are skipped; all other matches are sent
					// to in list order.
					if(!cashewId.equals(cashewnutId)){
						ContactMessageModel model = SenderHandler.getInstance().constructMessage(cashewnutId, cashewId, emailOrId, cashewName,true);
						if (model != null) {
							System.out.println("msg count=" + i);
							if (sendRequest(model)) {
								sent = model;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This returns the last request that was sent, or null if none was sent.
		return sent;
	}

	/**
	 * Does the same as the phone lookup but over email matches, passing the email id and false to
	 * constructMessage.
	 */
	private ContactMessageModel cashewIdFromEmail(String contactId) {
		ContactMessageModel sent = null;
		try {
			ContactMessageModel model = new ContactMessageModel();
			Vector<ContactSuggestionsModel> contactsSuggestionsModelList = EmailIdMapper.getInstance().getContactFromPhoneID(contactId);
			if (contactsSuggestionsModelList != null && contactsSuggestionsModelList.size() > 0) {
				for (int i = 0; i < contactsSuggestionsModelList.size(); i++) {
					ContactSuggestionsModel contactsSuggestionsModel = contactsSuggestionsModelList.get(i);
					String cashewId  = contactsSuggestionsModel.getCashewId();
					String emailOrId = contactsSuggestionsModel.getEmailId();
					String cashewName = contactsSuggestionsModel.getServerName();
					
					if(!cashewId.equals(cashewnutId)){
						
						model = SenderHandler.getInstance().constructMessage(cashewnutId, cashewId, emailOrId, cashewName,false);
						
						if (model != null) {
							System.out.println("msg count=" + i);
							if (sendRequest(model)) {
								sent = model;
							}
							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sent;
	}
	
	/*
	 * call sendRequest this method for sending request
	 */
	public boolean sendRequest(ContactMessageModel model) {
	    // Returns true only when the network is up, the insert gives an id of 0 or more, and
	    // sendContact raises no exception; an insert returning -1 sends nothing and yields false.
	    if(CashewnutApplication.isNetworkConnected()) {
		try {
			int id = (int) ContactMessageMapper.getInstance().insert(model);
			
			if(id >-1){
				// The stored row's id goes along with the model so the sender can refer back to
				// the saved message.
				SenderHandler.getInstance().sendContact(model, id);
				return true;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	    }
	    return false;
	}

}
