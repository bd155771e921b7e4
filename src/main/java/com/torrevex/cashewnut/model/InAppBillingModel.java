/*
 * Mutable data holder for one in-app billing record, keyed by a local message id, with a bill id,
 * a date, several detail strings and two integer status codes. It has no logic: each getter and
 * setter reads or writes one private field with no checks, so nulls and any int are stored as
 * given. Unset strings stay null and unset ints stay 0.
 */
package com.torrevex.cashewnut.model;

public class InAppBillingModel {
	private int localMessageId;
	private String sthithiBillId;
	private String sthithiBillDate;
	private String sthithiBillRequestDetails;
	private String googleInappBillDetails;
	private String sthithiInappFinalBillDetails;
	/**
	 * The two statuses are stored apart; this class gives their values no meaning.
	 */
	private int googleStatus;
	private int sthithiStatus;
	
	
	public int getLocalMessageId() {
		return localMessageId;
	}
	public void setLocalMessageId(int localMessageId) {
		this.localMessageId = localMessageId;
	}
	public String getSthithiBillId() {
		return sthithiBillId;
	}
	public void setSthithiBillId(String sthithiBillId) {
		this.sthithiBillId = sthithiBillId;
	}
	public String getSthithiBillDate() {
		return sthithiBillDate;
	}
	public void setSthithiBillDate(String sthithiBillDate) {
		this.sthithiBillDate = sthithiBillDate;
	}
	public String getSthithiBillRequestDetails() {
		return sthithiBillRequestDetails;
	}
	public void setSthithiBillRequestDetails(String sthithiBillRequestDetails) {
		this.sthithiBillRequestDetails = sthithiBillRequestDetails;
	}
	public String getGoogleInappBillDetails() {
		return googleInappBillDetails;
	}
	/**
	 * The parameter is named googleInappDetails but sets googleInappBillDetails.
	 */
	public void setGoogleInappBillDetails(String googleInappDetails) {
		this.googleInappBillDetails = googleInappDetails;
	}
	public String getSthithiInappFinalBillDetails() {
		return sthithiInappFinalBillDetails;
	}
	public void setSthithiInappFinalBillDetails(
			String sthithiInappFinalBillDetails) {
		this.sthithiInappFinalBillDetails = sthithiInappFinalBillDetails;
	}
	public int getGoogleStatus() {
		return googleStatus;
	}
	public void setGoogleStatus(int googleStatus) {
		this.googleStatus = googleStatus;
	}
	public int getSthithiStatus() {
		return sthithiStatus;
	}
	public void setSthithiStatus(int sthithiStatus) {
		this.sthithiStatus = sthithiStatus;
	}
	
	
	

}
