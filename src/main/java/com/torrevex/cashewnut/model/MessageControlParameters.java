/*
 * Holds the control flags of one message as strings, each with a default: priority,
 * acknowledgement and restriction start at "0" and expiry at "-1". The setters store whatever they
 * are given, without checks.
 */
package com.torrevex.cashewnut.model;

public class MessageControlParameters {
	/**
	 * Fixed prompt text for a message that must be acknowledged before reading; no code in this
	 * class reads it.
	 */
	public static final String ACK_MESSAGE = "Acknowledge this message to read it";

	private String priority = "0";
	private String messageAck = "0";
	private String restricted = "0";
	private String expiry = "-1";

	public String getPriority() {
		return priority;
	}
	public void setPriority(String priority) {
		this.priority = priority;
	}
	public String getMessageAck() {
		return messageAck;
	}
	public void setMessageAck(String messageAck) {
		this.messageAck = messageAck;
	}
	public String getRestricted() {
		return restricted;
	}
	public void setRestricted(String restricted) {
		this.restricted = restricted;
	}
	public String getExpiry() {
		return expiry;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
}
