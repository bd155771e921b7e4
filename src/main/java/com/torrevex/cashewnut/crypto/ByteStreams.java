package com.torrevex.cashewnut.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chunked reading: callers take limit(in, n) views of one stream and copy each until copy returns 0.
 */
public final class ByteStreams {

	/** At most limit bytes of in; reading stops there and closing the view leaves in open. */
	public static InputStream limit(InputStream in, final long limit) {
		return new FilterInputStream(in) {
			private long left = limit;

			@Override
			public int read() throws IOException {
				if (left <= 0) {
					return -1;
				}
				int b = in.read();
				if (b != -1) {
					left--;
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (left <= 0) {
					return -1;
				}
				int n = in.read(b, off, (int) Math.min(len, left));
				if (n > 0) {
					left -= n;
				}
				return n;
			}

			@Override
			public boolean markSupported() {
				return false;
			}

			@Override
			public void close() {
			}
		};
	}

	/** Copies from to the end of from; returns the number of bytes copied. Neither stream is closed. */
	public static long copy(InputStream from, OutputStream to) throws IOException {
		byte[] buf = new byte[4096];
		long total = 0;
		int n;
		while ((n = from.read(buf)) != -1) {
			to.write(buf, 0, n);
			total += n;
		}
		return total;
	}
}
