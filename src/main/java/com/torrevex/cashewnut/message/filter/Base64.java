/*
 * Partial groups are kept in bits and count between calls, so input may be split at any byte.
 * Encoding and decoding share bits, count and eof, so an instance used in one direction carries
 * that state into the other.
 */
package com.torrevex.cashewnut.message.filter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Streaming Base64 codec behind Base64OutputStream: input goes in through encode/decode (length
 * -1 ends it), ready output comes out through avail/readResults. Encoding breaks lines after
 * lineLength characters (0: no breaks); decoding skips everything outside the alphabet.
 */
public class Base64 {
	private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	/**
	 * Maps each ASCII byte to its 6-bit value, or to -1 outside the alphabet; bytes of 128 and
	 * above are rejected before the lookup.
	 */
	private static final byte[] VALUES = new byte[128];

	static {
		Arrays.fill(VALUES, (byte) -1);
		for (int i = 0; i < ALPHABET.length; i++) {
			VALUES[ALPHABET[i]] = (byte) i;
		}
	}

	private final int lineLength;
	private final byte[] lineSeparator;
	private final ByteArrayOutputStream results = new ByteArrayOutputStream();
	private int bits, count, linePos;
	private boolean eof;

	public Base64() {
		this(76, new byte[] { '\r', '\n' });
	}

	public Base64(int lineLength, byte[] lineSeparator) {
		this.lineLength = lineLength;
		this.lineSeparator = lineSeparator;
	}

	void encode(byte[] in, int off, int len) {
		if (eof) {
			return;
		}
		if (len < 0) {
			eof = true;
			if (count > 0) {
				// Left-aligns the leftover bytes in 24 bits; for example, one byte 0x4D becomes
				// 0x4D0000, which gives "TQ" plus "==".
				quad(bits << (8 * (3 - count)), count + 1);
			}
			// A final separator closes a partly filled line; a line that ended exactly at
			// lineLength already got its separator in quad.
			if (lineLength > 0 && linePos > 0) {
				results.write(lineSeparator, 0, lineSeparator.length);
			}
			return;
		}
		for (int i = off; i < off + len; i++) {
			bits = (bits << 8) | (in[i] & 0xff);
			if (++count == 3) {
				quad(bits, 4);
				bits = 0;
				count = 0;
			}
		}
	}

	/** The 24 bits of group as four characters: the first n from the alphabet, the rest '='. */
	private void quad(int group, int n) {
		for (int i = 0; i < 4; i++) {
			results.write(i < n ? ALPHABET[(group >> (18 - 6 * i)) & 63] : '=');
		}
		linePos += 4;
		// Lines break only after whole groups of four characters; the default 76 is exactly 19
		// groups.
		if (lineLength > 0 && linePos >= lineLength) {
			results.write(lineSeparator, 0, lineSeparator.length);
			linePos = 0;
		}
	}

	void decode(byte[] in, int off, int len) {
		if (len < 0) {
			finish();
			return;
		}
		for (int i = off; i < off + len && !eof; i++) {
			int c = in[i] & 0xff;
			// '=' ends the data: finish flushes any partial group, and eof stops this loop and all
			// later input.
			if (c == '=') {
				finish();
			} else if (c < 128 && VALUES[c] >= 0) {
				bits = (bits << 6) | VALUES[c];
				if (++count == 4) {
					// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shifts
					// need no mask.
					results.write(bits >> 16);
					results.write(bits >> 8);
					results.write(bits);
					bits = 0;
					count = 0;
				}
			}
		}
	}

	private void finish() {
		if (eof) {
			return;
		}
		eof = true;
		// With 2 leftover characters, 12 bits yield one byte (4 dropped); with 3, 18 bits yield
		// two bytes (2 dropped); a lone character holds fewer than 8 bits and yields nothing.
		if (count == 2) {
			results.write(bits >> 4);
		} else if (count == 3) {
			results.write(bits >> 10);
			results.write(bits >> 2);
		}
	}

	int avail() {
		return results.size();
	}

	int readResults(byte[] b, int off, int len) {
		// Copies out up to len bytes and keeps the rest queued, in order, for the next call.
		byte[] all = results.toByteArray();
		int n = Math.min(len, all.length);
		System.arraycopy(all, 0, b, off, n);
		results.reset();
		results.write(all, n, all.length - n);
		return n;
	}
}
