package com.torrevex.cashewnut.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts bare LF line endings to CRLF.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
  private int lastChar;

  private boolean ignoreNextIfLF = false;

  public EOLConvertingOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int c) throws IOException {
    if (!ignoreNextIfLF || c != '\n') {
      // A CR is added only before an LF not already preceded by CR, so existing CRLF pairs pass
      // unchanged.
      if (c == '\n' && lastChar != '\r') {
        super.write('\r');
      }

      super.write(c);
      lastChar = c;
    }

    ignoreNextIfLF = false;
  }

  public void flush() throws IOException {
    // A trailing CR is completed with LF at flush, and ignoreNextIfLF makes the next write()
    // skip an immediately following LF.
    if (lastChar == '\r') {
      super.write('\n');
      lastChar = '\n';
      ignoreNextIfLF = true;
    }

    super.flush();
  }
}
