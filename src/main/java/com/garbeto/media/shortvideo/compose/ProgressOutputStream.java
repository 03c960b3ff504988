/*
 * Forwards every write to a wrapped OutputStream and reports the running total of bytes written to
 * a ProgressListener after each write. AudioResampler uses that total to compute resampling
 * progress. With a null wrapped stream, every call does nothing and nothing is counted.
 */
package com.garbeto.media.shortvideo.compose;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
    private OutputStream out;
    private ProgressListener listener;
    /**
     * Shared by all three write methods and never reset, so it equals the total bytes passed to
     * the wrapped stream.
     */
    private long count;

    public static interface ProgressListener {
        void onProgress(long progress);
    }

    public ProgressOutputStream(OutputStream out) {
        this.out = out;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (out != null) {
            count += 1;
            out.write(oneByte);
            if (listener != null) {
                listener.onProgress(count);
            }
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if (out != null) {
            count += buffer.length;
            out.write(buffer);
            if (listener != null) {
                listener.onProgress(count);
            }
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (out != null) {
            // The parameter hides the field, so the running total must be updated through
            // this.count.
            this.count += count;
            out.write(buffer, offset, count);
            if (listener != null) {
                listener.onProgress(this.count);
            }
        }
    }

}
