/*
 * Serializable message header: ids, sender, thread and group, subject and body, integer flags and
 * counts, and creation, update, schedule and expiry times. Its natural order puts the newest
 * creation time first.
 */
package com.torrevex.cashewnut.model;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so instances serialize without extra handling.
 */
public class HeaderModel implements Serializable, Comparable<HeaderModel> {
	/**
	 * A fixed version id keeps serialized headers readable for as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Local and server ids, expiry and expiry start time default to -1, so an unset value is told
	 * apart from 0.
	 */
	private int localHeaderId = -1;
	private int serverMessageId = -1;
	private String messageFrom;
	private String threadId;
	private String groupId;
	private String subject;
	private String body;
	private String clientParams;
	private String headerVersion;
	private int messageType;
	private int priority;
	private int restricted;
	private int expiry = -1;
	private int messageAck;
	private int sendParts;
	private int numberOfBodyparts;
	private int deleteStatus;
	private int messageFromThisDevice;
	private long creationTime;
	private long lastUpdateTime;
	private long scheduleTime;
	private long expiryStartTime = -1;

	public int getLocalHeaderId() {
		return localHeaderId;
	}
	public void setLocalHeaderId(int localHeaderId) {
		this.localHeaderId = localHeaderId;
	}
	/**
	 * Boxes the int as an Integer, which is never null because the field is a primitive.
	 */
	public Integer getServerMessageId() {
		return serverMessageId;
	}
	public void setServerMessageId(int serverMessageId) {
		this.serverMessageId = serverMessageId;
	}
	public String getMessageFrom() {
		return messageFrom;
	}
	public void setMessageFrom(String messageFrom) {
		this.messageFrom = messageFrom;
	}
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getClientParams() {
		return clientParams;
	}
	public void setClientParams(String clientParams) {
		this.clientParams = clientParams;
	}
	public String getHeaderVersion() {
		return headerVersion;
	}
	public void setHeaderVersion(String headerVersion) {
		this.headerVersion = headerVersion;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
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
	public int getExpiry() {
		return expiry;
	}
	public void setExpiry(int expiry) {
		this.expiry = expiry;
	}
	public int getMessageAck() {
		return messageAck;
	}
	public void setMessageAck(int messageAck) {
		this.messageAck = messageAck;
	}
	public int getSendParts() {
		return sendParts;
	}
	public void setSendParts(int sendParts) {
		this.sendParts = sendParts;
	}
	public int getNumberOfBodyparts() {
		return numberOfBodyparts;
	}
	public void setNumberOfBodyparts(int numberOfBodyparts) {
		this.numberOfBodyparts = numberOfBodyparts;
	}
	public int getDeleteStatus() {
		return deleteStatus;
	}
	public void setDeleteStatus(int deleteStatus) {
		this.deleteStatus = deleteStatus;
	}
	public int getMessageFromThisDevice() {
		return messageFromThisDevice;
	}
	public void setMessageFromThisDevice(int messageFromThisDevice) {
		this.messageFromThisDevice = messageFromThisDevice;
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
	public long getScheduleTime() {
		return scheduleTime;
	}
	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}
	public long getExpiryStartTime() {
		return expiryStartTime;
	}
	public void setExpiryStartTime(long expiryStartTime) {
		this.expiryStartTime = expiryStartTime;
	}

	@Override
	public int compareTo(HeaderModel another) {
		// The arguments are reversed so that larger creation times sort first; for example, 200
		// comes before 100. Long.compare avoids the overflow a subtraction could hit. Two headers
		// with equal times compare as 0, and equals is not overridden.
		return Long.compare(another.creationTime, creationTime);
	}
}
