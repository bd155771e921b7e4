/*
 * Plain data holder for one account: its id, a starting message id, a creation date string and an
 * integer status.
 */
package com.torrevex.cashewnut.model;

public class AccountsModel {
	/**
	 * Public and also exposed by accessors; it starts empty rather than null.
	 */
	public String cashewnutId = "";
	private int startMsgId;
	private String creationDate;
	private int status;

	public String getCashewnutId() {
		return cashewnutId;
	}
	public void setCashewnutId(String cashewnutId) {
		this.cashewnutId = cashewnutId;
	}
	public int getStartMsgId() {
		return startMsgId;
	}
	public void setStartMsgId(int startMsgId) {
		this.startMsgId = startMsgId;
	}
	public String getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
