/*
 * Data holder for one message attachment: its name, file paths, type, size and padding. It is
 * linked to a message header through localHeaderId.
 */
package com.torrevex.cashewnut.model;

public class AttachmentModel {
	/**
	 * Both ids default to -1 rather than 0, so an unset id is told apart from a real id of 0.
	 */
	private int localAttachmentId = -1;
	private int localHeaderId = -1;
	private String attachmentName;
	private String attachmentFilePath;
	private String attachmentType;
	private int attachmentSize;
	private int padding;
	private String attachmentOriginalFilePath;

	public AttachmentModel() {
	}

	/**
	 * Copies the header's local id only when both the message and its header are non-null;
	 * otherwise localHeaderId stays -1.
	 */
	public AttachmentModel(MessageModel message) {
		if (message != null && message.getHeaderModel() != null) {
			localHeaderId = message.getHeaderModel().getLocalHeaderId();
		}
	}

	public int getLocalAttachmentId() {
		return localAttachmentId;
	}
	public void setLocalAttachmentId(int localAttachmentId) {
		this.localAttachmentId = localAttachmentId;
	}
	public int getLocalHeaderId() {
		return localHeaderId;
	}
	public void setLocalHeaderId(int localHeaderId) {
		this.localHeaderId = localHeaderId;
	}
	public String getAttachmentName() {
		return attachmentName;
	}
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}
	public String getAttachmentFilePath() {
		return attachmentFilePath;
	}
	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
	public String getAttachmentType() {
		return attachmentType;
	}
	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}
	public int getAttachmentSize() {
		return attachmentSize;
	}
	public void setAttachmentSize(int attachmentSize) {
		this.attachmentSize = attachmentSize;
	}
	public int getPadding() {
		return padding;
	}
	public void setPadding(int padding) {
		this.padding = padding;
	}
	public String getAttachmentOriginalFilePath() {
		return attachmentOriginalFilePath;
	}
	public void setAttachmentOriginalFilePath(String attachmentOriginalFilePath) {
		this.attachmentOriginalFilePath = attachmentOriginalFilePath;
	}
}
