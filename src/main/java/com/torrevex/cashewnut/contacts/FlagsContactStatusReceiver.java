/*
 * Sends a flag-status request for a contact message over AMQP and applies the requested status to
 * local stores when the server answers. sendContactMessage tags each request with a
 * "CONTACT_Flags-" token and remembers the model under that token. listenForResponse, registered
 * with the Receiver at construction, matches replies by that prefix and looks up the model. Status
 * 2 only updates the stored message. Status 1 also marks matching phone and email suggestions as
 * accepted. The token entry is dropped after each matching reply is processed or fails JSON
 * parsing.
 */
package com.torrevex.cashewnut.contacts;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.connection.ReceipientConnection;
import com.torrevex.cashewnut.contacts.database.mapper.ContactMessageMapper;
import com.torrevex.cashewnut.contacts.database.mapper.ContactSuggestionsMapper;
import com.torrevex.cashewnut.contacts.database.mapper.EmailIdMapper;
import com.torrevex.cashewnut.contacts.database.mapper.PhoneNumberMapper;
import com.torrevex.cashewnut.contacts.model.ContactMessageModel;
import com.torrevex.cashewnut.contacts.model.ContactSuggestionsModel;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.jsonReceiverModel.FlagsJson;
import com.torrevex.cashewnut.receiver.ReceiveServerRespListener;
import com.torrevex.cashewnut.receiver.Receiver;
import com.torrevex.cashewnut.sender.Sender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FlagsContactStatusReceiver implements ReceiveServerRespListener
{
	
	/**
	 * Loaded once by the constructor and left empty if the account lookup throws.
	 */
	private String cashewnutId = "";
	
	/**
	 * Maps each outstanding request token to the model it was sent for; sending adds an entry and
	 * a matching reply removes it.
	 */
	private HashMap<String, FlagsStatusModel> tokenMapper = new HashMap<String, FlagsStatusModel>();
	
	public FlagsContactStatusReceiver()
	{
		try
		{
			Receiver.getInstance().addReceiverListener(this);
			cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
		}catch(Exception ex)
		{ex.printStackTrace();}
		
	}
	
	public void sendContactMessage(FlagsStatusModel flagsStatusJson)
	{
		FlagsJson flags = new FlagsJson();		
		// The prefix lets listenForResponse pick out this listener's replies among all tokens the
		// Receiver delivers.
		String token = "CONTACT_Flags-"+Receiver.getInstance().getToken();
		
		String message = flags.getContactByID(flagsStatusJson);
		Sender.getInstance().sendAmqp(message, token, 0, null);
		
		// listenForResponse uses this same token to find the model when the reply arrives.
		tokenMapper.put(token, flagsStatusJson);
	}

	@Override
	public void listenForResponse(String token, String fullJson)
	{
		
		if(token.startsWith("CONTACT_Flags"))
		{
			try
			{
				JSONObject responseObject = new JSONObject(fullJson);
				int status = responseObject.getInt("status");
				System.out.println("The status is :"+status);
				// Only a zero status is acted on; any other value just discards the token entry
				// below.
				if(status ==0)
				{
					JSONObject dataObject = (JSONObject) responseObject.get("data");
					Iterator<String> i = dataObject.keys();
					// Each key of the data object is treated as a server id, and the same model
					// and messageId are applied to every key.
					while(i.hasNext())
					{
						String serverId = i.next();
						System.out.println("The server id is:"+serverId);
						FlagsStatusModel flagsModel = tokenMapper.get(token);
						String messageId = flagsModel.getMessageId();
						// Only requested statuses 2 and 1 change local records; any other value
						// leaves them as they are.
						if(flagsModel.getStatus() ==2)
						{
							ContactMessageModel contactChat = ContactMessageMapper.getInstance().getContactHeaderById(serverId, false);
							contactChat.setStatus(2);
							ContactMessageMapper.getInstance().update(contactChat, messageId, false);
						}
						else if(flagsModel.getStatus()==1)
						{
							ContactMessageModel contactChat = ContactMessageMapper.getInstance().getContactHeaderById(serverId, false);
							contactChat.setStatus(1);
							
							// When online, the sender's recipient connection is fetched and the
							// local message is deleted; when offline, the message is kept and
							// saved with status 1.
							if(CashewnutApplication.isNetworkConnected())
							{
								ReceipientConnection.getInstance().get(contactChat.getFrom());
								ContactMessageMapper.getInstance().delete(messageId);
							}else
							{
								ContactMessageMapper.getInstance().update(contactChat, messageId, false);
							}
							
													
							String cashewName = "";
							// Picks the other party: the recipient, or the sender when the
							// recipient is the current account. For example, from "a" and to "me"
							// with cashewnutId "me" gives "a".
							if(!cashewnutId.equals(contactChat.getTo()))
							{
								cashewName = contactChat.getTo();
							}else
							{
								cashewName = contactChat.getFrom();
							}
							
							Vector<ContactSuggestionsModel> phoneContacts = PhoneNumberMapper.getInstance().getContactFromCashewID(cashewName);
							if(phoneContacts.size()>0)
							{
								for(int y=0; y<phoneContacts.size(); y++)
								{
									ContactSuggestionsModel csModel = phoneContacts.get(y);
									// The individual status is stored through the phone mapper
									// first, then acceptance status 1 is written through the
									// suggestions mapper, keyed by that suggestion's request id.
									csModel.setIndividualStatus(1);
									PhoneNumberMapper.getInstance().update(csModel);
									
									String requestId = csModel.getRequestId();
									csModel.setAcceptanceStatus(1);
									
								ContactSuggestionsMapper.getInstance().update(csModel, requestId);
								}
							}
							Vector<ContactSuggestionsModel> emailContacts = EmailIdMapper.getInstance().getContactFromCashewID(cashewName);
							if(emailContacts.size()>0)
							{
								for(int y=0; y<emailContacts.size(); y++)
								{
									ContactSuggestionsModel csModel = emailContacts.get(y);
									// Same two-step update as the phone loop, applied to
									// suggestions found by email for that other party.
									csModel.setIndividualStatus(1);
									EmailIdMapper.getInstance().update(csModel);
									
									String requestId = csModel.getRequestId();
									csModel.setAcceptanceStatus(1);
								ContactSuggestionsMapper.getInstance().update(csModel, requestId);
								}
							}
						}
					}
				}
				
			}catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Runs for every matching reply, so answered tokens do not pile up in the map.
			tokenMapper.remove(token);
		}
		
	}

}
