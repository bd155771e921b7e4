package com.torrevex.cashewnut.enc;

import com.torrevex.cashewnut.util.Decode;

import java.io.IOException;

/**
 * Text form of encrypted bytes for TEXT columns and message bodies: Base64 through util.Decode.
 */
public class EncoderDecoder {

	public static String encode(byte[] data) {
		return Decode.toBase64(data, false);
	}

	public static byte[] decode(String text) throws IOException {
		try {
			return Decode.decodeBase64(text).toByteArray();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
