/*
 * Holds the fields that every request and reply shares: the connection, a 64-bit uid, a priority
 * checked to 0..15, a timeout in milliseconds and the atomic flag. At construction it also fixes
 * an expiry deadline on the System.nanoTime clock. Subclasses supply isStreamed and close, and can
 * add text to toString through describeExtra.
 */
package com.renvevex.librcl;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Base class for requests and replies sent over a {@link ReliableConnection}.
 */
public abstract class Message implements MessageInfo, Closeable {
    public final Logger log = Logger.getLogger(getClass().getName());

    public final ReliableConnection rcl;
    private final long uid;
    private final int priority, timeout;
    private final boolean atomic;
    private final long deadline;

    //trivial constructor
    public Message(ReliableConnection rcl, long uid, int priority,
            int timeout, boolean atomic) {
        if ((this.rcl = rcl) == null) throw new IllegalArgumentException("null rcl");
        if (priority < 0 || priority > 15)
            throw new IllegalArgumentException("invalid priority: " + priority);
        this.uid = uid;
        this.priority = priority;
        this.timeout = timeout;
        // The deadline is taken from the construction time, so a message built with timeout 500
        // expires 500,000,000 ns later, however long it then waits in a queue.
        this.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        this.atomic = atomic;
    }
    @Override public final int getTimeout() { return timeout; }
    /**
     * The difference is compared with zero instead of comparing the two readings, so the check
     * still works if nanoTime wraps. A timeout of zero or less means the message never expires.
     */
    @Override public final boolean isExpired() { return timeout > 0 && (System.nanoTime() - deadline >= 0); }
    @Override public final int getPriority() { return priority; }
    @Override public final boolean isAtomic() { return atomic; }
    @Override public final long getUid() { return uid; }

    //Override this to add message details to the toString() data.
    public String describeExtra() { return ""; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[uid=" + String.format("%016x", uid)
            + ",prio=" + priority + (atomic ? ",ATOMIC" : "") + (isStreamed() ? ",streamed" : ",buffered")
            + ((timeout != 0) ? String.format(",timeout=%d(%+dms)", timeout, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())) : "")
            + describeExtra() + "]";
    }
}
