/*
 * Uploads one attachment per call. It loads the header, picks the attachment at sendParts − 2,
 * encrypts the original file under the message key, saves the encrypted copy and the padding
 * locally, then posts the data with the auth key and the server message id. A status 0 reply
 * advances sendParts, stores the header, hands a message whose count is complete to
 * ResendMessagesTaskClass, and then asks MessageSender for the next part. A missing header, an
 * index out of range, a refused reply or an exception returns before that request.
 */
package com.torrevex.cashewnut.sender;

import com.torrevex.cashewnut.AppConfiguration;
import com.torrevex.cashewnut.ResendMessagesTaskClass;
import com.torrevex.cashewnut.connection.amqp.CustomMultiPartEntity;
import com.torrevex.cashewnut.connection.amqp.ProgressListener;
import com.torrevex.cashewnut.connection.amqp.RPCClientSender;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.AttachmentStore;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.mappers.DBAttachmentMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.model.AttachmentModel;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.util.Helper;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.TorrevexLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Uploads the next attachment of a sent message, encrypted under the message key, to the chat
 * API (multipart POST /upload.php). Blocking; runs on the sending thread.
 */
public class AttachmentSender {
	private static final String TAG = AttachmentSender.class.getSimpleName() + " ";

	/**
	 * Package-private, so only classes in the sender package can create one.
	 */
	AttachmentSender() {
	}

	public void send(final int localHeaderId) {
		HttpURLConnection connection = null;
		try {
			HeaderStore headerStore = new HeaderStore();
			HeaderModel headerModel = headerStore.getHeaderById(localHeaderId, true);
			if (headerModel == null) {
				return;
			}
			// sendParts counts the parts already sent. With 2 sent, index 0 picks the first
			// attachment id; with 3 sent, index 1 picks the second.
			int index = headerModel.getSendParts() - 2;
			AttachmentStore attachmentStore = new AttachmentStore();
			Vector<Integer> attachmentIds = attachmentStore.getAttachmentsByHeaderLocalId(localHeaderId);
			// Below 2 sent parts, or once every attachment is past, the call returns without
			// requesting another part.
			if (index < 0 || index >= attachmentIds.size()) {
				return;
			}
			AttachmentModel attachment = attachmentStore.getAttachmentByAttachmentLocalId(attachmentIds.get(index));
			// A null or empty group id builds the key from the stored recipient list. Otherwise
			// the trimmed group id is used, with no recipients.
			boolean isGroup = headerModel.getGroupId() != null && !headerModel.getGroupId().equals("");
			Key key = CashewnutMessageCrypter.getMessageKey(headerModel.getHeaderVersion(), headerModel.getMessageFrom(),
					headerModel.getSubject(), isGroup ? null : DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(localHeaderId),
					isGroup ? headerModel.getGroupId().trim() : "");
			byte[] plain = FileUtils.readFileToByteArray(new File(attachment.getAttachmentOriginalFilePath()));
			CashewnutMessageCrypter crypter = new CashewnutMessageCrypter();
			// Padding is worked out from the plaintext length and sent as a form field;
			// ReceiverHandler stores the padding it reads from the header's attachment entry.
			int padding = crypter.getPadding(plain.length);
			byte[] cipher = crypter.encryptAttachment(plain, key);
			// The sent copy is kept encrypted like a received one, so it opens without the original.
			FileUtils.writeByteArrayToFile(new File(Helper.getCashewnutFolderPath("attachment") + localHeaderId + "_" + index + ".txt"), cipher);
			// The padding is written to the database before the upload, so it stays even if the
			// upload fails.
			attachment.setPadding(padding);
			DBAttachmentMapper.getInstance().update(attachment, attachmentIds.get(index));

			Charset utf8 = Charset.forName("UTF-8");
			// The listener only logs byte counts when logging is on; it does not affect the
			// upload.
			CustomMultiPartEntity entity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, new ProgressListener() {
				@Override
				public void transferred(long num) {
					if (TorrevexLog.isLoggingEnabled) {
						TorrevexLog.i(TAG + "attachment of " + localHeaderId + ": " + num + " bytes sent");
					}
				}
			});
			entity.addPart("auth_key", new StringBody(RPCClientSender.getInstance().getAuthKey(), utf8));
			entity.addPart("message_id", new StringBody("" + headerModel.getServerMessageId(), utf8));
			entity.addPart("index", new StringBody("" + index, utf8));
			entity.addPart("name", new StringBody(attachment.getAttachmentName(), utf8));
			entity.addPart("type", new StringBody(attachment.getAttachmentType(), utf8));
			entity.addPart("padding", new StringBody("" + padding, utf8));
			entity.addPart("file", new ByteArrayBody(cipher, attachment.getAttachmentName()));

			connection = (HttpURLConnection) new URL(AppConfiguration.UPLOADDOWNLOADAPI + "/upload.php").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The content type comes from the entity so that its multipart boundary matches the
			// body written below.
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = connection.getOutputStream();
			entity.writeTo(out);
			out.close();
			// HttpURLConnection throws on an HTTP error status here, which sends control to the
			// catch.
			InputStream in = connection.getInputStream();
			JSONObject reply = new JSONObject(IOUtils.toString(in, "UTF-8"));
			in.close();
			if (reply.getInt("status") != 0) {
				TorrevexLog.i(TAG + "attachment of " + localHeaderId + " refused: " + reply);
				return;
			}
			// sendParts rises and is stored only after the server accepts the upload, so a retry
			// picks the same attachment again.
			headerModel.setSendParts(headerModel.getSendParts() + 1);
			headerStore.updateHeaderById(headerModel, localHeaderId);
			if (headerModel.getSendParts() == headerModel.getNumberOfBodyparts()) {
				ResendMessagesTaskClass.getInstance().updateSentMessages(localHeaderId, headerModel);
			}
			NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateMessage, headerModel);
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
			return;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached only after a successful upload and after the connection is closed, so
		// attachments go out one at a time in index order.
		new MessageSender().sendNextPart(localHeaderId);
	}
}
