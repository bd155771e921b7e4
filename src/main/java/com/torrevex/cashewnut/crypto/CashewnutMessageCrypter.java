package com.torrevex.cashewnut.crypto;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.enc.Crypter;
import com.torrevex.cashewnut.enc.EncoderDecoder;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.enc.MessageKey;
import com.torrevex.cashewnut.message.filter.Base64OutputStream;
import com.torrevex.cashewnut.model.RecipientModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Message bodies and attachments under a per-message AES key. Body: Base64 of a random IV and the
 * AES/CBC/PKCS5 text. Attachment: Base64 text (CRLF lines) of a random IV and the AES/CBC data,
 * zero-filled to whole blocks; the zero count (getPadding) travels beside it.
 */
public class CashewnutMessageCrypter {
	/** Header version written on new messages. */
	public static final String HEADER_VERSION = CashewnutActivity.HEADER_VERSION_V2;
	private static final int BLOCK = 16;
	private static final String BODY = "AES/CBC/PKCS5Padding";
	private static final String ATTACHMENT = "AES/CBC/NoPadding";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The key of one message, equal for the sender and every recipient: made from the header
	 * version, sender, subject, group id and the recipient ids (any order). Null for a header
	 * version this release does not know.
	 */
	public static Key getMessageKey(String headerVersion, String from, String subject,
			Vector<RecipientModel> recipients, String groupId) throws IOException {
		if (headerVersion == null || !(headerVersion.equals(CashewnutActivity.HEADER_VERSION_V1)
				|| headerVersion.equals(CashewnutActivity.HEADER_VERSION_V2))) {
			return null;
		}
		TreeSet<String> ids = new TreeSet<String>();
		if (recipients != null) {
			for (RecipientModel recipient : recipients) {
				ids.add(id(recipient.getRecepientCashewnutId()));
			}
		}
		StringBuilder material = new StringBuilder(headerVersion).append('\n').append(id(from))
				.append('\n').append(subject == null ? "" : subject).append('\n').append(id(groupId));
		for (String id : ids) {
			material.append('\n').append(id);
		}
		return new MessageKey(material.toString());
	}

	private static String id(String id) {
		return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
	}

	public String encryptToBase64(String text, Key key) throws IOException {
		byte[] iv = newIv();
		byte[] plain = text.getBytes("UTF-8");
		byte[] cipher = Crypter.crypt(Cipher.ENCRYPT_MODE, BODY, key, iv, plain, 0, plain.length);
		return EncoderDecoder.encode(concat(iv, cipher));
	}

	public String decryptFromBase64(String base64, Key key) throws IOException {
		byte[] data = EncoderDecoder.decode(base64);
		checkLength(data);
		return new String(Crypter.crypt(Cipher.DECRYPT_MODE, BODY, key, Arrays.copyOf(data, BLOCK), data, BLOCK, data.length - BLOCK), "UTF-8");
	}

	/** Zero bytes added to a plain attachment of this length. */
	public int getPadding(int length) {
		return (BLOCK - length % BLOCK) % BLOCK;
	}

	public byte[] encryptAttachment(byte[] plain, Key key) throws IOException {
		byte[] iv = newIv();
		byte[] filled = Arrays.copyOf(plain, plain.length + getPadding(plain.length));
		byte[] cipher = Crypter.crypt(Cipher.ENCRYPT_MODE, ATTACHMENT, key, iv, filled, 0, filled.length);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		Base64OutputStream out = new Base64OutputStream(text);
		out.write(concat(iv, cipher));
		out.close();
		return text.toByteArray();
	}

	/** The plain attachment from its Base64 text (line breaks anywhere are skipped). */
	public byte[] decryptAttachment(byte[] text, Key key, int padding) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		Base64OutputStream out = new Base64OutputStream(raw, false);
		out.write(text);
		out.close();
		byte[] data = raw.toByteArray();
		checkLength(data);
		byte[] plain = Crypter.crypt(Cipher.DECRYPT_MODE, ATTACHMENT, key, Arrays.copyOf(data, BLOCK), data, BLOCK, data.length - BLOCK);
		if (padding < 0 || padding > plain.length) {
			throw new IOException("bad attachment padding " + padding);
		}
		return Arrays.copyOf(plain, plain.length - padding);
	}

	private static void checkLength(byte[] data) throws IOException {
		if (data.length < BLOCK) {
			throw new IOException("encrypted data too short");
		}
	}

	private static byte[] newIv() {
		byte[] iv = new byte[BLOCK];
		RANDOM.nextBytes(iv);
		return iv;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
