/*
 * Holds one contact's display name, acceptance status and id in mutable fields. The name is set by
 * the constructor and the status starts at 0.
 */
package com.torrevex.cashewnut.contacts;

public class ContactsRecord
{
	private String cashewName = "";
	private int acceptanceStatus;
	private String contactId;	
	public ContactsRecord(String contactName)
	{
		cashewName = contactName;
	}

	public String getCashewName()
	{
		return cashewName;
	}

	public void setCashewName(String cashewName)
	{
		this.cashewName = cashewName;
	}
	
	public int getAcceptanceStatus() {
		return acceptanceStatus;
	}
	public void setAcceptanceStatus(int acceptanceStatus) {
		this.acceptanceStatus = acceptanceStatus;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
}
