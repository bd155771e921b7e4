/*
 * Holds one recipient of a message: two local ids, the recipient's cashewnut id, and its read,
 * acknowledge and delete flags. Read and ack start at the MessageModel unread and unack constants.
 */
package com.torrevex.cashewnut.model;

public class RecipientModel {
	/**
	 * Both local ids stay -1 until they are set, either by a setter or by the message constructor
	 * below.
	 */
	private int recepientLocalId = -1;
	private int localHeaderId = -1;
	private String recepientCashewnutId;
	private int receipientReadStatus = MessageModel.RECIPIENT_STATUS_UNREAD;
	private int receipientAck = MessageModel.RECIPIENT_STATUS_UNACK;
	/**
	 * No default is given here, so the delete status starts at 0 like any int field.
	 */
	private int receipientDeleteStatus;

	public RecipientModel() {
	}

	/**
	 * Copies the local header id from the message's header. With a null message or a null header,
	 * localHeaderId stays -1.
	 */
	public RecipientModel(MessageModel message) {
		if (message != null && message.getHeaderModel() != null) {
			localHeaderId = message.getHeaderModel().getLocalHeaderId();
		}
	}

	public int getRecepientLocalId() {
		return recepientLocalId;
	}
	public void setRecepientLocalId(int recepientLocalId) {
		this.recepientLocalId = recepientLocalId;
	}
	public int getLocalHeaderId() {
		return localHeaderId;
	}
	public void setLocalHeaderId(int localHeaderId) {
		this.localHeaderId = localHeaderId;
	}
	public String getRecepientCashewnutId() {
		return recepientCashewnutId;
	}
	public void setRecepientCashewnutId(String recepientCashewnutId) {
		this.recepientCashewnutId = recepientCashewnutId;
	}
	public int getReceipientReadStatus() {
		return receipientReadStatus;
	}
	public void setReceipientReadStatus(int receipientReadStatus) {
		this.receipientReadStatus = receipientReadStatus;
	}
	public int getReceipientAck() {
		return receipientAck;
	}
	public void setReceipientAck(int receipientAck) {
		this.receipientAck = receipientAck;
	}
	public int getReceipientDeleteStatus() {
		return receipientDeleteStatus;
	}
	public void setReceipientDeleteStatus(int receipientDeleteStatus) {
		this.receipientDeleteStatus = receipientDeleteStatus;
	}
}
