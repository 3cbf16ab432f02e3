/*
 * Processes a received streamed request at most once at a time. It marks the request as in
 * progress so duplicates are dropped, passes the gathered chunks with priority and timeout to the
 * connection's request handler, sends back the handler's result, and clears the mark afterwards.
 */
package com.renvevex.librcl;

import java.io.IOException;

public class DirectRequestTask extends IncomingStreamedMessageBase implements AtomicMessage {
    public DirectRequestTask(ReliableConnection _connection, long _uid, int _priority, int _timeout) {
        super(_connection, _uid, _priority, _timeout);
    }

    /**
     * process a received request.
     */
    @Override
    public void processStreamed() {
        assert(ReliableConnection.isInAsyncCallback());
        // if this request is already being handled, ignore it.
        if (!rcl.markAtomicSeen(this, true)) {
            log.finer("already handling " + this + "; ignoring duplicate request");
            return;
        }
        try {
            RequestHandler handler = rcl.getPeerFactory();
            if (handler != null) {
                Object response;
                try {
                    response = handler.handleRequest(chunks, getPriority(), getTimeout());
                } catch (IOException e) {
                    // a failed request gets no response
                    return;
                }
                handleResponse(response);
            }
        } finally {
            // Runs on every exit, including the early return after an IOException, so the
            // in-progress mark set above never outlives this call.
            rcl.markAtomicSeen(this, false);
        }
    }
}
