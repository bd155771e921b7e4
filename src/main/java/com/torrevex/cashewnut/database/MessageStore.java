package com.torrevex.cashewnut.database;

import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.util.TorrevexLog;

import java.util.Vector;

/**
 * Stores a whole message: header, recipients, body and attachment rows, all under one local
 * header id.
 */
public class MessageStore {
	private static final String TAG = "MessageStore ";

	/**
	 * Returns the new local header id (also set on the header model), or -1 on failure.
	 */
	public int saveMessage(MessageModel messageModel) {
		try {
			HeaderModel headerModel = messageModel.getHeaderModel();
			int localHeaderId = (int) DBHeaderMapper.getInstance().insert(headerModel);
			if (localHeaderId < 1) {
				return -1;
			}
			headerModel.setLocalHeaderId(localHeaderId);
			DBRecipientMapper.getInstance().bulkInsertFromRecipientStore(messageModel.getReceipient(), localHeaderId);
			if (headerModel.getBody() != null) {
				new BodyStore().saveBody(localHeaderId, headerModel.getBody());
			}
			Vector<AttachmentModel> attachments = messageModel.getAttachments();
			for (int i = 0; attachments != null && i < attachments.size(); i++) {
				AttachmentModel attachment = attachments.elementAt(i);
				attachment.setLocalHeaderId(localHeaderId);
				DBAttachmentMapper.getInstance().insert(attachment);
			}
			return localHeaderId;
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return -1;
	}

	/**
	 * Keeps the sender's own stored copy of a message in step with what was sent: the header is
	 * written back with its final count of sent parts.
	 */
	public void saveSelfMessage(HeaderModel headerModel, int sendParts) {
		headerModel.setSendParts(sendParts);
		DBHeaderMapper.getInstance().update(headerModel, headerModel.getLocalHeaderId());
	}
}
