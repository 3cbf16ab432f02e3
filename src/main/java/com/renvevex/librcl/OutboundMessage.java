package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedMessageFramer;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An {@link OutboundMessage} is either {@link CallbackRequest}, or
 * {@link Reply}. A reply is a message submitted in response to an
 * {@link IncomingMessage} and sent back to the remote peer via
 * {@link ReliableConnection#sendResponse(com.renvevex.librcl.Reply)}.
 * <br>A request is a message submitted to the remote peer, to which it
 * responds, and whose response goes to a registered
 * ResponseCallback listener.
 */
public abstract class OutboundMessage extends Message {
    /**
     * The raw data (and header) to send in this message. Remains null if the
     * message is streamed.
     */
    private final byte[] data;
    /**
     * The raw data stream to send in this message. Remains null if the message
     * is buffered.
     */
    private final InputStream stream;
    /**
     * Null until send() succeeds. It also serves as the sent flag.
     */
    private Integer requestId;
    private long sentAt;

    //copy constructor; only buffered messages can be copied
    public OutboundMessage(OutboundMessage other) {
        // The copy shares the source's data array, header included. Its deadline restarts from the
        // full timeout.
        super(other.rcl, other.getUid(), other.getPriority(), other.getTimeout(), other.isAtomic());
        if ((data = other.data) == null) throw new IllegalArgumentException("can't copy streamed message");
        stream = null;
    }

    /**
     * Create a new streamed message.
     * @param stream The raw data to send, after the header.
     */
    public OutboundMessage(ReliableConnection rcl, InputStream stream, long uid,
            int priority, int timeout) {
        // Streamed messages are never atomic.
        super(rcl, uid, priority, timeout, false);
        if (stream == null) throw new IllegalArgumentException("null stream");
        // The stream is assigned before writeHeader. isStreamed() checks that field, so
        // STREAMED_FLAG is set only if it is assigned first. The prefix array is wrapped before it
        // is filled. This works because PrefixedInputStream holds the same array.
        final byte[] prefix = new byte[HEADER_SIZE];
        this.stream = new PrefixedInputStream(prefix, stream);
        this.writeHeader(prefix);
        data = null;
    }

    /**
     * Create a new buffered message.
     * @param rcl See {@link Message}.
     * @param _data The raw data to send.
     * @param uid See {@link MessageInfo#getUid()}.
     * @param priority See {@link MessageInfo#getPriority()}.
     * @param timeout See {@link MessageInfo#getTimeout()}.
     * @param atomic See {@link MessageInfo#isAtomic()}.
     */
    public OutboundMessage(ReliableConnection rcl, ByteBuffer _data, long uid,
            int priority, int timeout, boolean atomic) {
        super(rcl, uid, priority, timeout, atomic);
        if (_data == null) throw new IllegalArgumentException("null data");
        // Header plus payload, e.g. 100 remaining bytes give 116.
        data = new byte[HEADER_SIZE + _data.remaining()];
        writeHeader(data);
        // This consumes _data: its position ends at its limit.
        _data.get(data, HEADER_SIZE, _data.remaining());
        stream = null;
    }

    private void writeHeader(byte[] prefix) {
        // REQUEST_FLAG is set only on messages implementing AtomicResponse.
        int flags = ((this instanceof AtomicResponse) ? REQUEST_FLAG : 0)
            | (isAtomic() ? ATOMIC_FLAG : 0) | (isStreamed() ? STREAMED_FLAG : 0);
        ByteBuffer buf = ByteBuffer.wrap(prefix);
        // Byte 0 holds the flags and bytes 1 to 3 are zero. Bytes 4 to 7 hold the timeout and
        // bytes 8 to 15 the uid, all big-endian.
        buf.put((byte)flags); //8
        buf.put((byte)0); //16
        buf.put((byte)0); //24
        buf.put((byte)0); //32
        buf.putInt(getTimeout()); //64
        buf.putLong(getUid());
    }

    /**
     * Queue this message for sending on the given framer.
     * @return False if the framer is null or refused the message.
     */
    public boolean send(ChunkedMessageFramer framer) {
        // A message can be sent only once unless clearSent() resets it.
        if (requestId != null) throw new IllegalStateException("already sent");
        if (framer == null) return false;
        log.finer("sending " + this + " on " + framer);
        try {
            requestId = isStreamed() ? framer.enqueue(getPriority(), stream) : framer.enqueue(getPriority(), data);
            sentAt = System.nanoTime();
        }
        catch (IllegalStateException e) { //failed to queue up send
            log.finer("failed to send " + this + " on " + framer + ": " + e);
            return false;
        }
        return true;
    }

    @Override public boolean isStreamed() { return stream != null; }
    /**
     * For streamed messages, close the data source quietly; otherwise do nothing.
     */
    @Override public void close() { ReliableConnection.closeQuietly(stream); }
    @Override public String describeExtra() { return ",id=" + requestId; }

    /**
     * Get the id assigned to this message when it was sent.
     */
    public int getRequestId() {
        Integer id = requestId;
        if (id == null) throw new IllegalStateException("not sent");
        return id;
    }

    /**
     * Get the {@link System#nanoTime()} reading when this message was sent.
     */
    public long getSentAt() {
        if (requestId == null) throw new IllegalStateException("not sent");
        return sentAt;
    }

    /**
     * True if this message has been sent, false otherwise.
     */
    public boolean isSent() { return requestId != null; }

    /**
     * For a buffered message, clear the sent state so that the message can be
     * sent again.
     * Not allowed for streamed messages.
     */
    public void clearSent() {
        // Streamed data cannot be replayed, so only buffered messages can be re-sent.
        if (requestId == null) throw new IllegalStateException("not sent");
        if (isStreamed()) throw new IllegalStateException("request is streamed");
        requestId = null;
    }
}
