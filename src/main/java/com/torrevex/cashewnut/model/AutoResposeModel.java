/*
 * Plain mutable holder for an auto-response message, a target id and a long time value; its fields
 * are package-private, so classes in this package can also set them directly.
 */
package com.torrevex.cashewnut.model;

public class AutoResposeModel {
	String autoResMessage,toCashewId;
	long time;
	public String getToCashewId() {
		return toCashewId;
	}
	public void setToCashewId(String toCashewId) {
		this.toCashewId = toCashewId;
	}

	public String getAutoResMessage() {
		return autoResMessage;
	}
	public void setAutoResMessage(String autoResMessage) {
		this.autoResMessage = autoResMessage;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}

}
