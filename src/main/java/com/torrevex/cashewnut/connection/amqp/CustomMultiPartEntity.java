/*
 * Wraps the stream that a multipart HTTP body is written to, so that each write reports the
 * running byte total to a ProgressListener. The constructors match the superclass ones and also
 * store the listener. writeTo makes a new CountingOutputStream on each call, so the count starts
 * again at zero every time the entity is written.
 */
package com.torrevex.cashewnut.connection.amqp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode,
                                 final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultiPartEntity(HttpMultipartMode mode,
                                 final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    /**
     * Passes each write to the wrapped stream first and reports afterwards, so if a write throws,
     * neither the count nor the listener is updated.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Bytes written since this stream was built; a long keeps bodies over 2 GB from
         * overflowing the count.
         */
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            transferred = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length)
                throws IOException {
            // The whole slice goes to the wrapped stream at once. FilterOutputStream's own version
            // would write one byte at a time through write(int) and call the listener per byte.
            out.write(buffer, offset, length);
            // For example, after 1000 bytes, a 4096-byte write makes the reported total 5096.
            transferred += length;
            // A null listener makes every write throw NullPointerException after the bytes have
            // already gone out.
            listener.transferred(transferred);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
