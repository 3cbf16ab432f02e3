package com.renvevex.librcl;

import java.nio.ByteBuffer;

/** A {@link ResponseMessage} is an {@link IncomingMessage} implementation that
 * takes a response to a previously sent {@link CallbackRequest} and uses it to
 * notify the pending {@link ResponseCallback} listener.
 */
public class ResponseMessage extends IncomingMessage implements AtomicResponse {
    private static final boolean ASSERTIONS_OFF = true;

    public ResponseMessage(ReliableConnection rcl, long uid, int priority,
            int timeout, boolean atomic) { super(rcl, uid, priority, timeout, atomic); }

    @Override public void process(ByteBuffer data) {
        if (!ASSERTIONS_OFF && !ReliableConnection.isInAsyncCallback()) throw new AssertionError();
        // Null means no pending request matches, and the response is dropped.
        CallbackRequest request = rcl.matchResponse(this);
        if (request != null) rcl.notifyBufferedResponse(request, data);
    }

    @Override public void cancel() {
        // A cancelled response fails its pending request with RESPONSE_CANCELED.
        CallbackRequest request = rcl.matchResponse(this);
        if (request != null)
            rcl.notifyFailure(request, CompletionStatus.RESPONSE_CANCELED);
    }
}
