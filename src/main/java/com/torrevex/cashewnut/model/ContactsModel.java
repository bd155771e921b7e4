/*
 * Data holder for one contact: local, server and linked ids, name, phone, e-mail, photo fields,
 * notes, a favourite flag, member type and status, and list row state. Some fields are public as
 * well as reachable through accessors, which only assign, so both routes behave the same.
 */
package com.torrevex.cashewnut.model;

import android.graphics.Bitmap;

public class ContactsModel {
	public int contactId;
	private int contactServerId;
	private String contactLinkedId;
	private String firstName;
	private String walnutId;
	public String cashewnutId;
	private String peanutId;
	private String phone;
	private String emailId;
	private String photoUrl;
	private int photoExist;
	private String notes;
	private String lastUpdateDate;
	/**
	 * Stored as text: isFavorite reads it case-insensitively, so "yes" and "YES" count, and
	 * anything else, null included, does not.
	 */
	private String favorite = "no";
	/**
	 * transient leaves the bitmap out of serialization by any serializer that honours the
	 * modifier.
	 */
	private transient Bitmap contactPicture;
	private String type;
	private int memberType;
	private String memberStatus;
	/**
	 * Public list state: the row type and the selection flag, both also reachable through their
	 * accessors.
	 */
	public int listItemType;
	public boolean isItemSelected;
	/**
	 * Has no accessor here, so it is reached only as a public field.
	 */
	public boolean ischeckedflag;

	public int getContactId() {
		return contactId;
	}
	public void setContactId(int contactId) {
		this.contactId = contactId;
	}
	public int getContactServerId() {
		return contactServerId;
	}
	public void setContactServerId(int contactServerId) {
		this.contactServerId = contactServerId;
	}
	public String getContactLinkedId() {
		return contactLinkedId;
	}
	public void setContactLinkedId(String contactLinkedId) {
		this.contactLinkedId = contactLinkedId;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getWalnutId() {
		return walnutId;
	}
	public void setWalnutId(String walnutId) {
		this.walnutId = walnutId;
	}
	public String getCashewnutId() {
		return cashewnutId;
	}
	public void setCashewnutId(String cashewnutId) {
		this.cashewnutId = cashewnutId;
	}
	public String getPeanutId() {
		return peanutId;
	}
	public void setPeanutId(String peanutId) {
		this.peanutId = peanutId;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmailId() {
		return emailId;
	}
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	public int getPhotoExist() {
		return photoExist;
	}
	public void setPhotoExist(int photoExist) {
		this.photoExist = photoExist;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getLastUpdateDate() {
		return lastUpdateDate;
	}
	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	public String getFavorite() {
		return favorite;
	}
	public void setFavorite(String favorite) {
		this.favorite = favorite;
	}
	public boolean isFavorite() {
		// Calling equalsIgnoreCase on the literal is null-safe, so a null favourite reads as
		// false.
		return "yes".equalsIgnoreCase(favorite);
	}
	public Bitmap getContactPicture() {
		return contactPicture;
	}
	public void setContactPicture(Bitmap contactPicture) {
		this.contactPicture = contactPicture;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}
	public String getMemberStatus() {
		return memberStatus;
	}
	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}
	public int getListItemType() {
		return listItemType;
	}
	public void setListItemType(int listItemType) {
		this.listItemType = listItemType;
	}
	public boolean isItemSelected() {
		return isItemSelected;
	}
	public void setItemSelected(boolean isItemSelected) {
		this.isItemSelected = isItemSelected;
	}
}
