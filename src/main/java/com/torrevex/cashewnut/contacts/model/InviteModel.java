/*
 * Holds one person to invite, with a phone number and an e-mail, each with its own selected flag,
 * so one entry can be chosen by phone, by e-mail or both.
 */
package com.torrevex.cashewnut.contacts.model;

public class InviteModel {
	private String name;
	private String label;
	private String phoneNumber;
	private String email;
	/**
	 * Both flags start false, so a new entry is selected for neither channel.
	 */
	private boolean phoneSelected;
	private boolean emailSelected;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isPhoneSelected() {
		return phoneSelected;
	}
	public void setPhoneSelected(boolean phoneSelected) {
		this.phoneSelected = phoneSelected;
	}
	public boolean isEmailSelected() {
		return emailSelected;
	}
	public void setEmailSelected(boolean emailSelected) {
		this.emailSelected = emailSelected;
	}
}
