package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base class of incoming messages, such as a {@link RequestMessage} or a
 * {@link ResponseMessage}.
 */
public abstract class Exchange extends Message {
    public Exchange(ReliableConnection rcl, long uid, int priority,
            int timeout, boolean atomic) { super(rcl, uid, priority, timeout, atomic); }

    /**
     * Send a response to this message.
     *
     * @param response The response to send, one of:
     *  {@link Future}, {@link ByteBuffer} or {@link InputStream}.
     *  The {@link InputStream} is not usable in an atomic response.
     * @throws IllegalArgumentException If the response object is not
     *  recognizable or usable.
     */
    public void handleResponse(Object response) {
        // A Future is resolved first, and its result goes through the same checks below. get()
        // blocks this thread until the task finishes.
        if (response instanceof Future) { //returned an async task
            final Future<?> future = (Future)response;
            log.finer("waiting " + getTimeout() + "ms on future response to " + this);
            try { response = future.get(); }
            catch (InterruptedException e) { //propagate interruption
                log.finer("interrupted while waiting for response to " + this + ", bailing out");
                //restore the interruption status in the current thread, otherwise it may ignore it
                Thread.currentThread().interrupt();
                // Without a result there is nothing to send, so the request gets no reply.
                return; //received no response >> can't send reply
            }
            catch (ExecutionException e) {
                // Unwraps the task's own exception so it reaches the caller unchanged. Checked
                // throwables are wrapped in a RuntimeException.
                Throwable ee = e;
                if (e.getCause() != null) ee = e.getCause();
                if (ee instanceof RuntimeException) throw (RuntimeException)ee;
                if (ee instanceof Error) throw (Error)ee;
                throw new RuntimeException(ee);
            }
        }
        // The reply reuses this message's uid so the peer can match it to its request.
        if (response instanceof ByteBuffer) { //returned a buffer
            rcl.sendResponse(new Reply(rcl, (ByteBuffer)response, getUid(),
                getPriority(), getTimeout(), isAtomic()));
        }
        else if (response instanceof InputStream && !isAtomic()) { //returned a stream
            // An InputStream answer to an atomic message falls through to the exception below, and
            // so does null.
            rcl.sendResponse(new Reply(rcl, (InputStream)response,
                getUid(), getPriority(), getTimeout()));
        }
        else throw new IllegalArgumentException("got back bogus "
            + ((response != null) ? response.getClass().getName() : null) + " from "
            + rcl.getPeerFactory() + " handleRequest() method in response to " + this);
    }

    /**
     * Handle the data of this message.
     * @param data The partial data.
     * @param isEof Whether EOF has been reached, after processing {@code data}.
     */
    public abstract void onData(ByteBuffer data, boolean isEof);

    /** Cancel the exchange locally. */
    public abstract void cancel();
}
