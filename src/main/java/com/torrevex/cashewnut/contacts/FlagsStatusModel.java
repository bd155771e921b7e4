/*
 * Plain holder pairing a message id with an integer status; nothing here sets defaults, so status
 * starts at 0 and messageId at null.
 */
package com.torrevex.cashewnut.contacts;

public class FlagsStatusModel {
	private String messageId;
	private int status;

	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
