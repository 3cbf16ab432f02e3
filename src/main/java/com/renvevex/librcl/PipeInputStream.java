package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Buffered stream that is fed with data written from another thread/source.
 */
public class PipeInputStream extends InputStream {
    private static final boolean ASSERTIONS_OFF = true;
    /**
     * Roughly 1.33 growth: 4080 grows to 5426 unless the incoming data needs more.
     */
    private static final int DEFAULT_CAPACITY = 4080;
    private static final float GROWTH_FACTOR = 1.33f;

    private byte[] buffer;
    private int readPos, count;
    private boolean eof;
    private String error;

    public PipeInputStream() { this(DEFAULT_CAPACITY); }
    public PipeInputStream(int initialCapacity) {
        if (initialCapacity <= 0) throw new IllegalArgumentException("initialCapacity <= 0");
        buffer = new byte[initialCapacity];
    }

    /**
     * Block until data is available in the buffer. Invoke {@link #onBlock()}
     * prior to the blocking wait.
     * @return True if data is available or buffered. False if EOF signaled and
     *  all buffered data has been consumed.
     */
    private boolean waitForData() throws IOException {
        // An error is reported before any buffered data, because writeException2 discards the
        // buffer.
        while (error == null) {
            if (buffer == null) throw new IOException("stream is closed");
            if (count > 0) return true;
            // EOF is reported only after all buffered bytes are read.
            if (eof) return false; //no more data due to EOF
            onBlock();
            // Callers must hold this object's monitor. All callers are synchronized methods.
            try { wait(); } //wait for arrival from writing side, close, or error
            catch (InterruptedException e) { throw new IOException("interrupted", e); }
        }
        throw new IOException(error); //error signaled by writing side
    }

    /** Called before a read blocks waiting for data; does nothing by default. */
    public void onBlock() throws IOException {}
    public synchronized void writeException2(String message) {
        error = (message != null) ? message
            : "writeException() invoked by writing side";
        // Readers get the error instead of the data still buffered.
        buffer = null;
        notifyAll();
    }
    public synchronized void write(ByteBuffer data) {
        // Writing after EOF throws even after close. The EOF check runs before the closed check.
        if (eof) throw new IllegalStateException("already wrote EOF");
        // After close or an error, writes are dropped silently.
        if (buffer == null) return;
        final int remaining = data.remaining();
        // Grows when total free space is too small, and copies the unread bytes to the front.
        if (remaining > buffer.length - count) {
            final byte[] newBuf = new byte[Math.max(count + remaining, (int)(buffer.length * GROWTH_FACTOR))];
            System.arraycopy(buffer, readPos, newBuf, 0, count);
            buffer = newBuf;
            readPos = 0;
        }
        else if (remaining > buffer.length - (readPos + count)) { //compact
            System.arraycopy(buffer, readPos, buffer, 0, count);
            readPos = 0;
        }
        data.get(buffer, readPos + count, remaining);
        count += remaining;
        notifyAll();
    }
    @Override public synchronized int available() throws IOException {
        if (buffer == null) throw new IOException("stream is closed");
        return count;
    }
    /** Closing the stream discards the buffered data; later writes are
    ignored. */
    @Override public synchronized void close() {
        buffer = null;
        notifyAll();
    }
    /**
     * Readers drain what is buffered, then get -1.
     */
    public synchronized void writeEof() {
        eof = true;
        notifyAll();
    }

    @Override public void mark(int readlimit) { }
    @Override public boolean markSupported() { return false; }
    @Override public synchronized int read() throws IOException {
        if (!waitForData()) return -1;
        if (!ASSERTIONS_OFF && count <= 0) throw new AssertionError();
        final int ret = buffer[readPos++] & 0xFF;
        count--;
        return ret;
    }
    @Override public int read(byte[] data) throws IOException { return read(data, 0, data.length); }
    @Override public synchronized int read(byte[] out, int pos, int len) throws IOException {
        if (pos < 0 || len < 0 || ((pos + len) < 0) || pos + len > out.length) throw new IndexOutOfBoundsException();
        if (!waitForData()) return -1;
        if (!ASSERTIONS_OFF && count <= 0) throw new AssertionError();
        //count is guaranteed to be > 0 at this point
        final int ret = Math.min(len, count);
        System.arraycopy(buffer, readPos, out, pos, ret);
        readPos += ret;
        count -= ret;
        return ret;
    }
    @Override public void reset() throws IOException { throw new IOException(); }
    /**
     * Never blocks. It skips only buffered bytes and may return 0.
     */
    @Override public synchronized long skip(long n) throws IOException {
        if (buffer == null) throw new IOException("stream is closed");
        int ret = (int)Math.min(n, count);
        readPos += ret;
        count -= ret;
        return ret;
    }
}
