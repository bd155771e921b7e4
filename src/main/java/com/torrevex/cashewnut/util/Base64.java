package com.torrevex.cashewnut.util;

/**
 * Base64 text of bytes, through Decode's encoder (standard alphabet, "=" padding, CRLF after 76
 * characters).
 */
public class Base64 {

	public static String encode(byte[] data) {
		return Decode.toBase64(data, false);
	}

	public static String toBase64(byte[] data, boolean raw) {
		return Decode.toBase64(data, raw);
	}
}
