/*
 * Saves an outgoing message and drives its delivery one part at a time. SendMessage stores the
 * message as scheduled or immediate. If the subscription check passes, it starts a background
 * thread that registers the message for resending, posts it to the message list and calls
 * sendNextPart. sendNextPart reads the header's sent-part counter and hands the header to the
 * header sender at count 0, or to the attachment sender at counts above 1. Once the counter equals
 * the body-part count, it records the finished message. A sendParts value of -1 marks a held-back
 * message, and sendNextPart skips it.
 */
package com.torrevex.cashewnut.sender;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.ResendMessagesTaskClass;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.connection.ReceipientConnection;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.MessageStore;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.sthithi.connection.SubscriptionHandler;
import com.torrevex.cashewnut.util.NotificationCenter;

import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONException;

public class MessageSender {
	private static TreeMap<String, String> tokenMapper = new TreeMap<String, String>();
	DBContactsMapper profileMapper = DBContactsMapper.getInstance();

	@SuppressWarnings("null")
	public int SendMessage(final MessageModel messageModel) {
		int localHeaderId = -1;
		// Messages scheduled more than five seconds ahead are stored as MESSAGE_TYPE_CASHEWNUT and
		// registered with ControlMessageOptions. For example, a schedule time 10000 ms from now
		// takes this branch, while one 3000 ms ahead is sent at once.
		if (System.currentTimeMillis() + 1000 * 5 < messageModel.getHeaderModel().getScheduleTime()) {
			messageModel.getHeaderModel().setMessageType(MessageModel.MESSAGE_TYPE_CASHEWNUT);
			localHeaderId  = new MessageStore().saveMessage(messageModel);
			ControlMessageOptions.getInstance().setSchedule(localHeaderId, messageModel.getHeaderModel().getScheduleTime());
		}else {
			// -1 clears the schedule, so the stored header counts as immediate.
			messageModel.getHeaderModel().setScheduleTime(-1L);
			messageModel.getHeaderModel().setMessageType(messageModel.getMessageType());
			localHeaderId  = new MessageStore().saveMessage(messageModel);
		}
		
		 
		// When saveMessage returns -1, nothing was stored, so no delivery is attempted and -1 is
		// returned to the caller.
		if (localHeaderId != -1) {
			try {

				// Without an active subscription, the header is stored with sendParts -1 so
				// sendNextPart never sends it. It is still shown in the list, and the user is
				// asked to activate a subscription.
				if (!SubscriptionHandler.getInstance().getSubscriptionStatusFromDB()) {
					HeaderModel headerModel = messageModel.getHeaderModel();
					headerModel.setSendParts(-1);
					new HeaderStore().updateHeaderById(headerModel, localHeaderId);
						addToList(headerModel);
						CashewnutApplication.showLongToast(CashewnutApplication.app,CashewnutActivity.context.getString(R.string.compose_activate_subscription));
					return localHeaderId;
				}

				final int localHeaderId1 = localHeaderId;
				// Delivery runs off the caller's thread, so the local id is returned before any
				// part is sent.
				new Thread() {

					@Override
					public void run() {
						try {
							ResendMessagesTaskClass.getInstance().insertSendingMessages((messageModel.getHeaderModel()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// When offline, sendParts is set to -1 and stored first, so the
						// sendNextPart call below reloads -1 and leaves the message unsent.
						if (CashewnutApplication.isNetworkConnected()) {
							addToList(messageModel.getHeaderModel());
							sendNextPart(localHeaderId1);
						} else {
							HeaderModel headerModel = messageModel.getHeaderModel();
							headerModel.setSendParts(-1);
							new HeaderStore().updateHeaderById(headerModel, localHeaderId1);
							sendNextPart(localHeaderId1);
							addToList(headerModel);
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localHeaderId;
	}

	/**
	 * Posts the header to the message list. Then, for each recipient whose stored contact has
	 * neither a nonblank first name nor a nonblank phone, it asks ReceipientConnection to fetch
	 * that recipient by trimmed id. Exceptions are only printed.
	 */
	public void addToList(HeaderModel model) {
		try {
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.addMessage, model);
			Vector<RecipientModel> receipients = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(model.getLocalHeaderId());
			for (int j = 0; j < receipients.size(); j++) {
				RecipientModel recipient = receipients.elementAt(j);
				ContactsModel profileModel = profileMapper.getContact(recipient.getRecepientCashewnutId());
				if ((profileModel.getFirstName() == null || profileModel.getFirstName().trim().length() < 1) && (profileModel.getPhone() == null || profileModel.getPhone().trim().length() < 1)) {
					ReceipientConnection.getInstance().get(recipient.getRecepientCashewnutId().trim());
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void sendNextPart(int localHeaderId) {
		if(!CashewnutApplication.isInternetOn()){
			return;
		}else{
			try {
				// Reloads the header so the counter reflects what earlier sends stored.
				HeaderModel headerModel = new HeaderStore().getHeaderById(localHeaderId, true);
				if(headerModel!=null){
					int sendParts = headerModel.getSendParts();
					if(sendParts!=-1 && sendParts<headerModel.getNumberOfBodyparts()){
						// Counts above 1 collapse to 2, so every part after the header goes to the
						// attachment sender. A count of exactly 1 matches no case and sends
						// nothing.
						if(sendParts>1){
							sendParts = 2;
						}
						SenderHandler senderHandler = SenderHandler.getInstance();
						switch(sendParts){
						case 0:
							senderHandler.getHeaderSender().send(localHeaderId);
							break;
						case 2:
							senderHandler.getAttachmentSender().send(localHeaderId);
							break;
						}
					}
					// This holds only when the stored counter already equals the part count, for
					// example 3 of 3. A collapsed 2 always came from a count below a part count of
					// at least 3, so it cannot match. The header is then rewritten and the
					// finished message saved.
					if(sendParts!=-1 && sendParts==headerModel.getNumberOfBodyparts()){
						headerModel.setSendParts(sendParts);
						new HeaderStore().updateHeaderById(headerModel, headerModel.getLocalHeaderId());
						new MessageStore().saveSelfMessage(headerModel,sendParts);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Performs the same dispatch as the id overload, but on the caller's HeaderModel as given,
	 * without reloading it. On completion it only calls saveSelfMessage and does not rewrite the
	 * stored header.
	 */
	public void sendNextPart(HeaderModel headerModel_){
		if(!CashewnutApplication.isInternetOn()){
			return;
		}else{
			try {
				if(headerModel_!=null){
					int sendParts = headerModel_.getSendParts();
					if(sendParts!=-1 && sendParts<headerModel_.getNumberOfBodyparts()){
						if(sendParts>1){
							sendParts = 2;
						}
						SenderHandler senderHandler = SenderHandler.getInstance();
						switch(sendParts){
						case 0:
							senderHandler.getHeaderSender().send(headerModel_.getLocalHeaderId());
							break;
						case 2:
							senderHandler.getAttachmentSender().send(headerModel_.getLocalHeaderId());
							break;
						}
					}
					if(sendParts!=-1 && sendParts==headerModel_.getNumberOfBodyparts()){
						new MessageStore().saveSelfMessage(headerModel_,sendParts);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
