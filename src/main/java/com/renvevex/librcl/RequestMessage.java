/*
 * Passes a complete incoming request to the connection's RequestHandler on the callback thread and
 * sends back whatever the handler returns. Duplicates are filtered first. An atomic request must
 * pass acceptAtomic. A non-atomic request must get a true result from markAtomicSeen(this, true),
 * and a false result drops it as already being handled.
 */
package com.renvevex.librcl;

import java.nio.ByteBuffer;

/** A {@link RequestMessage} is an {@link IncomingMessage} implementation that
 * passes an incoming request to the connection's {@link RequestHandler}.
 */
public class RequestMessage extends IncomingMessage implements AtomicMessage {
    /**
     * Because this is true, the assertion checks guarded by it never run.
     */
    private static final boolean ASSERTIONS_OFF = true;

    public RequestMessage(ReliableConnection rcl, long msgId, int priority,
            int timeout, boolean atomic) { super(rcl, msgId, priority, timeout, atomic); }

    @Override public void process(ByteBuffer data) {
        if (!ASSERTIONS_OFF && !ReliableConnection.isInAsyncCallback()) throw new AssertionError();
        if (isAtomic()) {
            if (!rcl.acceptAtomic(this)) {
                log.finer("not handling " + this + ", was a duplicate");
                return;
            }
            if (!ASSERTIONS_OFF && rcl.markAtomicSeen(this, true)) throw new AssertionError();
        }
        else if (!rcl.markAtomicSeen(this, true)) {
            log.finer("already handling " + this + "; ignoring duplicate request");
            return;
        }
        try {
            final RequestHandler peerFactory = rcl.getPeerFactory();
            // If there is no handler, nothing is sent back, but the finally block still clears the
            // mark.
            if (peerFactory != null) {
                log.finer("invoking handler for " + this);
                Object response = peerFactory.handleRequest(data, getPriority(),
                    getTimeout(), isAtomic());
                log.finer("handler for " + this + " returned " + response);
                // handleResponse waits on a Future result and sends a buffered or streamed Reply.
                // It throws for any other result, and the finally block still runs.
                handleResponse(response);
            }
        } finally { rcl.markAtomicSeen(this, false); }
    }

    /** No-op cancellation for a request message. */
    @Override public void cancel() {}
}
