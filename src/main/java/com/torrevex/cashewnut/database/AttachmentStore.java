package com.torrevex.cashewnut.database;

import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Vector;

/**
 * Attachment rows of a header, and their decrypted copies on disk.
 */
public class AttachmentStore {
	private static final String TAG = "AttachmentStore ";

	/**
	 * Attachment ids of the header; empty, never null.
	 */
	public Vector<Integer> getAttachmentsByHeaderLocalId(int localHeaderId) {
		Vector<Integer> ids = DBAttachmentMapper.getInstance().getAttachmentIdsByHeaderId(localHeaderId);
		return ids != null ? ids : new Vector<Integer>();
	}

	public AttachmentModel getAttachmentByAttachmentLocalId(int attachmentLocalId) {
		return DBAttachmentMapper.getInstance().getAttachmentByAttachmentId(attachmentLocalId);
	}

	/**
	 * Decrypts "<attachment folder>/<fileName>.txt" into "<decrypt folder>/<fileName>_<name>" (kept
	 * for later calls) and returns that path, or null when it cannot be decrypted.
	 */
	public String decryptAttachmentAndSaveLocalFolderPath(String attachmentName, String fileName, Key messageKey,
			int padding, boolean restricted) {
		try {
			File decrypted = new File(Helper.getAttachmentDecryptFolderPath(restricted) + fileName + "_" + attachmentName);
			if (!decrypted.exists()) {
				byte[] text = FileUtils.readFileToByteArray(new File(Helper.getCashewnutFolderPath("attachment") + fileName + ".txt"));
				FileUtils.writeByteArrayToFile(decrypted, new CashewnutMessageCrypter().decryptAttachment(text, messageKey, padding));
			}
			return decrypted.getPath();
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
		return null;
	}
}
