/*
 * Buffers bytes and wraps lines at spaces once a line fills. When the buffer is full, the next
 * byte first forces out the line up to the last space, or the whole buffer if there is none,
 * followed by CRLF. A CR or LF byte writes out pending text and the byte itself, then starts a new
 * line. flush writes pending bytes but leaves them counted in the current line.
 */
package com.torrevex.cashewnut.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 可以根据长度将字符串进行自动换行的流。
 */
public class LineWrapOutputStream extends FilterOutputStream {
  private static final byte[] CRLF = {'\r', '\n'};
  private int bufferStart = 0;// 起始位置
  private int lineLength = 0;// 当前行已缓存的长度
  private byte[] buffer;// 中转字节数组
  private int endOfLastWord = 0;// 最后一个空格的位置

  public LineWrapOutputStream(OutputStream out, int maxLineLength) {
    super(out);
    // Two below maxLineLength leaves room for CRLF; a value below 2 makes the array size negative.
    buffer = new byte[maxLineLength - 2];
  }

  @Override
  public void write(int c) throws IOException {
    //满了
    if (lineLength == buffer.length) {
      // 有空格可以断行
      if (endOfLastWord > 0) {
        // 输出上一个word之前的所有字符
        out.write(buffer, bufferStart, endOfLastWord - bufferStart);
        // 换行
        out.write(CRLF);
        bufferStart = 0;
        // endOfLastWord+1即是空格的位置，空格后的字符要移动到数组头部
        endOfLastWord += 1;
        // 空格之后剩余长度
        lineLength = buffer.length - endOfLastWord;
        if (lineLength > 0) {
          // E.g. buffer length 5 holding "ab cd" with the space at 2: "ab" and CRLF are written,
          // the space is dropped, and "cd" moves to the front.
          System.arraycopy(buffer, endOfLastWord + bufferStart, buffer, bufferStart, lineLength);
        }
        endOfLastWord = 0;
      } else {
        //缓冲区字符串剪去行起始后的长度
        out.write(buffer, bufferStart, buffer.length - bufferStart);
        out.write(CRLF);
        lineLength = 0;
        bufferStart = 0;
      }
    }
    //处理自动换行，如果一个字符串包含\r\n则直接输出，其他情况则只缓存，等满了再输出或flush时输出
    if (c == '\n' || c == '\r') {
      if (lineLength - bufferStart > 0) {
        out.write(buffer, bufferStart, lineLength - bufferStart);
      }
      out.write(c);
      lineLength = 0;
      bufferStart = 0;
      endOfLastWord = 0;
    } else {
      //处理自动折行
      if (c == ' ') {
        endOfLastWord = lineLength;
      }
      buffer[lineLength] = (byte) c;
      lineLength++;
    }
  }

  @Override
  public void flush() throws IOException {
    //将剩下的输出
    if (lineLength > bufferStart) {
      out.write(buffer, bufferStart, lineLength - bufferStart);
      // Marks the flushed bytes as written so they are not written again; they still count toward
      // wrapping.
      bufferStart = lineLength;
      endOfLastWord = 0;
    }
    out.flush();
  }

}
