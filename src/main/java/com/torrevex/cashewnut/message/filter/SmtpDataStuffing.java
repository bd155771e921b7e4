package com.torrevex.cashewnut.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * For every line beginning with '.', the SMTP server will strip the first '.'.
 * So a '.' at the start of each line is written as '..'.
 */
public class SmtpDataStuffing extends FilterOutputStream {
  private static final int STATE_CR = 1;
  private static final int STATE_CRLF = 2;
  private static final int STATE_NORMAL = 0;

  /**
   * Starts as if right after CRLF, so a dot as the very first byte is doubled like dots after CRLF.
   */
  private int state = STATE_CRLF;

  public SmtpDataStuffing(OutputStream out) {
    super(out);
  }

  public void write(int c) throws IOException {
    // Any CR restarts the line check; a bare LF never counts as a line end.
    if (c == '\r') {
      state = STATE_CR;
    } else if (state == STATE_CR && c == '\n') {
      state = STATE_CRLF;
    } else if (state == STATE_CRLF && c == '.') {
      // The extra dot goes out here, the original one below.
      super.write('.');
      state = STATE_NORMAL;
    } else {
      state = STATE_NORMAL;
    }

    super.write(c);
  }

}
