package com.renvevex.librcl;

import java.io.Closeable;

public interface MessageInfo extends Closeable {
    /**
     * Flags (1 byte), reserved (3 bytes), timeout (4 bytes), message UID (8 bytes).
     */
    public static final int HEADER_SIZE = 16;
    /**
     * These flags fill the high nibble of the first header byte.
     */
    public static final int STREAMED_FLAG = 0x10, ATOMIC_FLAG = 0x20, REQUEST_FLAG = 0x40;
    public static final int HIGH_BIT_FLAG = 0x80;

    /**
     * Timeout in milliseconds; a value of 0 or less means the message never expires.
     */
    public int getTimeout();

    boolean isStreamed();

    /** @return Whether the request was expired. */
    public boolean isExpired();

    /** For streamed messages, close the data source; otherwise do nothing. */
    @Override
    public void close();

    /**
     * The message priority, from 0 to 15, inclusive.
     */
    int getPriority();

    /**
     * Whether this message is atomic.
     */
    boolean isAtomic();

    long getUid();
}
