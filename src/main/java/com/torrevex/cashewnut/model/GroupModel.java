/*
 * Data holder for a group, which GroupModelJson fills from JSON. It holds local and server ids, a
 * name, owner and sender, member, admin and feature arrays, times, a status, an operation, a
 * message id and count, and a picture.
 */
package com.torrevex.cashewnut.model;

import android.graphics.Bitmap;

import org.json.JSONArray;

public class GroupModel {
	/**
	 * The local id defaults to -1, as does msgID, which GroupModelJson also uses when msg_id is
	 * absent.
	 */
	private int groupId = -1;
	private String serverGroupId;
	/**
	 * Starts empty; GroupModelJson also gives it an empty string when the key is absent.
	 */
	private String groupName = "";
	private String owner;
	private String from;
	/**
	 * The arrays start empty, so callers can iterate without a null check unless a setter is given
	 * null; the setters keep the passed array itself, so later changes to it show here.
	 */
	private JSONArray members = new JSONArray();
	private JSONArray admins = new JSONArray();
	private JSONArray feature = new JSONArray();
	/**
	 * Both times are read with optLong and stay 0 when absent from the JSON.
	 */
	private long creationTime;
	private long lastUpdateTime;
	private String status;
	private boolean statusMessage;
	private int operation;
	private int msgID = -1;
	private int messageCount;
	private Bitmap groupPicture;

	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	public String getServerGroupId() {
		return serverGroupId;
	}
	public void setServerGroupId(String serverGroupId) {
		this.serverGroupId = serverGroupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public JSONArray getMembers() {
		return members;
	}
	public void setMembers(JSONArray members) {
		this.members = members;
	}
	public JSONArray getAdmins() {
		return admins;
	}
	public void setAdmins(JSONArray admins) {
		this.admins = admins;
	}
	public JSONArray getFeature() {
		return feature;
	}
	public void setFeature(JSONArray feature) {
		this.feature = feature;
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
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public boolean isStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(boolean statusMessage) {
		this.statusMessage = statusMessage;
	}
	public int getOperation() {
		return operation;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
	public int getMsgID() {
		return msgID;
	}
	public void setMsgID(int msgID) {
		this.msgID = msgID;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	public Bitmap getGroupPicture() {
		return groupPicture;
	}
	public void setGroupPicture(Bitmap groupPicture) {
		this.groupPicture = groupPicture;
	}
}
