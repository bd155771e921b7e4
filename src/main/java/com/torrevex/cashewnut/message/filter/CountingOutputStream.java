/*
 * An OutputStream sink that drops all data and only adds up the bytes written, with getCount
 * returning the running long total.
 */
package com.torrevex.cashewnut.message.filter;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

  private long mCount;// 总输出字节数

  public CountingOutputStream() {
    super();
  }


  public long getCount() {
    return mCount;
  }

  @Override
  public void write(int oneByte) throws IOException {
    mCount++;
  }

  @Override
  public void write(byte[] buffer, int offset, int len) throws IOException {
    // Adds len as given, with no check of offset or buffer bounds.
    mCount += len;
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    mCount += buffer.length;
  }
}
