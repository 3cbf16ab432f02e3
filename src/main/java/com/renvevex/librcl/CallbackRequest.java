package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/** A {@link CallbackRequest} is an {@link OutboundMessage} implementation
 * whose response is delivered to a {@link ResponseCallback}.
 */
public class CallbackRequest extends OutboundMessage implements AtomicMessage {
    /**
     * Taken at construction, before any send.
     */
    private final long createdAt = System.nanoTime();
    private final ResponseCallback callback;

    /**
     * Create a streamed request.
     */
    public CallbackRequest(ReliableConnection rcl, InputStream msgStream,
            int priority, int timeout, ResponseCallback callback) {
        super(rcl, msgStream, newRandomId(), priority, timeout);
        // Requests need a positive timeout so they can expire. The super constructor has already
        // run when this check fails.
        if (timeout <= 0) throw new IllegalArgumentException("timeout <= 0");
        if (callback == null) throw new IllegalArgumentException("null callback");
        this.callback = callback;
    }

    /**
     * Construct a request message.
     * @param rcl
     * @param data See {@link OutboundMessage#OutboundMessage(com.renvevex.librcl.ReliableConnection, java.nio.ByteBuffer, long, int, int, boolean)}.
     * @param priority See {@link MessageInfo#getPriority()}.
     * @param timeout The timeout standard data field. Note that it must be > 0.
     * @param callback The callback handler for results. Must not be null.
     */
    public CallbackRequest(ReliableConnection rcl, ByteBuffer data,
            int priority, int timeout, boolean atomic, ResponseCallback callback) {
        super(rcl, data, newRandomId(), priority, timeout, atomic);
        if (timeout <= 0) throw new IllegalArgumentException("timeout <= 0");
        if (callback == null) throw new IllegalArgumentException("null callback");
        this.callback = callback;
    }

    /**
     * Folds the 128-bit random UUID into a 64-bit uid by XOR of its halves. Distinct requests can
     * therefore share a uid, though it is unlikely.
     */
    private static long newRandomId() {
        UUID uuid = UUID.randomUUID();
        long ret = uuid.getLeastSignificantBits() ^ uuid.getMostSignificantBits();
        return ret;
    }

    public ResponseCallback getCallback() { return callback; }
}
