/*
 * Holds an account's registration and subscription details, all as strings. The eight-argument
 * constructor fills the sign-up fields and leaves device id, user id and the five subscription
 * fields null. Setters fill those later. No value is checked or converted on the way in.
 */
package com.torrevex.cashewnut.model;

public class TorrevexDataModel {
	private String username;
	private String password;
	private String torrevexId;
	private String email;
	private String mobileNumber;
	/**
	 * countryCode is public, so code can read and write it directly as well as through its getter
	 * and setter.
	 */
	public String countryCode;
	private String countryAbbr;
	private String deviceName;
	private String deviceId;
	private String userId;
	private String subscriptionId;
	/**
	 * Subscription id, type and status are free strings; nothing here limits their values.
	 */
	private String subscriptionType;
	private String subscriptionStatus;
	private String startDate;
	/**
	 * startDate and endDate are plain strings, so any comparison or arithmetic on them needs
	 * parsing by the caller.
	 */
	private String endDate;
	private String isFeature;

	/**
	 * Leaves every field null.
	 */
	public TorrevexDataModel() {
	}

	/**
	 * The arguments map one to one onto the fields of the same names. Passing two string arguments
	 * in swapped order still compiles, but stores each value in the other's field.
	 */
	public TorrevexDataModel(String username, String password, String torrevexId, String email,
			String mobileNumber, String countryCode, String countryAbbr, String deviceName) {
		this.username = username;
		this.password = password;
		this.torrevexId = torrevexId;
		this.email = email;
		this.mobileNumber = mobileNumber;
		this.countryCode = countryCode;
		this.countryAbbr = countryAbbr;
		this.deviceName = deviceName;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getTorrevexId() {
		return torrevexId;
	}
	public void setTorrevexId(String torrevexId) {
		this.torrevexId = torrevexId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public String getCountryAbbr() {
		return countryAbbr;
	}
	public void setCountryAbbr(String countryAbbr) {
		this.countryAbbr = countryAbbr;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSubscriptionId() {
		return subscriptionId;
	}
	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}
	public String getSubscriptionType() {
		return subscriptionType;
	}
	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}
	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}
	public void setSubscriptionStatus(String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	/**
	 * isFeature is read through getIsFeature but written through setFeatureEnabled.
	 */
	public String getIsFeature() {
		return isFeature;
	}
	/**
	 * The value is stored as given, so a caller that compares it must use the same string form
	 * that was stored.
	 */
	public void setFeatureEnabled(String isFeature) {
		this.isFeature = isFeature;
	}
}
