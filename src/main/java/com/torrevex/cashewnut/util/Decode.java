/*
 * Converts between text or bytes and Base64 with the standard alphabet and '=' padding. The two
 * toBase64 overloads share one loop: every three input bytes become four characters, and a CRLF
 * follows each 19th group, which makes lines of 76 characters. decodeBase64 reads four characters
 * at a time through decode and writes up to three bytes per group.
 */
package com.torrevex.cashewnut.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Decode {
	private static final boolean DEBUG = false;

	/**
	 * use base64 style encode
	 * 
	 * @param raw
	 *            if invoke with a ASCII string, set true to supply correct
	 *            result.
	 */
	public static String toBase64(String text, boolean raw) {
		int i, mod = 1, word = 0;
		int tail = 0, lineCount = 0;
		byte[] buf = null;
		char[] out = new char[4];
		StringBuffer sb = new StringBuffer();

		char[] base64map = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
				'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
				'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
				'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
				'6', '7', '8', '9', '+', '/' };

		// Each char is cast to a byte, keeping only its low 8 bits, so the result is exact only
		// for chars below 256.
		if (raw) { // for characters' ASCII <256
			buf = new byte[text.length()];
			for (i = 0; i < text.length(); i++) {
				buf[i] = (byte) text.charAt(i);
			}
		} else {
			try {
				buf = text.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
				for (i = 0; i < text.length(); i++) {
					buf[i] = (byte) text.charAt(i);
				}
			}
		}

		// mod counts bytes 1, 2, 3 within a group and tail carries leftover low bits. For "Man"
		// (77, 97, 110) this gives 19, 22, 5, 46, which is "TWFu".
		for (i = 0; i < buf.length; i++) {
			word = buf[i] & 0xff;

			switch (mod) {
			case 1:
				out[0] = base64map[word >>> 2];
				tail = word & 3;
				break;
			case 2:
				out[1] = base64map[(tail << 4) | (word >>> 4)];
				tail = word & 15;
				break;
			case 3:
				out[2] = base64map[(tail << 2) | (word >>> 6)];
				out[3] = base64map[word & 63];
				sb.append(out);
				lineCount += 1;
				if (lineCount % 19 == 0) {
					sb.append("\r\n");
				}
				break;
			}

			if (mod < 3)
				mod += 1;
			else
				mod = 1;
		}

		// process the last few characters
		switch (mod) {
		case 2:
			out[1] = base64map[tail << 4];
			out[2] = out[3] = '=';
			sb.append(out);
			break;
		case 3:
			out[2] = base64map[tail << 2];
			out[3] = '=';
			sb.append(out);
			break;
		}

		return sb.toString();
	}

	public static String toBase64(byte[] buf, boolean raw) {
		int i, mod = 1, word = 0;
		int tail = 0, lineCount = 0;
		char[] out = new char[4];
		StringBuffer sb = new StringBuffer();

		char[] base64map = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
				'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
				'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
				'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
				'6', '7', '8', '9', '+', '/' };

		for (i = 0; i < buf.length; i++) {
			word = buf[i] & 0xff;

			switch (mod) {
			case 1:
				out[0] = base64map[word >>> 2];
				tail = word & 3;
				break;
			case 2:
				out[1] = base64map[(tail << 4) | (word >>> 4)];
				tail = word & 15;
				break;
			case 3:
				out[2] = base64map[(tail << 2) | (word >>> 6)];
				out[3] = base64map[word & 63];
				sb.append(out);
				lineCount += 1;
				if (lineCount % 19 == 0) {
					sb.append("\r\n");
				}
				break;
			}

			if (mod < 3)
				mod += 1;
			else
				mod = 1;
		}

		// process the last few characters
		switch (mod) {
		case 2:
			out[1] = base64map[tail << 4];
			out[2] = out[3] = '=';
			sb.append(out);
			break;
		case 3:
			out[2] = base64map[tail << 2];
			out[3] = '=';
			sb.append(out);
			break;
		}

		return sb.toString();
	}

	// Decode Function
	private static int decode(char c) throws Exception {
		if ((c >= 'A') && (c <= 'Z')) {
			return c - 'A';
		}
		if ((c >= 'a') && (c <= 'z')) {
			return c - 'a' + 26;
		}
		if ((c >= '0') && (c <= '9')) {
			return c - '0' + 26 + 26;
		}
		switch (c) {
		case '+':
			return 62;
		case '/':
			return 63;
		case '=':
			return 0;
		default:
			break;
		}
		throw new IOException();
	}

	/**
	 * Whitespace is skipped only between groups, and fewer than four remaining characters end the
	 * loop. tri packs four 6-bit values into 24 bits; for "TQ==", (19<<18)+(16<<12) gives first
	 * byte 77, then '=' at the third position stops after one byte.
	 */
	public static ByteArrayOutputStream decodeBase64(String s) throws Exception {
		int i = 0;
		ByteArrayOutputStream rb = new ByteArrayOutputStream();
		final int length = s.length();
		while (true) {
			while (i < length && s.charAt(i) <= ' ') {
				i++;
			}
			if (i + 3 >= length) {
				break;
			}
			int tri = (decode(s.charAt(i)) << 18)
					+ (decode(s.charAt(i + 1)) << 12)
					+ (decode(s.charAt(i + 2)) << 6)
					+ (decode(s.charAt(i + 3)));
			for (int j = 16; j >= 0; j -= 8) {
				if (j == 8 && s.charAt(i + 2) == '=') {
					break;
				}
				if (j == 0 && s.charAt(i + 3) == '=') {
					break;
				}
				rb.write((char) ((tri >> j) & 255));
			}
			i += 4;
		}
		return rb;

	}
}
