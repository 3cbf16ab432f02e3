package com.renvevex.libcmf;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.logging.Logger;

/**
 * Provides a framing protocol for prioritized I/O of message data over a full-duplex byte stream.
 * <p>
 * Each frame in the byte stream has the following format (numeric fields are in network byte order):
 * <pre>
 * +---------+--------+------------+--------------------------------------------+
 * | size    | offset | field      | description                                |
 * +---------+--------+------------+--------------------------------------------+
 * | 8 bits  | 0x00   | flags      | rsvd(7), FIRST(6), LAST(5), priority(3-0)
 * | 8 bits  | 0x01   | unused     | always 0                                   |
 * | 16 bits | 0x02   | frame_len  | payload length (bytes)                     |
 * | 32 bits | 0x04   | msg_id                                                  |
 * +---------+--------+------------+--------------------------------------------+
 * | N bytes | 0x08   | payload    | (frame_len bytes)                          |
 * +---------+--------+------------+--------------------------------------------+
 * </pre>
 * 
 * <p>Messages are interleaved, so the message data in each frame is explicitly associated with a
 * {@code priority} value and a {@code message ID}, rather than assuming that individual messages
 * are unambiguously identified by their frame's offset within a sequenced stream.  Incoming
 * messages must have ID values which are unique from any other message currently being received,
 * or an error will be raised.  A frame without payload that is not flagged as last cancels its
 * message.
 * 
 * <p>The {@link OutgoingMessage} inner class is the metadata wrapper for every message enqueued
 * for transmission.
 */
@SuppressWarnings("unused")
public class ChunkedMessageFramer implements Closeable {
    
    /**
     * Only moves forward: INITIAL to RUNNING via start(), RUNNING to STOPPING to STOPPED via
     * shutdown, or INITIAL straight to STOPPED when closed before starting.
     */
    public enum State {
        INITIAL, RUNNING, STOPPING, STOPPED;
    }
    
    /**
     * Parsed or built form of the 8-byte frame header described in the class comment.
     */
    public static class FrameHeader {
        private static final int RESERVED_FLAG = 0x80;
        private static final int FIRST_FLAG = 0x40;
        private static final int LAST_FLAG = 0x20;
        private static final int PRIORITY_MASK = 0x0f;
        private final boolean first;
        private final boolean last;
        private final int priority;
        private final int length;
        private final int id;

        /**
         * Consumes exactly HEADER_SIZE bytes from buf and advances its position, so buf needs 8
         * remaining bytes. A set reserved bit throws, which ends the reader loop.
         */
        public FrameHeader(ByteBuffer buf) {
            if (buf == null) {
                throw new IllegalArgumentException("null buf");
            }
            int flags = 0x0ff & buf.get();
            if ((flags & RESERVED_FLAG) != 0) {
                throw new IllegalArgumentException(String.format(
                    "rec'd invalid header flags 0x%02x", flags));
            }
            first = ((flags & FIRST_FLAG) != 0);
            last = ((flags & LAST_FLAG) != 0);
            priority = flags & PRIORITY_MASK;
            byte skip = buf.get(); // ignored field
            // Masked to unsigned, so the length is 0 to 65535.
            length = 0x0ffff & buf.getShort();
            id = buf.getInt();
        }
        
        /**
         * Rejects lengths outside 0..0xffff and priorities outside 0..15; the id may be any int,
         * including a negative one.
         */
        public FrameHeader(boolean first, boolean last, int id, int priority, int length) {
            if ((length & 0xffff) != length) {
                throw new IllegalArgumentException("bogus length");
            }
            if ((priority & 0x0f) != priority) {
                throw new IllegalArgumentException("bogus priority");
            }
            this.first = first;
            this.last = last;
            this.id = id;
            this.priority = priority;
            this.length = length;
        }
        
        public int getId() {
            return id;
        }
        
        /**
         * Writes exactly HEADER_SIZE bytes at buf's position; the reserved bit and the unused byte
         * are always zero.
         */
        public void write(ByteBuffer buf) {
            int flags = 0;
            if (first) {
                flags |= FIRST_FLAG;
            }
            if (last) {
                flags |= LAST_FLAG;
            }
            flags |= (priority & PRIORITY_MASK);
            buf.put((byte)flags);
            buf.put((byte)0); // ignored field
            buf.putShort((short)length);
            buf.putInt(id);
        }

        public int getLength() {
            return length;
        }
        
        public int getPriority() {
            return priority;
        }
        
        public boolean isFirst() {
            return first;
        }
        
        public boolean isLast() {
            return last;
        }
        
        @Override
        public String toString() {
            String s = "Header[id=" + String.format("%08x", id) + ",prio=" + priority;
            // A zero-length frame without LAST is shown as CANCEL, matching how readLoop treats
            // it.
            if ((length == 0) && !last) {
                s += ",CANCEL";
            } else {
                s += ",len=" + length;
            }
            if (first) {
                s += ",FIRST";
            }
            if (last) {
                s += ",LAST";
            }
            s += "]";
            return s;
        }
    }

    /**
     * One queued outgoing message. Each nextFrame() call reads up to MAX_PAYLOAD_SIZE bytes from
     * the stream and wraps them in one frame; the writer requeues the message until it is
     * complete.
     */
    public static class OutgoingMessage implements Closeable, Comparable<OutgoingMessage> {
        private final int id;
        private final int priority;
        private boolean firstFrame;
        private boolean complete = false;
        private boolean canceled;
        private InputStream data;
        private int bytesSent = 0;
        
        public OutgoingMessage(int id, int priority, InputStream data) {
            assert data != null;
            firstFrame = true;
            this.id = id;
            this.priority  = priority;
            this.data = data;
        }
        
        /**
         * Zero-length frame without LAST, which the receiver treats as a cancel. If no frame has
         * gone out yet it carries FIRST, so the receiver can still match the ID. Marks the message
         * canceled and complete so no further frame is produced.
         */
        private ByteBuffer buildEmptyFrame() {
            ByteBuffer frame = ByteBuffer.wrap(new byte[HEADER_SIZE]);
            FrameHeader header = new FrameHeader(
                firstFrame, false, id, priority, 0);
            header.write(frame);
            frame.flip();
            canceled = true;
            complete = true;
            return frame;
        }
        
        /**
         * Defines the PriorityQueue order. Because IDs break ties, the oldest message of a
         * priority comes first again after each requeue, so same-priority messages are sent one
         * after another rather than interleaved.
         */
        @Override
        public int compareTo(OutgoingMessage other) {
            // lower priority values come first, then lower IDs
            int cmp = Integer.valueOf(priority).compareTo(other.priority);
            if (cmp != 0) {
                return cmp;
            }
            return id - other.id;
        }
        
        @Override
        public void close() {
            try {
                data.close();
            } catch (IOException e) {
                // ignored
            } finally {
                data = null;
            }
        }

        /**
         * Takes effect on the next nextFrame() call, which then builds the cancel frame instead of
         * reading data.
         */
        public synchronized void cancel() {
            canceled = true;
        }
        
        public int getId() {
            return id;
        }
        
        /**
         * Produces one frame of at most MAX_FRAME_SIZE bytes. Reads what the stream reports
         * available, and blocks for at most one byte per frame when nothing is. Example:
         * available() is 0, so one byte is read with blocking; then available() reports 3000, so
         * 1411 more fill the 1412-byte payload. Calling again after completion throws.
         */
        public synchronized ByteBuffer nextFrame() throws IOException {
            if (complete) {
                throw new IllegalStateException("last frame already read");
            }
            if (canceled) {
                return buildEmptyFrame();
            }
            byte[] readBuf = new byte[MAX_PAYLOAD_SIZE];
            int totalRead = 0;
            boolean done = false;
            boolean blockedOnce = false;
            try {
                // grab as much data as we can for this frame
                while (true) {
                    // don't grab more data at a time than we can fit in the buffer
                    int toRead = data.available();
                    boolean mustRead = (toRead == 0);
                    if (mustRead) {
                        // block at most once per frame
                        if (blockedOnce) {
                            break;
                        }
                        toRead = 1;
                    }
                    toRead = Math.min(toRead, MAX_PAYLOAD_SIZE - totalRead);
                    
                    int bytesRead = data.read(readBuf, totalRead, toRead);
                    // A zero-byte read, or end of stream before any frame has gone out, counts as
                    // an error; an empty stream is therefore sent as a cancel, never as an empty
                    // message.
                    if ((bytesRead == 0) || (firstFrame && (bytesRead == -1))) {
                        throw new IOException(
                            "read zero bytes from stream for message #" + id);
                    } else if (bytesRead == -1) {
                        done = true;
                        complete = true; // let subsequent callers know to not do this
                        break;
                    }
                    totalRead += bytesRead;
                    
                    // Once data is in hand, stop instead of risking another blocking read.
                    if (!mustRead) {
                        // never block if we already have at least 1 byte
                        break;
                    }
                    blockedOnce = true;
                }
            } catch (IOException ioe) {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.info(
                    "got I/O error reading outgoing message #" + id + ": " + ioe);
                // Read failures never escape: the message is canceled toward the remote and the
                // connection stays up.
                return buildEmptyFrame();
            }
            
            // build the header (with final flag enabled only if we rec'd -1 from stream)
            ByteBuffer frame = ByteBuffer.wrap(new byte[totalRead + HEADER_SIZE]);
            FrameHeader header = new FrameHeader(
                firstFrame, done, id, priority, totalRead);
            header.write(frame);
            
            // copy from the buffer into the frame
            frame.put(readBuf, 0, totalRead);
            frame.flip();
            bytesSent += totalRead;
            firstFrame = false;
            return frame;
        }
        
        /**
         * True once a LAST or cancel frame has been built; the writer then closes the message
         * instead of requeuing it.
         */
        public synchronized boolean isComplete() {
            return complete;
        }
        
        @Override
        public synchronized String toString() {
            String s = "OutgoingMessage[";
            s += "id=" + String.format("%08x", id);
            s += ",prio=" + priority;
            s += ",data=" + data;
            s += ",sent=" + bytesSent;
            if (complete) {
                s += ",COMPLETE";
            }
            if (canceled) {
                s += ",CANCELED";
            }
            s += "]";
            return s;
        }
    }

    /**
     * Provides a callback interface for invoking handler code on data arrival for incoming messages.
     *
     */
    public interface Callback2 {
        /**
         * Contract for the method to be invoked when data arrives on the connection.
         * 
         * @param id the message ID associated with the incoming data.
         * @param priority the priority level for the incoming data
         * @param data a byte buffer containing the message data not yet consumed by this handler,
         *     or {@code null} if the message has been cancelled by the remote; the handler marks
         *     data as consumed by advancing the buffer's position
         * @param offset the offset within the message of the first byte in {@code data}
         * @param complete if true, the message has ended and no more data will be delivered
         */
        void onData(int id, int priority, ByteBuffer data, int offset, boolean complete);
        
        /**
         * Contract for the method to be invoked when the connection fails or is closed.
         * 
         * @param cause the cause of the failure, or {@code null} if the connection was closed
         */
        void onFailure(Throwable cause);
    }

    /** 
     * Tracks the state of an incoming transmission.
     * 
     */
    public class IncomingMessage {
        /**
         * Bytes received but not yet consumed by the handler, held at the start of buffer.
         */
        private int length; // byte count
        /**
         * Message offset of buffer[0]; grows by what the handler consumes.
         */
        private int offset;
        private byte[] buffer = new byte[BUFFER_INITIAL_SIZE];
        private final int id;
        private final int priority;

        /**
         * Non-static so deliver() uses the enclosing framer's logger and callback.
         */
        public IncomingMessage(FrameHeader header) {
            id = header.getId();
            priority = header.getPriority();
        }
        
        /**
         * Appends all remaining bytes of data, leaving it fully consumed. Grows the buffer to 1.5
         * times the needed size: 4000 bytes held plus 1412 incoming gives 8118. Unconsumed data
         * over BUFFER_MAX_SIZE throws, which ends the reader loop and fails the framer.
         */
        public void append(ByteBuffer data) {
            int incomingSize = data.remaining();
            int targetSize = incomingSize + length;
            
            // expand the buffer if needed
            if (targetSize > BUFFER_MAX_SIZE) {
                throw new RuntimeException(String.format(
                    "max capacity exceeded for incoming message with ID 0x%08x", id));
            } else if (targetSize > buffer.length) {
                byte[] newBuf = new byte[(int)(targetSize * BUFFER_GROWTH_FACTOR)];
                System.arraycopy(buffer, 0, newBuf, 0, length);
                buffer = newBuf;
            }
            data.get(buffer, length, incomingSize);
            length += incomingSize;
        }
        
        /**
         * Offers every unconsumed byte to the handler, passing null data on cancel. Handler
         * exceptions are logged and swallowed, so they never fail the connection.
         */
        public void deliver(boolean isLast, boolean isCanceled) {
            ByteBuffer externalBuf = ByteBuffer.wrap(buffer, 0, length);
            boolean complete = isLast || isCanceled;
            getLogger(ChunkedMessageFramer.this).finest("invoking handler for " + this + " at offset " + offset +
                             (isCanceled ? " CANCELED" : (isLast ? " LAST" : "")));
            try {
                getCallback(ChunkedMessageFramer.this).onData(
                    id, priority, (isCanceled ? null : externalBuf), offset, complete);
            } catch (Throwable t) {
                getLogger(ChunkedMessageFramer.this).severe("error from callback method: " + t);
            }
            // check how much data the handler consumed
            int consumed = Math.min(length, externalBuf.position());
            if (!complete) {
                getLogger(ChunkedMessageFramer.this).finest("handler for " + this + " consumed " + consumed + " bytes");
            }
            // if the message is last or canceled, the buffer and associated state for this message
            //   is no longer needed
            if (complete) {
                return;
            }
            // Example: 1000 bytes held and 600 consumed leaves 400 at the front and raises offset
            // by 600; those 400 are offered again with the next frame.
            if (consumed > 0) {
                // shift any unconsumed bytes over to the beginning of the buffer
                System.arraycopy(buffer, consumed, buffer, 0, length - consumed);
                length -= consumed;
                offset += consumed;
            }
        }
        
        @Override
        public synchronized String toString() {
            return "IncomingMessage[id=" + String.format("%08x", id) +
                   ",prio=" + priority + ",offset=" + offset + "]";
        }
    }

    /**
     * Provides the general contract/behavior for both reader and writer threads used by this class.
     * <p>
     * Instances of this class catch any exception thrown by {@code runLoop()} before exiting their
     * thread's main method and, while the framer is running, call fail(this, e).
     */
    public abstract class FramerThread extends Thread {
        public FramerThread(String name) {
            super(name);
        }
        
        /** 
         * Implementations of this method must implement the portion of the thread's main loop which is run
         * within a broader try/catch block that catches a {@link Throwable} thrown by that loop then calls
         * fail(this, e). 
         */
        public abstract void runLoop() throws Exception;
        
        /**
         * Errors are reported only while RUNNING; once shutdown has begun, the stream closes it
         * performs make the loops fail, and those errors are expected.
         */
        @Override
        public final void run() {
            try {
                runLoop();
            } catch (Throwable t) {
                boolean lostConnection = false;
                synchronized(ChunkedMessageFramer.this) {
                    lostConnection = ChunkedMessageFramer.getState(ChunkedMessageFramer.this).equals(
                        ChunkedMessageFramer.State.RUNNING);
                }
                // if this framer is stopping or stopped, ignore whatever went wrong
                if (lostConnection) {
                    if (t instanceof IOException) {
                        getLogger(ChunkedMessageFramer.this).info("I/O error from connection: " + t);
                    } else {
                        getLogger(ChunkedMessageFramer.this).severe("thread failed: " + t);
                    }
                    // Called from a framer thread, shutdown skips joining this thread, and
                    // onFailure runs on it.
                    fail(ChunkedMessageFramer.this, t); // shut the framer down
                }
            } finally {
                getLogger(ChunkedMessageFramer.this).finer("thread exiting");
            }
        }
    }

    /**
     * Fixed by the frame format: 1 + 1 + 2 + 4 bytes.
     */
    private static final int HEADER_SIZE = 8;

    /** The size of the buffer used for intermediate storage of data read by the reader loop. */
    private static final int READ_BUFFER_SIZE = 65536;
    /** The read buffer size plus one frame header. */
    private static final int MAX_FRAME_BUFFER_SIZE = (READ_BUFFER_SIZE + HEADER_SIZE);
    /** The maximum size of an outgoing frame, header included. */
    private static final int MAX_FRAME_SIZE = 1420;
    /** The maximum size of a frame's {@code payload} field data. */
    private static final int MAX_PAYLOAD_SIZE = (MAX_FRAME_SIZE - HEADER_SIZE);
    /** The starting size of an incoming message buffer. */
    private static final int BUFFER_INITIAL_SIZE = 4000;
    /** The growth factor for an incoming message buffer which overflows.  */
    private static final float BUFFER_GROWTH_FACTOR = 1.5f;
    /**
     * The maximum size of an incoming message buffer.  If this value is exceeded, an
     * exception will be thrown.
     */
    private static final int BUFFER_MAX_SIZE = (1024 * 1024 * 16);

    /**
     * Runs the reader loop of the given instance.
     *
     * @param cmf the instance associated with the loop
     * @throws Exception if the loop fails
     */
    public static void runReader(ChunkedMessageFramer cmf) throws Exception {
        // These public static entry points let ReaderThread and WriterThread, declared outside
        // this class, reach its private loops and fields.
        cmf.readLoop();
    }
    
    /**
     * Shuts the given instance down because of a failure.
     *
     * @param cmf the instance for which the failure occurred
     * @param t the cause of the failure
     */
    public static void fail(ChunkedMessageFramer cmf, Throwable t) {
        cmf.shutdown(t);
    }

    /**
     * Runs the writer loop of the given instance.
     *
     * @param cmf the instance associated with the loop
     * @throws Exception if the loop fails
     */
    public static void runWriter(ChunkedMessageFramer cmf) throws Exception {
        cmf.writeLoop();
    }

    /**
     * Returns the given instance's logger.
     *
     * @param cmf the instance associated with the logger
     */
    public static Logger getLogger(ChunkedMessageFramer cmf) {
        return cmf.logger;
    }

    /**
     * Returns the given instance's callback.
     *
     * @param cmf the instance associated with the callback
     */
    public static Callback2 getCallback(ChunkedMessageFramer cmf) {
        return cmf.callback;
    }

    /**
     * Returns the given instance's state.
     *
     * @param cmf the instance of which to get the state
     */
    public static State getState(ChunkedMessageFramer cmf) {
        return cmf.state;
    }

    /**
     * 15, the largest value the 4-bit priority field holds.
     */
    public static final int MAX_PRIORITY = (int)FrameHeader.PRIORITY_MASK;
    
    private final Logger logger = Logger.getLogger(getClass().getName());    
    private final String description;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private Callback2 callback;
    private Thread reader;
    private Thread writer;
    private Throwable failure;
    /**
     * Guarded by this instance's monitor; holds every message not yet complete, except one the
     * writer has taken out while building its frame.
     */
    private PriorityQueue<OutgoingMessage> outgoingQueue = new PriorityQueue<OutgoingMessage>();
    /**
     * Outgoing IDs start at 1 and increase by one per enqueue.
     */
    private int nextMessageId = 1;
    private State state = State.INITIAL;

    /**
     * Creates an instance of this class and initializes the threads underlying the call to
     * {@link #start()}, but does not actually use the internal reader or writer loops until 
     * {@link #start()} is called.
     * 
     * @param socket a socket connected to a remote endpoint (cannot be null)
     * @param description a name for the connection
     * @param listener an interface for handling message data provided by the remote
     */
    public ChunkedMessageFramer(Socket socket, String description, Callback2 listener)
            throws IOException {
        // socket must not be null here; its streams are fetched before any null check.
        this(socket, socket.getInputStream(), socket.getOutputStream(), description, listener);
    }
    
    /**
     * Constructor which auto-generates a description for the socket.
     */
    public ChunkedMessageFramer(Socket socket, Callback2 listener) throws IOException {
        this(socket, "TCP connection with " + socket.getRemoteSocketAddress(), listener);
    }
    
    /**
     * Accepts an arbitrary pair of input and output streams to use for communication with the remote
     * endpoint.  No socket is associated with the instance.
     */
    public ChunkedMessageFramer(InputStream input, OutputStream output, String description, Callback2 listener) {
        this(null, input, output, description, listener);
    }
    
    /**
     * Accepts an optional socket and a pair of input and output streams to use for communication
     * with the remote endpoint.
     */
    private ChunkedMessageFramer(Socket socket, InputStream input, OutputStream output, String description, Callback2 listener) {
        if (input == null) {
            throw new IllegalArgumentException("null input");
        }
        if (output == null) {
            throw new IllegalArgumentException("null output");
        }
        if (description == null) {
            throw new IllegalArgumentException("null description");
        }
        if (listener == null) {
            throw new IllegalArgumentException("null callback");
        }
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.description = description;
        this.callback = listener;
        // Threads are created here but not started until start().
        reader = new ReaderThread(this,  "CMF Reader/" + description);
        writer = new WriterThread(this, "CMF Writer/" + description);
    }
    
    /**
     * Reads the given number of bytes from the connection into the buffer and flips it.
     * <p>
     * This method must only be called from within the main loop of the reader thread and will block
     * until it has obtained all requested bytes.
     * 
     * @return true if the bytes were successfully read; false if the instance is no longer running
     */
    private boolean readFully(ByteBuffer buf, int size) throws IOException {
        // clear() sets the limit to capacity, so size must not exceed the buffer's capacity.
        buf.clear();
        assert buf.position() == 0;
        
        // Reads one byte at a time so the state is rechecked after each, letting a shutdown stop
        // the loop mid-frame. A -1 from the stream ends the loop with EOFException.
        while (buf.position() < size) {
            int nextByte = input.read();
            if (nextByte == -1) {
                throw new EOFException("connection closed by remote");
            }
            synchronized (this) {
                if (!state.equals(State.RUNNING)) {
                    return false;
                }
            }
            buf.put((byte)nextByte);
        }
        
        buf.flip();
        return true;
    }

    /**
     * Receives incoming frames and passes the data they contain to the callback as soon as it is
     * received.
     * <p>
     * This method executes in the reader thread.
     * 
     * @throws Exception if the connection dies or any other irrecoverable failure occurs
     */
    private void readLoop() throws Exception {
        // in-flight incoming message state
        HashMap<Integer, IncomingMessage> incomingMsgs = new HashMap<Integer, IncomingMessage>();
        
        // buffer used to store the header and data blocks received with each incoming frame
        ByteBuffer frame = ByteBuffer.wrap(new byte[READ_BUFFER_SIZE]); 

        try {
            // Each pass reuses the same buffer: first for the header, then, after clear(), for the
            // payload.
            while (readFully(frame, HEADER_SIZE)) {
                // read the rest of the frame (stop if the instance is no longer running)
                FrameHeader header = new FrameHeader(frame);
                if (!readFully(frame, header.getLength())) {
                    return;
                }
                logger.finest("rec'd frame " + header);

                int messageId = header.getId();
                
                // handle normal and first frames
                IncomingMessage msg;
                if (header.isFirst()) {
                    // begin a new incoming message
                    msg = new IncomingMessage(header); 
                    // An ID stays in use until its LAST or cancel frame; reusing it sooner ends
                    // the connection.
                    if (incomingMsgs.put(messageId, msg) != null) {
                        throw new Exception("rec'd first frame with existing ID " + messageId);
                    }
                } else {
                    msg = incomingMsgs.get(messageId);
                    if (msg == null) {
                        throw new Exception("rec'd !first frame with unknown ID " + messageId);
                    }
                }
                
                // check if msg was just canceled by the remote
                boolean msgCancel = !header.isLast() && (header.getLength() == 0);
                if (!msgCancel) {
                    msg.append(frame);
                }
                // forget finished messages, then call the message handler
                if (msgCancel || header.isLast()) {
                    // Removing it frees the ID, so the remote may start a new message with it.
                    incomingMsgs.remove(messageId);
                }
                msg.deliver(header.isLast(), msgCancel);
            }
        } finally {
            // Partial messages are dropped without an onData call; only onFailure reports the end.
            incomingMsgs.clear();
        }
    }
    
    /**
     * Builds frames for outgoing messages and sends them over the connection.
     * <p>
     * This method executes in the writer thread.
     * 
     * @throws Exception if the connection dies or any other irrecoverable failure occurs
     */
    private void writeLoop() throws Exception {
        while (true) {
            OutgoingMessage msg = null;
            synchronized(this) {
                // block until a message exists in the queue (condition may be spurious on shutdown)
                while (state.equals(State.RUNNING) && outgoingQueue.isEmpty()) {
                    wait();
                }
                if (!state.equals(State.RUNNING)) {
                    return;
                }
                // Taken out of the queue so nextFrame() can block on the stream without holding
                // the monitor; enqueue, cancel and shutdown stay usable meanwhile.
                msg = outgoingQueue.remove();
            }
            
            // build the outgoing frame
            ByteBuffer frameBuf = msg.nextFrame();

            // return message to the queue before sending the frame
            synchronized(this) {
                // Stops without sending once shutdown has begun.
                if (!state.equals(State.RUNNING)) {
                    return;
                }
                if (msg.isComplete()) {
                    msg.close();
                } else {
                    // Requeued after each frame so a higher-priority message enqueued meanwhile
                    // gets the next frame.
                    outgoingQueue.add(msg);
                }
            }
            
            // send the frame
            assert frameBuf.hasArray();
            // Parsed from a duplicate only for logging; frameBuf's position stays at the header
            // start.
            FrameHeader header = new FrameHeader(frameBuf.duplicate());
            logger.finest("xmit frame from " + msg + ": " + header);
            // Writes the whole frame in one call; a failure here ends the loop and, while running,
            // fails the framer.
            output.write(
                frameBuf.array(),
                frameBuf.arrayOffset() + frameBuf.position(),
                frameBuf.remaining());
        }
    }
    
    /**
     * Queues the provided stream of data to be transmitted to the remote at the specified priority
     * level, returning the message ID associated with the transmission as soon as the message has
     * been added to the send queue.
     * 
     * @param priority a priority from 0 to {@link #MAX_PRIORITY}; lower values are sent first
     * @param data the message data to be transmitted to the remote
     * @return the ID assigned to the message during transmission
     * @throws IllegalStateException if the instance is not running
     * @throws IllegalArgumentException if the specified priority is invalid or the data is null
     */
    public synchronized int enqueue(int priority, InputStream data) {
        if ((priority < 0) || (priority > MAX_PRIORITY)) {
            throw new IllegalArgumentException("invalid priority: " + priority);
        } if (data == null) {
            throw new IllegalArgumentException("null data");
        }
        // Only RUNNING accepts messages; a call before start() throws.
        switch (state) {
            case STOPPED:
                throw new IllegalStateException("instance is stopped");
            case STOPPING:
                throw new IllegalStateException("instance is stopping");
            case INITIAL:
                throw new IllegalStateException("not started");
        }
        
        // create and enqueue the message, then wake the writer thread
        OutgoingMessage msg = new OutgoingMessage(nextMessageId++, priority, data);
        outgoingQueue.add(msg);
        logger.finer(description + ": enqueued " + msg);
        // Wakes the writer from its wait in writeLoop.
        notifyAll();
        return msg.getId();
    }
    
    public int enqueue(int priority, byte[] data) {
        return enqueue(priority, new ByteArrayInputStream(data));
    }

    /**
     * Requests that an outgoing message be canceled so that the rest of its data is not sent over
     * the connection.
     * <p>
     * If this returns {@code false}, that means the specified message was not in the outgoing queue
     * when the method was called.  In this case, it has either already been sent or has not yet been
     * enqueued.
     * 
     * @param messageId the ID of the outgoing message to cancel
     * @return boolean true if the message was found in the outgoing queue and canceled; false if
     *   it could not be found
     */
    public synchronized boolean cancel(int messageId) {
        // look for the message in the outgoing queue
        boolean found = false;
        if (outgoingQueue == null) {
            return false;
        }
        // Only a queued message is found; one the writer has taken out to build a frame, or one
        // already complete and closed, gives false. The cancel frame is sent when the writer next
        // reaches the message.
        for (OutgoingMessage msg : outgoingQueue) {
            if (msg.getId() == messageId) {
                msg.cancel();
                found = true;
                logger.finer(description + ": canceled message " + msg);
                break;
            }
        }
        return found;
    }
    
    @Override
    public void close() {
        // A normal close reaches onFailure with a null cause.
        shutdown(null);
    }
    
    /**
     * Returns the callback set via the {@code listener} constructor argument to the instance.
     */
    public Callback2 getCallback() {
        return callback;
    }
    
    /**
     * Marks the instance as active and begins reading data from the remote as well as processing any
     * outgoing messages queued by {@code enqueue()} calls.
     * <p>
     * This method must not be called before the listener passed to the instance constructor is fully
     * initialized.
     */
    public synchronized void start() {
        // Repeated calls while running do nothing; a closed framer cannot be restarted.
        switch (state) {
            case STOPPING:
            case STOPPED:
                throw new IllegalStateException("already closed");
            case RUNNING:
                return;
        }
        logger.info("starting chunked message framing on " + description);

        // The monitor is held until state becomes RUNNING, so the new threads block on their first
        // synchronized check and never see INITIAL; writeLoop would otherwise return at once.
        reader.start();
        writer.start();
        
        state = State.RUNNING;
        notifyAll();
    }

    /**
     * Only the first caller moves RUNNING to STOPPING and does the work; later callers return, or
     * wait for STOPPED if they are not framer threads.
     */
    private void shutdown(Throwable fault) {
        synchronized(this) {
            switch (state) {
                case RUNNING:
                    break;
                // The threads were never started, so nothing is closed or joined and onFailure is
                // not called.
                case INITIAL:
                    state = State.STOPPED;
                    notifyAll();
                    return;
                case STOPPING:
                    // don't wait for shutdown to complete if we were called by an internal thread,
                    //   as this could result in deadlock
                    if (!(Thread.currentThread() instanceof ChunkedMessageFramer.FramerThread)) {
                        while (state.equals(State.STOPPING)) {
                            try {
                                wait();
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
            
            // Set before the streams are closed so the errors those closes cause in the loops are
            // ignored in FramerThread.run(); notifyAll releases the writer from its wait.
            state = State.STOPPING;
            notifyAll();
            
            // clear the send queue
            for (OutgoingMessage m : outgoingQueue) {
                // Closing each message closes its data stream.
                m.close();
            }
            outgoingQueue.clear();
        }
        
        logger.info("stopping chunked message framing on " + description);

        // Only the first fault is kept.
        if (failure == null) {
            failure = fault;
        }
        
        // close all streams to trigger any failures in subordinate threads
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {}
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {}
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {}
        
        // join all reader/writer threads other than ourselves
        for (Thread t : new Thread[] {reader, writer} ) {
            // Skips the calling thread when a framer thread failed, since joining itself would
            // never return.
            if (!t.equals(Thread.currentThread())) {
                try {
                    t.join();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        
        // once all other threads have died, invoke the failure callback method
        logger.finest("invoking connection failed callback: " + failure);
        // Called once per started framer, outside the monitor and after both loops have ended, so
        // no onData call runs alongside it.
        callback.onFailure(failure);
        
        synchronized(this) {
            // Shutdown callers waiting in the STOPPING case wake here.
            state = State.STOPPED;
            notifyAll();
        }

        logger.info("stopped chunked message framing on " + description);

        // release references to I/O streams and callbacks so they can be garbage collected
        reset();
    }

    /**
     * Clears out all outgoing message data and removes references to other objects to
     * ensure the instance can be deallocated ASAP.
     */
    private synchronized void reset() {
        // Afterwards the framer holds no streams or callback; state already rejects start() and
        // enqueue().
        socket = null;
        input = null;
        output = null;
        callback = null;
        failure = null;
        if (outgoingQueue != null) {
            outgoingQueue.clear();
        }
        outgoingQueue = null;
        reader = null;
        writer = null;
    }
}
