/*
 * Holds a user's settings as plain fields, with setters that store values unchecked. The int flags
 * start at 0, and language, signature and auto-response text start as null until they are set.
 */
package com.torrevex.cashewnut.model;

public class SettingsModel {
	/**
	 * Priority, restricted and acknowledge are ints here, but MessageControlParameters keeps flags
	 * of the same names as strings, so copying between the two needs a conversion.
	 */
	private int priority;
	private int restricted;
	/**
	 * The minute count and expiryStatus are independent fields; setting one leaves the other as it
	 * was.
	 */
	private int expiryMinuts;
	private int expiryStatus;
	private int acknowledge;
	private String language;
	/**
	 * hibernationTime is a bare int with no unit in this class, so its unit has to be checked
	 * where it is used.
	 */
	private int hibernationTime;
	private int rememberStatus;
	private int playSound;
	private String signature;
	/**
	 * The message text and autoResponseStatus are separate; storing a message does not change the
	 * status.
	 */
	private String autoResponseMessage;
	private int autoResponseStatus;

	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getRestricted() {
		return restricted;
	}
	public void setRestricted(int restricted) {
		this.restricted = restricted;
	}
	public int getExpiryMinuts() {
		return expiryMinuts;
	}
	public void setExpiryMinuts(int expiryMinuts) {
		this.expiryMinuts = expiryMinuts;
	}
	public int getExpiryStatus() {
		return expiryStatus;
	}
	public void setExpiryStatus(int expiryStatus) {
		this.expiryStatus = expiryStatus;
	}
	public int getAcknowledge() {
		return acknowledge;
	}
	public void setAcknowledge(int acknowledge) {
		this.acknowledge = acknowledge;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public int getHibernationTime() {
		return hibernationTime;
	}
	public void setHibernationTime(int hibernationTime) {
		this.hibernationTime = hibernationTime;
	}
	public int getRememberStatus() {
		return rememberStatus;
	}
	public void setRememberStatus(int rememberStatus) {
		this.rememberStatus = rememberStatus;
	}
	public int getPlaySound() {
		return playSound;
	}
	public void setPlaySound(int playSound) {
		this.playSound = playSound;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getAutoResponseMessage() {
		return autoResponseMessage;
	}
	public void setAutoResponseMessage(String autoResponseMessage) {
		this.autoResponseMessage = autoResponseMessage;
	}
	public int getAutoResponseStatus() {
		return autoResponseStatus;
	}
	public void setAutoResponseStatus(int autoResponseStatus) {
		this.autoResponseStatus = autoResponseStatus;
	}
}
