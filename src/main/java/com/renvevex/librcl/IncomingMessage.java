package com.renvevex.librcl;

import java.nio.ByteBuffer;

public abstract class IncomingMessage extends Exchange {
    public IncomingMessage(ReliableConnection rcl, long uid, int priority,
            int timeout, boolean atomic) { super(rcl, uid, priority, timeout, atomic); }

    /**
     * Dispatch this message to the callback thread so that it will be
     * delivered asynchronously to {@link #process(java.nio.ByteBuffer)}.
     * @param data The data to process.
     */
    public void dispatch(final ByteBuffer data) {
        // process() runs later on the callback thread, not on the thread that received the data.
        rcl.submitCallback(new Runnable() {
            @Override public void run() {
                log.finer("processing completed incoming message " + IncomingMessage.this);
                process(data);
            }
        });
    }

    /**
     * Complete implementation of {@link Exchange#onData(java.nio.ByteBuffer, boolean)}
     * that delivers this message to
     * {@link #process(java.nio.ByteBuffer)} when running in the callback
     * thread's context.
     */
    @Override public void onData(ByteBuffer data, boolean isEof) {
        // Partial chunks are dropped here. process() receives only the data passed along with
        // isEof.
        if (!isEof) return; //not ready
        dispatch(data);
    }

    public abstract void process(ByteBuffer data);

    /** Incoming messages are never streamed. */
    @Override public final boolean isStreamed() { return false; }
    /** {@inheritDoc}
     * Does nothing for incoming messages. */
    @Override public final void close() {}
}
