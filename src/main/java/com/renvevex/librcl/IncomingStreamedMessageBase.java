package com.renvevex.librcl;

import java.nio.ByteBuffer;

/**
 * <p>
 * Base implementation for incoming streamed messages.  Incoming
 * chunks are written into a pipe stream, which is consumed by
 * {@link #processStreamed()} running as an asynchronous callback.
 * </p>
 */
public abstract class IncomingStreamedMessageBase 
extends Exchange {

    /**
     * <p>
     * A {@link PipeInputStream} which holds
     * chunks as they come in from the wire.
     * </p>
     */
    public final PipeInputStream chunks;

    /**
     * <p>
     * Creates the message and submits its processing as an
     * asynchronous callback.
     * </p>
     * 
     * @param rcl the parent layer insance to which this class is linked
     * @param uid the UID of the message
     * @param priority the message priority
     * @param timeoutMs the timeout value of the message
     */
    public IncomingStreamedMessageBase(
            final ReliableConnection rcl, long uid, int priority, int timeoutMs) {
        
        // Incoming streamed messages are never atomic.
        super(rcl, uid, priority, timeoutMs, false);
        
        // Must be created before the callback is submitted, because processStreamed() reads it.
        this.chunks = new PipeInputStream();
        
        // Processing starts on an executor thread while frames are still arriving, so
        // processStreamed() reads data as it comes in.
        rcl.submitCallback(new Runnable() {
            public void run() {
                log.finer("processing incoming streamed message " + IncomingStreamedMessageBase.this);
                processStreamed();
            }
        });
    }
    
    /**
     * <p>
     * This method must be implemented by subclasses to process the
     * streamed content in {@link #chunks}.
     * </p>
     */
    public abstract void processStreamed();

    /**
     * <p>
     * This method is called to feed data from the wire into
     * the chunks.
     * </p>
     */
    @Override
    public void onData(ByteBuffer data, boolean eof) {
        // The 16-byte header of the first frame was already read by onFrame, so only the payload
        // reaches the pipe.
        chunks.write(data);
        if (eof == true) {
            log.finer("EOF reached for incoming streamed message " + this);
            // EOF is written after the final data, so the reader sees all bytes before end of
            // stream.
            chunks.writeEof();
        }
    }

    /** return true because this is a streamed message */
    @Override
    public final boolean isStreamed() { return true; }
    
    /** called if the protocol entry is closed early */
    @Override
    public void close() {
        // The reader gets an error instead of waiting for data that will never come.
        this.chunks.writeException2("RCL layer closed");
    }

    /** called if the message is canceled by the sender */
    @Override
    public void cancel() {
        // The error text lets the reader tell a peer cancel from a local close.
        this.chunks.writeException2("message canceled by remote side");
    }
}
