package com.torrevex.cashewnut.enc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * A key made from a string of any length: the SHA-256 of its UTF-8 bytes.
 */
public class MessageKey implements Key {
	private final byte[] encoded;

	public MessageKey(String material) throws IOException {
		try {
			encoded = MessageDigest.getInstance("SHA-256").digest(material.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
