package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A {@link Reply} is a {@link OutboundMessage} implementation that wraps a
 * user's response to a {@link RequestMessage} handler invocation.
 */
public class Reply extends OutboundMessage implements AtomicResponse {
    /**
     * This value is read as milliseconds. Atomic buffered replies get max(2×timeout, 90000), e.g.
     * 30000 becomes 90000 and 60000 becomes 120000. Other replies keep their timeout.
     */
    private static final int MIN_BUFFER_SIZE = 90000;

    /** Copy an existing buffered reply. */
    public Reply(Reply other) { super(other); }

    /** Construct a streamed reply to an incoming request. */
    public Reply(ReliableConnection rcl, InputStream dataStream, long uid,
            int priority, int timeout) { super(rcl, dataStream, uid, priority, timeout); }

    /** Construct a buffered reply to an incoming request. */
    public Reply(ReliableConnection rcl, ByteBuffer data, long uid,
            int priority, int timeout, boolean atomic) { super(rcl, data, uid, priority, scaleSize(timeout, atomic), atomic); }

    /** Atomic replies get double the timeout, at least {@link #MIN_BUFFER_SIZE} ms. */
    private static int scaleSize(int size, boolean atomic) { return atomic ? Math.max(size * 2, MIN_BUFFER_SIZE) : size; }
}
