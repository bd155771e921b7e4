package com.torrevex.cashewnut.enc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding and an IV derived from the key, so the same text under the same key
 * always gives the same bytes (the mappers look rows up by their encrypted value).
 */
public class Crypter {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static byte[] encrypt(Key key, byte[] plain) throws IOException {
		return crypt(Cipher.ENCRYPT_MODE, TRANSFORMATION, key, keyIv(key), plain, 0, plain.length);
	}

	public static byte[] decrypt(Key key, byte[] cipher) throws IOException {
		return crypt(Cipher.DECRYPT_MODE, TRANSFORMATION, key, keyIv(key), cipher, 0, cipher.length);
	}

	/** One AES pass over data[offset, offset+length) with the given IV; failures come as IOException. */
	public static byte[] crypt(int mode, String transformation, Key key, byte[] iv, byte[] data, int offset, int length) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, new SecretKeySpec(key.getEncoded(), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, length);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static byte[] keyIv(Key key) throws IOException {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), 16);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
