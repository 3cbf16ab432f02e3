/*
 * Runs on the async callback thread and passes a received streamed response's chunks to the
 * pending request that the connection matches it to.
 */
package com.renvevex.librcl;

public class PendingRequestTask extends IncomingStreamedMessageBase implements AtomicResponse {
    public PendingRequestTask(ReliableConnection _connection, long _uid, int _priority, int _timeout) {
        super(_connection, _uid, _priority, _timeout);
    }

    /**
     * process a received response to a pending request.
     */
    @Override
    public void processStreamed() {
        assert(ReliableConnection.isInAsyncCallback());
        CallbackRequest request = rcl.matchResponse(this);
        // A null match means no pending request wants this response, so it is dropped without
        // notice.
        if (request != null) {
            rcl.notifyStreamedResponse(request, chunks);
        }
    }
}
