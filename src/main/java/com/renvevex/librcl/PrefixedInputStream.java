/*
 * Returns the prefix bytes first and then reads from the wrapped source. The prefix array is used
 * as given and pos counts how much of it has been read. Reads can span both parts, and skip works
 * the same way. close acts only on the source.
 */
package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple concatenation of a prefix {@code byte[]} and a read-only
 * {@link InputStream}. Mark and reset are not supported.
 */
public class PrefixedInputStream extends InputStream {
    private static final boolean ASSERTIONS_OFF = true;

    private final byte[] buf;
    private int pos;
    private final InputStream source;

    public PrefixedInputStream(byte[] prefix, InputStream source) {
        this.buf = prefix;
        this.source = source;
    }

    private int remainingBuffered() {
        if (!ASSERTIONS_OFF && pos > buf.length) throw new AssertionError();
        return buf.length - pos;
    }

    @Override public int available() throws IOException {
        return remainingBuffered() + source.available();
    }

    //always close source even if prefix remains; prefix isn't owned
    @Override public void close() throws IOException { source.close(); }

    @Override public void mark(int readlimit) {}
    /** Specialized implementation does not presently allow mark or reset. */
    @Override public boolean markSupported() { return false; }

    @Override public int read() throws IOException {
        final int ret;
        // The mask returns 0..255, so a prefix byte of 0xFF is not read as -1, which means end of
        // stream.
        if (pos < buf.length) ret = buf[pos++] & 0xFF;
        else ret = source.read();
        return ret;
    }
    @Override public int read(byte[] data) throws IOException { return read(data, 0, data.length); }
    @Override public int read(byte[] out, int pos, int len) throws IOException {
        if (pos < 0 || len < 0 || ((pos + len) < 0) || pos + len > out.length) throw new IndexOutOfBoundsException();
        int ret;
        // This is zero once the prefix is used up or when len is 0. In that case the whole request
        // goes to the source.
        final int value = Math.min(remainingBuffered(), len);
        if (value > 0) { //take from buffer
            System.arraycopy(buf, this.pos, out, pos, value);
            this.pos += value;
            // The parameter pos shadows the field. this.pos indexes the prefix, and pos is the
            // write offset into out.
            pos += value;
            len -= value;
        }
        if (len > 0) ret = source.read(out, pos, len);
        else ret = 0;
        // If some prefix bytes were copied, a source EOF (-1) is counted as 0. For example, with 3
        // prefix bytes left, len 10 and the source at EOF, the result is 0 + 3 = 3. With no prefix
        // bytes copied, the source result, including -1, is passed through.
        return (value > 0) ? Math.max(ret, 0) + value : ret;
    }
    /** Not allowed. */
    @Override public void reset() throws IOException {
        throw new IOException();
    }
    @Override public long skip(long n) throws IOException {
        // The prefix is skipped first and the rest goes to the source. For example, with 4 prefix
        // bytes left and n = 10, the result is 4 + source.skip(6).
        int ret = (int)Math.min(remainingBuffered(), n);
        this.pos += ret;
        return ret + source.skip(n - ret);
    }
}
