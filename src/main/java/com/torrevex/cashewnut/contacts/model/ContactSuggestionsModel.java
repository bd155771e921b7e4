/*
 * Plain holder for one suggested contact, with the ids that tie it to a request and a cashew
 * account, contact details and two integer statuses; it has only getters and setters.
 */
package com.torrevex.cashewnut.contacts.model;

public class ContactSuggestionsModel {
	private String contactId;
	/**
	 * Both status fields start at 0, and nothing here checks their range; their meanings are set
	 * by the code that fills them.
	 */
	private int acceptanceStatus;
	private String requestId;
	private String cashewId;
	private String phoneNumber;
	private String emailId;
	private String serverName;
	private int individualStatus;

	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public int getAcceptanceStatus() {
		return acceptanceStatus;
	}
	public void setAcceptanceStatus(int acceptanceStatus) {
		this.acceptanceStatus = acceptanceStatus;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getCashewId() {
		return cashewId;
	}
	public void setCashewId(String cashewId) {
		this.cashewId = cashewId;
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
	public int getIndividualStatus() {
		return individualStatus;
	}
	public void setIndividualStatus(int individualStatus) {
		this.individualStatus = individualStatus;
	}
}
