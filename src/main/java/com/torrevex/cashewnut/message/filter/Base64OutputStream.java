/*
 * Wraps an output stream so that written bytes pass through a Base64 helper, encoding or decoding
 * as doEncode chose at construction. Each write hands its range to the helper, then drains
 * whatever the helper reports available into the wrapped stream. close makes one last helper call
 * with length -1 and then flushes, so the wrapped stream is flushed but not closed.
 */
package com.torrevex.cashewnut.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
  private final boolean doEncode;
  private final Base64 base64;
  /**
   * Reused one-byte array, so write(int) goes through the array path without a new allocation each
   * call.
   */
  private final byte[] singleByte = new byte[1];

  public Base64OutputStream(OutputStream out, boolean doEncode) {
    super(out);
    this.doEncode = doEncode;
    base64 = new Base64();
  }

  public Base64OutputStream(OutputStream out, boolean doEncode,
                            int lineLength, byte[] lineSeparator) {
    super(out);
    this.doEncode = doEncode;
    base64 = new Base64(lineLength, lineSeparator);
  }

  public Base64OutputStream(OutputStream out) {
    this(out, true);
  }

  public void write(int i) throws IOException {
    singleByte[0] = (byte) i;
    write(singleByte, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || len < 0 || off + len < 0) {
      throw new IndexOutOfBoundsException();
    } else if (off > b.length || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    } else if (len > 0) {
      if (doEncode) {
        base64.encode(b, off, len);
      } else {
        base64.decode(b, off, len);
      }

      flush(false);
    }
  }

  /**
   * propagate is false after each write, so only flush() and close() flush the wrapped stream.
   */
  private void flush(boolean propagate) throws IOException {
    int avail = base64.avail();

    if (avail > 0) {
      byte[] buf = new byte[avail];
      int c = base64.readResults(buf, 0, avail);

      if (c > 0) {
        out.write(buf, 0, c);
      }
    }

    if (propagate) {
      out.flush();
    }
  }

  public void flush() throws IOException {
    flush(true);
  }

  public void close() throws IOException {
    if (doEncode) {
      base64.encode(singleByte, 0, -1);
    } else {
      base64.decode(singleByte, 0, -1);
    }

    flush();
  }
}
