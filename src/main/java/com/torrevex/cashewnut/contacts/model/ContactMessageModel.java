/*
 * Plain data holder for one message exchanged about a contact, carrying its identifiers,
 * addressing, numeric type and status, timestamps and contact details; it only stores and returns
 * values.
 */
package com.torrevex.cashewnut.contacts.model;

public class ContactMessageModel {
	/**
	 * Defaults to -1 while every other number field defaults to 0, so code checking for an unset
	 * local id must test for -1.
	 */
	private int localId = -1;
	private String serverId;
	private String from;
	private String to;
	/**
	 * type and status are bare ints with no range check here; their meanings come from the code
	 * that fills them.
	 */
	private int type;
	private int status;
	private String comments;
	/**
	 * Both timestamps are plain longs that stay 0 until set; this class fixes neither their unit
	 * nor their order.
	 */
	private long creationTime;
	private long lastUpdateTime;
	private String phoneNumber;
	private String emailId;
	private String serverName;

	public int getLocalId() {
		return localId;
	}
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getComments() {
		return comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getEmailId() {
		return emailId;
	}
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
