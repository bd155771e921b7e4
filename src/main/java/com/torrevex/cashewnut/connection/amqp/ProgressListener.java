/*
 * Callback that receives the running total of bytes written so far.
 */
package com.torrevex.cashewnut.connection.amqp;

public interface ProgressListener {
    void transferred(long num);
}
