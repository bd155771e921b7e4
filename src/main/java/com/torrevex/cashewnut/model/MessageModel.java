/*
 * Bundles one message as a header, a recipient list and an attachment list, with constants for
 * actions, message types, recipient statuses and folder names. Each part starts non-null as a
 * fresh header or an empty vector, and the setters swap in whatever they receive, including null.
 * ReceiverHandler fills a new instance's header in place through getHeaderModel and then replaces
 * the two vectors before storing the message.
 */
package com.torrevex.cashewnut.model;

import java.util.Vector;

public class MessageModel {
	public static final int ACTION_ADDED = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_DELETED = 3;
	public static final int ACTION_INPROGRESS = 4;
	public static final int ACTION_CONTACT_REQUEST = 5;

	public static final int MESSAGE_TYPE_CASHEWNUT = 0;
	public static final int MESSAGE_TYPE_SCREENSHOT = 1;
	public static final int MESSAGE_TYPE_CALL = 2;
	public static final int MESSAGE_TYPE_NEW_GROUPSMESSAGE = 3;
	public static final int MESSAGE_TYPE_DATE = 4;
	public static final int MESSAGE_TYPE_PAYMENT = 5;
	public static final int MESSAGE_TYPE_WELCOME = 6;
	/**
	 * Types from 101 upward form a separate range from the message types 0 to 6 above.
	 */
	public static final int LOCAL_MESSAGE_CALL_DURATION = 101;
	public static final int LOCAL_MESSAGE_MULTIPLE_RECIPIENTS = 102;

	/**
	 * RECIPIENT_STATUS_UNREAD and RECIPIENT_STATUS_UNACK are both 0, so the value alone can't tell
	 * them apart. Read and ack are kept in separate RecipientModel fields.
	 */
	public static final int RECIPIENT_STATUS_UNREAD = 0;
	public static final int RECIPIENT_STATUS_READ = 1;
	public static final int RECIPIENT_STATUS_UNACK = 0;
	public static final int RECIPIENT_DELETED_STATUS = 1;
	public static final int SENT_DELETED_STATUS = 2;
	public static final int INITIAL_SEND_STATUS = 0;

	public static final String MESSAGE_FOLDER_TYPE_INBOX = "inbox";
	public static final String MESSAGE_FOLDER_TYPE_SENTBOX = "sentbox";

	/**
	 * The getters return these same objects, so a change made through them changes this message.
	 */
	private HeaderModel headerModel = new HeaderModel();
	private Vector<RecipientModel> receipient = new Vector<RecipientModel>();
	private Vector<AttachmentModel> attachments = new Vector<AttachmentModel>();
	private int messageType = MESSAGE_TYPE_CASHEWNUT;

	public HeaderModel getHeaderModel() {
		return headerModel;
	}
	public void setHeaderModel(HeaderModel headerModel) {
		this.headerModel = headerModel;
	}
	public Vector<RecipientModel> getReceipient() {
		return receipient;
	}
	public void setReceipient(Vector<RecipientModel> receipient) {
		this.receipient = receipient;
	}
	public Vector<AttachmentModel> getAttachments() {
		return attachments;
	}
	public void setAttachments(Vector<AttachmentModel> attachments) {
		this.attachments = attachments;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
