package com.torrevex.cashewnut.enc;

/**
 * Symmetric key material (an AES-256 key) for Crypter and the message crypter.
 */
public interface Key {
	byte[] getEncoded();
}
