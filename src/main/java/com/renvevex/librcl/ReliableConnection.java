package com.renvevex.librcl;

import com.renvevex.libcmf.ChunkedMessageFramer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * <p>An implementation of a reliable message delivery protocol running
 * on top of the {@link ChunkedMessageFramer} class.  If a CMF connection
 * dies in the middle of message delivery, RCL keeps track of the
 * affected messages and resends them when the connection is restored.
 * </p>
 * <p>RCL also provides asynchronous notification of response arrival
 * by calling a callback on its own executor threads.
 * </p>
 * <p>RCL also tracks atomic requests so that duplicates seen on the
 * receiving side can be suppressed and the saved response resent.
 * </p>
 * <p>If no CMF is supplied at construction, RCL sets up the underlying
 * connection itself using the {@link RequestHandler} interface and keeps
 * reconnecting until it is closed.
 * </p>
 */
public class ReliableConnection
implements Closeable {

    /**
     * <p>
     * This enum describes the state of an RCL connection at any given
     * point.
     * </p>
     */
    public enum ConnectionState {
        /**
         * The RCL connection is working.
         */
        RUNNING,

        /**
         * The RCL connection is currently shutting down.  It can only
         * be reached from RUNNING.
         */
        STOPPING,

        /**
         * The RCL connection has shut down and released its resources.
         * This is the terminal state for RCL connections.
         */
        STOPPED,
    };

    /**
     * The default number of callback threads to use.  A single thread
     * serializes all callbacks.
     */
    private static final int DEFAULT_THREAD_COUNT = 1;

    /**
     * <p>
     * The delay (in ms) before the first re-connection attempt after a
     * failed attempt.  Each further failed attempt doubles the delay
     * until {@value ReliableConnection#MAX_RETRY_DELAY_MS} is reached.
     * </p>
     */
    private static final int INITIAL_RETRY_DELAY_MS = 500;

    /**
     * The number of seconds close() waits for the executor threads
     * to terminate.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

    /**
     * <p>
     * The number of milliseconds between runs of periodic 
     * maintenance, which times out requests and resends
     * unsent messages while a connection is available.
     * </p>
     */
    private static final int MAINTENANCE_PERIOD_MS = 500;

    /**
     * <p>
     * The maximum delay between two reconnect attempts, in ms.
     * </p>
     */
    private static final int MAX_RETRY_DELAY_MS = 7500;
    
    /** for assert()s */
    private static final boolean assertionsOff = ReliableConnection.class.desiredAssertionStatus() == false;

    /** logger */
    private final Logger log = Logger.getLogger(getClass().getName());
    
    /** the underlying CMF */
    private ChunkedMessageFramer connection;

    /** tracks whether this instance is running or not (thread safety) */
    private ConnectionState state;

    /**
     * <p>
     * Indicates whether this connection will try to reconnect if
     * the connection is lost.  It is true if no CMF was supplied
     * at construction.
     * </p>
     */
    private final boolean reconnects;

    /** friendly name of the peer */
    private final String peerName;

    /** executor for callbacks, maintenance and connect attempts */
    private ScheduledExecutorService executor;

    /** the task object for running maintenance (periodic timeout/resend checking) */
    private ScheduledFuture<?> maintenanceTask;

    /**
     * <p>
     * The object used to create new peer connections when reconnecting.
     * It is cleared when the instance is closed.
     * </p>
     */
    private RequestHandler peerFactory;

    /**
     * <p>
     * The task object of the most recently scheduled connection attempt.
     * </p>
     */
    private ScheduledFuture<?> reconnectTask;

    /**
     * <p>
     * Stores the delay used for the last scheduled connect attempt
     * in milliseconds.
     * </p>
     */
    private int lastRetryDelayMs;

    /**
     * <p>
     * This is the list of unsent messages, which are sent when a
     * connection is available.  It is a linked hash map so that
     * messages go out in the order in which they were queued.
     * </p>
     */
    private LinkedHashMap<Long, OutboundMessage> pendingMessages;

    /**
     * <p>
     * This is the list of outgoing requests awaiting a response.  It is
     * indexed by UID, not CMF-level request ID, because the CMF-level
     * request ID can change during a connection transition.
     * </p>
     */
    private LinkedHashMap<Long, CallbackRequest> sentRequests;

    /**
     * <p>
     * This is the map of responses to atomic incoming requests.  
     * These are kept so that if duplicate requests are seen, the
     * response can be resent.
     * </p>
     */
    private HashMap<Long, Reply> atomicResponses;

    /**
     * <p>
     * A set of all UID's for atomic requests that have been seen.
     * </p>
     */
    private HashSet<Long> atomicRequestIds;
    /**
     * <p>
     * This is the map of incoming messages from the current CMF,
     * keyed by CMF message ID.
     * </p>
     */
    private HashMap<Integer, Exchange> incomingMessages;

    /**
     * <p>
     * Thread local that is set for the duration of async callback
     * invocations.  It lets us distinguish between a thread entering
     * RCL calls from an application thread or from an async callback.
     * </p>
     */
    private static final ThreadLocal<Boolean> inAsyncCallback;
    static { inAsyncCallback = new ThreadLocal<Boolean>(); }

    /**
     * <p>
     * Holds any failure that occurred on an async invocation of a
     * submitted callback.  It can be read with {@link #getAsyncFailure()}.
     * </p>
     */
    private Throwable asyncFailure;

    /**
     * <p>
     * Creates a reliable connection instance.  If a CMF is given, it
     * is used as the underlying delivery mechanism; otherwise the
     * instance connects (and reconnects) by itself using the callback.
     * </p>
     * 
     * @see #ReliableConnection(String, RequestHandler)
     * @see #ReliableConnection(String, RequestHandler, int)
     * @param conn the CMF that will be connected by this instance, or null
     * @param peerName a string peer description for logging
     * @param callback the initial object to receive callbacks
     * @param threadCount the number of callback threads to use
     */
    private ReliableConnection(ChunkedMessageFramer conn, String peerName, RequestHandler callback, int threadCount) {
        // Validate parameters
        if (peerName == null) {
            // A null peer name or callback is rejected before any thread or task is created, so a
            // failed construction leaves nothing running.
            throw new IllegalArgumentException("null peerName");
        }
        if (callback == null) {
            throw new IllegalArgumentException("null callback");
        }
        // Zero or negative thread counts fall back to DEFAULT_THREAD_COUNT (one thread, so all
        // callbacks run one at a time).
        if (threadCount <= 0) {
            threadCount = DEFAULT_THREAD_COUNT;
        }

        // Initialize stuff
        synchronized(this) {
            reconnects = (conn == null);
            this.peerName = peerName;
            this.peerFactory = callback;
            this.pendingMessages = new LinkedHashMap<Long, OutboundMessage>();
            this.sentRequests = new LinkedHashMap<Long, CallbackRequest>();
            this.atomicResponses = new HashMap<Long, Reply>();
            this.atomicRequestIds = new HashSet<Long>();
            this.incomingMessages = new HashMap<Integer, Exchange>();
            this.state = ConnectionState.RUNNING;
            
            // Set up the executor and the periodic maintenance
            this.executor = Executors.newScheduledThreadPool(threadCount, new ThreadFactory() {
                private AtomicInteger counter = new AtomicInteger();
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "SVC#" + counter.incrementAndGet() 
                            + " for RCL->" + peerName);
                }
            });
            // With a fixed delay, each maintenance run starts 500 ms after the previous one ends,
            // so two runs never overlap.
            this.maintenanceTask = executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    expireAndResend();
                }
            }, MAINTENANCE_PERIOD_MS, MAINTENANCE_PERIOD_MS, TimeUnit.MILLISECONDS);
            
            // Now that the instance is basically ready for operation,
            // set up auto-reconnections if requested
            if (reconnects) {
                // A zero delay asks for an attempt right away; it also sets lastRetryDelayMs to 0,
                // so the first failure backs off from INITIAL_RETRY_DELAY_MS.
                scheduleConnect(0);
            } else {
                // installConnection requires this lock, which the block above holds; its return
                // value is ignored because there is no earlier CMF.
                this.installConnection(conn);
            }
            
            // For a reconnecting instance, connection is still null here; the first attempt runs
            // only after this block releases the lock.
            log.info("created reliable connection layer for " + peerName + " (cmf = " + connection + ")");
        }
    }
    
    /**
     * <p>
     * This constructor creates a reliable connection instance over
     * a CMF built from the given streams, using the default number
     * of callback threads.
     * </p>
     * 
     * @see #ReliableConnection(InputStream, OutputStream, String, RequestHandler, int)
     * @see #ReliableConnection(Socket, String, RequestHandler)
     * @param is the InputStream to use to construct the CMF
     * @param os the OutputStream use to constuct the CMF
     * @param peerName the friendly name of the peer 
     * @param callback the initial callback handler to use
     */
    public ReliableConnection(InputStream is, OutputStream os, String peerName, RequestHandler callback) {
        this(is, os, peerName, callback, DEFAULT_THREAD_COUNT);
    }
    
    /**
     * <p>
     * This constructor creates a reliable connection instance over
     * a CMF built from the given streams.
     * </p>
     * 
     * @see #ReliableConnection(InputStream, OutputStream, String, RequestHandler)
     * @see #ReliableConnection(Socket, String, RequestHandler, int)
     * @param is the InputStream to use to construct the CMF
     * @param os the OutputStream use to constuct the CMF
     * @param peerName the friendly name of the peer 
     * @param callback the initial callback handler to use
     * @param threadCount the number of threads to use
     */
    public ReliableConnection(InputStream is, OutputStream os, String peerName, RequestHandler callback, int threadCount) {
        this(new ChunkedMessageFramer(is, os, "RCL connection to " + peerName, new CmfCallbackHandler()), peerName, callback, threadCount);
    }
    
    /**
     * <p>
     * The following constructor creates a reliably-connecting reliable
     * connection instance.  This instance connects by itself using
     * the callback's createPeerConnection() method.
     * </p>
     * 
     * @see #ReliableConnection(String, RequestHandler, int)
     * @param peerName a string peer description for logging
     * @param callback the initial object to receive callbacks
     */
    public ReliableConnection(String peerName, RequestHandler callback) {
        this(peerName, callback, DEFAULT_THREAD_COUNT);
    }
    
    /**
     * <p>
     * The following constructor creates a reliably-connecting reliable
     * connection instance.  This instance connects by itself using
     * the callback's createPeerConnection() method.
     * </p>
     * 
     * @see #ReliableConnection(String, RequestHandler)
     * @param peerName a string peer description for logging
     * @param callback the initial object to receive callbacks
     * @param threadCount the number of threads to use
     */
    public ReliableConnection(String peerName, RequestHandler callback, int threadCount) {
        // The cast picks the CMF constructor; a bare null would also match the Socket overload
        // with the same argument count.
        this((ChunkedMessageFramer)null, peerName, callback, threadCount);
    }

    /**
     * <p>
     * This overload of the constructor allows for a reliable connection
     * instance to be created based on a socket.
     * </p>
     * 
     * @param s the socket to use as the basis of the connection
     * @param peerName the friendly name of the peer 
     * @param callback the initial callback handler
     * @throws IOException thrown if unable to construct the CMF from the given socket
     */
    public ReliableConnection(Socket s, String peerName, RequestHandler callback) throws IOException {
        this(s, peerName, callback, DEFAULT_THREAD_COUNT);
    }
    
    /**
     * <p>
     * This overload of the constructor allows for a reliable connection
     * instance to be created based on a socket.
     * </p>
     * 
     * @param s the socket to use as the basis of the connection
     * @param peerName the friendly name of the peer 
     * @param callback the initial callback handler
     * @param threadCount the number of threads to use
     * @throws IOException thrown if unable to construct the CMF from the given socket
     */
    public ReliableConnection(Socket s, String peerName, RequestHandler callback, int threadCount) throws IOException {
        this(new ChunkedMessageFramer(s, "RCL connection to " + peerName, new CmfCallbackHandler()), peerName, callback, threadCount);
    }
    
    /**
     * <p>
     * Callback handler for our CMF.  It can be created and passed to the
     * CMF constructor before the owning {@link ReliableConnection} is
     * known; the owner is set with {@link #setOwner(ReliableConnection)}
     * once the CMF is installed.  Events are forwarded to the owner
     * together with the owner's current CMF.
     * </p>
     */
    public static class CmfCallbackHandler
    implements ChunkedMessageFramer.Callback2 {

        /**
         * <p>
         * The ReliableConnection instance associated with this
         * callback.  
         * </p>
         */
        private volatile ReliableConnection owner;

        /**
         * Only ReliableConnection can create handlers, so every CMF it builds carries one that
         * installConnection can cast and bind.
         */
        private CmfCallbackHandler() {
        }
        
        @Override
        public void onData(int messageId, int priority, ByteBuffer data, int seqNo, boolean eof) {
            // The CMF passed on is the owner's current one, read before onFrame takes the lock;
            // onFrame drops the frame if the owner's connection changed in between.
            ReliableConnection.dispatchFrame(
                    owner, 
                    ReliableConnection.getConnection(owner), 
                    messageId, priority, data, seqNo, eof
            );
        }

        /**
         * <p>
         * Set or change the owning {@link ReliableConnection} instance
         * for this callback handler.
         * </p>
         * 
         * @param owner the owning connection
         */
        public void setOwner(ReliableConnection owner) {
            // Must be called before the CMF is started, or early callbacks would see no owner.
            this.owner = owner;
        }

        @Override
        public void onFailure(Throwable t) {
            // Handled the same way as frames: a failure is ignored unless it matches the owner's
            // current connection under the lock.
            ReliableConnection.dispatchConnectionFailure(
                    owner,
                    ReliableConnection.getConnection(owner), t);
        }
    }
    
    /**
     * <p>
     * Records a new request to the peer and sends it.
     * </p>
     * 
     * @param request the request to register
     * @return the UID associated with the request
     */
    private long registerRequest(CallbackRequest request) {
        // The UID comes from the request itself and is the key in both sentRequests and
        // pendingMessages.
        long uid = request.getUid();        

        // Update our state
        synchronized(this) {
            // Validate state
            if (!state.equals(ConnectionState.RUNNING)) {
                // Sending after close() has started throws, unlike responses, which are silently
                // dropped.
                throw new IllegalStateException("instance is in state " + state);
            }
            
            // Add the request
            this.sentRequests.put(uid, request);
        }
        
        // Send it
        log.finer("sending request " + request);
        // transmit must run without the lock; it may only queue the request if there is no
        // connection.
        transmit(request);
        
        return uid;
    }

    /**
     * <p>
     * This method installs the given connection, binds its callback
     * handler to this instance and starts it.
     * </p>
     * 
     * @param newCmf the new connection to use
     * @return oldCmf the old connection that was in use, null if none was used
     */
    private ChunkedMessageFramer installConnection(ChunkedMessageFramer newCmf) {
        // Callers must hold this instance's lock.
        assert(Thread.holdsLock(this));

        log.finer("establishing new CMF connection");
        ((CmfCallbackHandler)newCmf.getCallback()).setOwner(this);
        ChunkedMessageFramer oldCmf = this.connection;
        this.connection = newCmf;
        newCmf.start();
        
        // The caller is responsible for closing the old CMF, preferably outside the lock.
        return oldCmf;
    }

    /**
     * <p>
     * Returns the peer name passed in at construction time.
     * </p>
     * 
     * @param rcl the reliable connection object to act on
     * @return the name of the peer
     */
    public static String getPeerName(ReliableConnection rcl) {
        return rcl.peerName;
    }

    /**
     * <p>
     * Records the given throwable from an async callback in the RCL layer.
     * </p>
     * 
     * @param r the reliable connection object to act on
     * @param t the throwable to record
     * @return the same throwable that was passed in
     */
    public static Throwable recordAsyncFailure(ReliableConnection r, Throwable t) {
        // Only the latest failure is kept; an earlier one is overwritten.
        r.asyncFailure = t;
        return t;
    }

    /**
     * <p>
     * Schedules a connect attempt for delayMs milliseconds from now.  If delayMs is
     * zero, an attempt is made right away.
     * </p>
     * 
     * @param delayMs the number of ms to wait for the connect
     */
    private synchronized void scheduleConnect(int delayMs) {
        // If we have shut down, don't do this connect
        if (!state.equals(ConnectionState.RUNNING)) {
            // After close() has begun no attempt is scheduled, which ends the retry chain.
            return;
        }

        // Set up the connection attempt timer task
        this.reconnectTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                ReliableConnection.runConnectAttempt(ReliableConnection.this);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        // Stored as the base for the next back-off doubling in attemptConnection.
        this.lastRetryDelayMs = delayMs;
    }

    /**
     * <p>
     * Propagates a frame received by the CMF to the incoming message it
     * belongs to, creating the message from the header of its first frame.
     * </p>
     * 
     * @param cmf the CMF object from which the data originated
     * @param messageId the message ID that the data belongs with
     * @param priority the message priority for reference
     * @param buffer the frame data, or null if the message was canceled
     * @param seqNo the sequence number of the data
     * @param eof whether this message is EOF or not
     */
    private synchronized void onFrame(ChunkedMessageFramer cmf, int messageId, int priority, ByteBuffer buffer, int seqNo, boolean eof) {

        // Ignore frames for a stopped instance or a replaced CMF
        if (!state.equals(ConnectionState.RUNNING)) {
            log.finer("ignoring CMF incoming frame callback in state " + state);
            return;
        }
        if (cmf != connection) {
            log.finer("ignoring CMF incoming frame callback: wrong CMF " + cmf + " != " + connection);
            return;
        }
        Exchange m = incomingMessages.get(messageId);
        
        // A null buffer means the peer canceled the message
        if (buffer == null) {
            if (m == null) {
                log.warning(String.format("rec'd cancel of unknown message 0x%08x from %s (ignoring)", 
                        messageId, peerName));
                return;
            }
            log.finer(String.format("rec'd cancel of " + m + " from %s", peerName));
            incomingMessages.remove(messageId);
            m.cancel();
            return;
        }

        // An unknown message must start with its first frame
        if (m == null) {
            // Without the first frame there is no header to build a message from, so the frame is
            // consumed and discarded.
            if (seqNo != 0) {
                log.warning(String.format("rec'd non-first chunk of unknown message 0x%08x from %s (ignoring)", 
                        messageId, peerName));
                
                // By advancing the buffer position to its limit,
                // we make the system think we have consumed the
                // frame as if we acted on it
                ((Buffer) buffer).position(buffer.limit());
                return;
            }

            // If that didn't return, this is the first frame.  We need to
            // decode the header to pass to the upper layer.
            // Start by checking the limit
            if (buffer.remaining() < 16) {
                if (eof) {
                    log.severe(String.format("rec'd runt (length "
                            + buffer.remaining() + ") from %s (ignoring)",
                            peerName)
                    );
                }
                return;
            }

            // Extract headers and create a message object of the
            // appropriate type
            int headers = buffer.get() & 0x0ff;
            // The top flag bit must be clear; such a message is dropped without registering it.
            if ((headers & 0x80) != 0) {
                log.severe(String.format("rec'd invalid flags 0x%02x from %s (ignoring)",
                        headers, peerName)
                );
                return;
            }
            // Flag bits: 0x40 selects the request branch below, 0x20 atomic, 0x10 streamed. The
            // atomic bit is only used for non-streamed messages.
            boolean isReq = ((headers & 0x40) != 0);
            boolean isAtomic = ((headers & 0x20) != 0);
            boolean streamedIn = ((headers & 0x10) != 0);
            buffer.get();   // Reserved for now
            buffer.get();   // Another reserved for now
            buffer.get();   // Yet another reserved for now
            int timeoutMs = buffer.getInt();
            long uid = buffer.getLong();
            
            // Create the message
            if (streamedIn) {
                if (isReq) {
                    m = new PendingRequestTask(
                            this, uid, priority, timeoutMs);
                } else {
                    m = new DirectRequestTask(
                            this, uid, priority, timeoutMs);
                }
            } else if (isReq) { 
                m = new ResponseMessage(
                        this, uid, priority, timeoutMs,
                        isAtomic);
            } else {
                m = new RequestMessage(
                        this, uid, priority, timeoutMs,
                        isAtomic);
            }
            
            // Put it into the incoming list
            incomingMessages.put(messageId, m);
        }

        // Remove the message from the map once its last frame arrives
        if (eof) {
            incomingMessages.remove(messageId);
        }

        // Pass the data to the upper layer
        m.onData(buffer, eof);
    }
    
    /**
     * <p>
     * This method should be called by the CMF when a fatal connection
     * failure occurs.  Sent streamed messages are failed (notifying their
     * callbacks), and the buffered ones are put back in the unsent queue.
     * </p>
     *     
     * @param cmf the CMF which just failed
     * @param cause the Throwable which indicates the error
     */
    private synchronized void onConnectionFailed(ChunkedMessageFramer cmf, Throwable cause) {

        // Ignore this event if we have already failed over or shut down
        if (!state.equals(ConnectionState.RUNNING)) {
            log.finer("ignoring CMF connection failed callback in state " + state);
            return;
        }
        if (cmf != connection) {
            log.finer("ignoring CMF connection failed callback: wrong CMF " + cmf + " != " + connection);
            return;
        }
        
        // Ensure that we don't keep trying to use the CMF
        this.connection = null;
        
        // Now act on the failed messages
        failMessages(CompletionStatus.CONNECTION_FAILED, false);
        
        // If we are auto-reconnecting, get a new connection now
        if (reconnects) {
            // Reconnects start with no delay; the back-off only applies after a failed attempt.
            scheduleConnect(0);
        }
    }

    /**
     * <p>
     * Closes and discards all incoming messages and closes all sent
     * requests.  Sent streamed requests (or all requests, if failAll is
     * set) are failed and removed; other sent requests are marked unsent
     * and queued again for sending.
     * </p>
     * 
     * @param status the completion status based on what happened to the messages
     * @param failAll if true, it fails all messages
     */
    private synchronized void failMessages(CompletionStatus status, boolean failAll) {

        // Close them all
        log.finer("closing and discarding " + incomingMessages.size() + " incoming messages due to CMF failure");
        // Incoming messages belong to the failed CMF and cannot be resumed on a new one.
        for (Exchange m : incomingMessages.values()) {
            m.close();
        }
        incomingMessages.clear();
        
        // Fail or requeue the sent messages
        Iterator<CallbackRequest> sentIter = sentRequests.values().iterator();
        while (sentIter.hasNext()) {
            CallbackRequest req = sentIter.next();
            // Every sent request is closed, whether it will be failed, requeued or left alone.
            req.close();
            
            // Put the message back in retry list or fail it, as needed
            if (failAll ||
                    req.isStreamed() && req.isSent()) {
                log.finer("failing " + req + " due to CMF failure");
                // The notification is queued on the executor, so the callback never runs while
                // this lock is held.
                notifyFailure(req, status);

                // Remove from sent list if we failed something
                sentIter.remove();
            } else if (req.isSent()) {
                log.finer("unsending and requeueing " + req + " due to CMF failure");
                req.clearSent();
                this.pendingMessages.put(
                        req.getUid(), req);
            }
        }
    }

    /**
     * <p>
     * Sends a message if we are connected, or adds it to the list of
     * unsent messages so that it is sent later.  This method has no
     * effect if the RCL connection is not running.
     * </p>
     * 
     * @param msg the message to send
     */
    private void transmit(OutboundMessage msg) {
        ChunkedMessageFramer cmf;
        // Sending happens outside the lock, so a slow send does not block frame handling or other
        // callers.
        assert(!Thread.holdsLock(this));
        
        // Plug in the thing if we can.  If not, just stash in the
        // pending list
        synchronized(this) {
            // After close() has begun, messages are dropped without notice.
            if (!state.equals(ConnectionState.RUNNING)) {
                return;
            }
            
            // Check and see if we have an active connection
            cmf = this.connection;
            if (cmf == null) {
                // Keyed by UID, so queuing the same message twice keeps one entry, in its original
                // position.
                this.pendingMessages.put(
                        msg.getUid(), msg);
                log.finer("can't send " + msg + " (no connection)");
                return;
            }
        }
        
        // If we get here, the connection exists.  Try sending the message
        if (!msg.send(cmf)) {
            
            // The connection died; requeue the message if still running
            synchronized(this) {
                if (!state.equals(ConnectionState.RUNNING)) {
                    return;
                }
                this.pendingMessages.put(
                        msg.getUid(), msg);
                log.finer("can't send " + msg + " (connection died)");
            }
            
        } else {
            // Log the okay send
            Integer msgId = null;
            try {
                // The request ID is only wanted for the log line, so failing to get it is ignored.
                msgId = msg.getRequestId();
            } catch (IllegalStateException ise) {
                log.info("ignoring exception while trying to get message ID for message " + msg);
            }
            log.finer("successfully sent " + msg + " with ID " + msgId + " via " + connection);
        }
    }

    /**
     * Forwards a frame received by a CMF to the given instance.
     */
    public static void dispatchFrame(ReliableConnection r, ChunkedMessageFramer f, int msgId, int priority, ByteBuffer data, int seqNo, boolean eof) {
        r.onFrame(f, msgId, priority, data, seqNo, eof);
    }
    
    /**
     * Forwards a CMF connection failure to the given instance.
     */
    public static void dispatchConnectionFailure(ReliableConnection r, ChunkedMessageFramer connection, Throwable cause) {
        r.onConnectionFailed(connection, cause);
    }

    /** closes a bunch of things in one call */
    public static void closeQuietly(Object... closeme) {
        // Each element is closed on its own; a null, a non-Closeable or a failing close throws
        // inside the try and is skipped.
        for(Object o: closeme) {
            try {
                ((Closeable)o).close();
            } catch (Exception e) {
                /* NOP */
            }
        }
    }

    /**
     * <p>
     * Replaces the underlying CMF connection with the given one, requeues
     * or fails the messages of the old one and closes it.
     * </p>
     * 
     * @param connection the new CMF to use to talk to the peer
     */
    private void replaceConnection(ChunkedMessageFramer connection) {
        ChunkedMessageFramer oldCmf = null;
        
        synchronized(this) {
            // Make sure the state is set up right for this
            if (!state.equals(ConnectionState.RUNNING)) {
                // Replacing the connection after close() has begun throws.
                throw new IllegalStateException("instance is in state " + state);
            }

            log.finer("updating CMF connection");
            // The new CMF is installed before messages are requeued, so the maintenance run below
            // resends them on the new connection.
            oldCmf = installConnection(connection);
            // Incoming messages from the old CMF are closed; frames it still delivers are ignored
            // because it no longer matches connection.
            failMessages(CompletionStatus.CONNECTION_REPLACED, false);
            
            // Kick off the re-sender 
            scheduleMaintenance();
        }

        // Close the old connection outside the lock
        if (oldCmf != null) {
            log.finer("closing existing CMF connection");
            // Closed after the lock is released; any late callback from the old CMF is ignored by
            // the connection check.
            oldCmf.close();
        }
    }
    
    /**
     * <p>
     * Performs activities like message resending (if needed) and timeouts.
     * </p>
     * 
     * @param r the reliable connection instance to act on
     */
    public static void runMaintenance(ReliableConnection r) {
        r.expireAndResend();
    }
    
    /**
     * <p>
     * Returns the string form of the given message UID.
     * </p>
     * 
     * @param uid the UID for which to get the string formatting
     * @return the UID as 16 hex digits
     */
    public static String formatMessageId(long uid) {
        // Always 16 lowercase hex digits, e.g. 255 gives "00000000000000ff" and -1 gives
        // "ffffffffffffffff".
        return String.format("%016x", uid);
    }
    
    /**
     * <p>
     * Gives callers the ability to access a reliable connection
     * instance's logger.
     * </p>
     * 
     * @param r the reliable connection instance to act on
     * @return the Logger for the given connection instance
     */
    public static Logger getLogger(ReliableConnection r) {
        return r.log;
    }

    /**
     * <p>
     * Tries to connect to the peer now.  If the attempt fails, it arranges
     * for another one later with a growing delay.
     * </p>
     */
    public static void runConnectAttempt(ReliableConnection r) {
        r.attemptConnection();
    }

    /**
     * <p>
     * Gets the {@link ChunkedMessageFramer} that the {@link ReliableConnection}
     * instance is currently using, or null if it has none.
     * </p>
     * 
     * @param r the reliable connection to act on
     * @return the CMF that reliable messages go out on
     */
    public static ChunkedMessageFramer getConnection(ReliableConnection r) {
        return r.connection;
    }

    /**
     * <p>
     * Accesses the {@link ThreadLocal} {@link Boolean} that indicates whether
     * the current thread is in an asynchronous callback.  It is set while
     * a submitted callback runs and removed when it returns.
     * </p>
     * 
     * @return the thread local object holding the flag
     */
    public static ThreadLocal getInAsyncCallbackFlag() {
        return inAsyncCallback;
    }
    
    /**
     * <p>
     * Tries to connect to the peer now.  If the attempt fails, it arranges
     * for another one later with a growing delay.
     * </p>
     */
    private void attemptConnection() {
        ChunkedMessageFramer newCmf = null;
        Object[] o = null;
        
        // Bail if the instance was stopped or already has a connection
        synchronized(this) {
            // A connection may already have been installed by setStreams or setSocket.
            if (!state.equals(ConnectionState.RUNNING) ||
                    connection != null) {
                return;
            }
        }
        
        try
        {
            log.info("attempting RCL connection to " + peerName);
            
            // Try to make the reconnection
            o = peerFactory.createPeerConnection();
            
            // The result must be a socket or an input/output stream pair
            if (o == null ||
                    !(o.length == 1 && (o[0] instanceof java.net.Socket)) && 
                    !(o.length == 2 && (o[0] instanceof java.io.InputStream && o[1] instanceof java.io.OutputStream))) {
                // Caught below, so an invalid result counts as a failed attempt and is retried
                // with back-off.
                throw new IllegalArgumentException("bogus return value from createPeerConnection(): " + o);
            }

            newCmf = (o.length == 1) ? 
                    new ChunkedMessageFramer((Socket)o[0], "RCL connection to " + peerName, new CmfCallbackHandler()) :
                    new ChunkedMessageFramer((InputStream)o[0], (OutputStream)o[1], "RCL connection to " + peerName, new CmfCallbackHandler());

            log.info("RCL connection successful to " + peerName + " successful");
        } 
        catch (Exception reason) {
            log.info("RCL connection attempt to " + peerName + " failed: " + reason);
            if (o != null) {
                // The array is passed as the varargs array, so each returned socket or stream is
                // closed.
                closeQuietly(o);
            }
        }
        
        // If the connection is not null, then we got a new connection.
        // Store it and set up for a sender job
        if (newCmf != null) {
            synchronized(this) {
                // Drop the new connection if the instance was stopped
                // or got another connection in the meantime
                if (!state.equals(ConnectionState.RUNNING) ||
                        this.connection != null) {
                    // The new CMF was never started, so closing it is all that is needed.
                    newCmf.close();
                    return;
                }
                installConnection(newCmf);
                // Queued messages go out right away on the new connection.
                scheduleMaintenance();
            }
        } else {
            // Schedule a retry, doubling the delay up to the maximum
            int delay = this.lastRetryDelayMs;
            if (delay <= 0) {
                delay = INITIAL_RETRY_DELAY_MS;
            } else {
                delay = Math.min(MAX_RETRY_DELAY_MS, delay * 2);
            }
            scheduleConnect(delay);
        }
    }

    /**
     * <p>
     * This method clears the containers and sets the fields to null,
     * saving a bit of memory in the process.
     * </p>
     */
    private synchronized void releaseResources() {
        if (this.atomicResponses != null) {
            this.atomicResponses.clear();
        }
        this.atomicResponses = null;
        this.asyncFailure = null;
        this.peerFactory = null;
        this.connection = null;
        this.reconnectTask = null;
        this.executor = null;
        if (this.incomingMessages != null) {
            this.incomingMessages.clear();
        }
        this.incomingMessages = null;
        if (this.pendingMessages != null) {
            this.pendingMessages.clear();
        }
        this.pendingMessages = null;
        if (this.sentRequests != null) {
            this.sentRequests.clear();
        }
        this.sentRequests = null;
        if (this.atomicRequestIds != null) {
            this.atomicRequestIds.clear();
        }
        this.atomicRequestIds = null;
        this.maintenanceTask = null;
    }
    
    /**
     * <p>
     * Returns true if the current thread is being run under an
     * async callback (in other words, the thread came from the
     * RCL executor threads).
     * </p>
     * 
     * @return true if the currently calling thread is running inside
     * an RCL callback, false otherwise
     */
	public static boolean isInAsyncCallback() {
		// Only presence is tested; the flag is only ever set to true and then removed.
		return inAsyncCallback.get() != null;
	}

    /**
     * <p>
     * Submits a maintenance run (timeouts and message resend) as an
     * asynchronous callback.
     * </p>
     * 
     * @see #expireAndResend()
     */
    private void scheduleMaintenance() {
        // Runs as a normal async callback, so it is skipped after close() and errors are recorded
        // by submitCallback.
        submitCallback(new Runnable() {
            public void run() {
                ReliableConnection.runMaintenance(ReliableConnection.this);
            }
        });
    }

    /**
     * <p>
     * This method times out expired requests and saved atomic responses,
     * and sends the unsent messages if a connection is available.
     * </p>
     * 
     * @see #MAINTENANCE_PERIOD_MS
     */
    private void expireAndResend() {
        ArrayList<OutboundMessage> pending = new ArrayList<OutboundMessage>();
        synchronized(this) {
            // Check for ISE on instance
            if (!state.equals(ConnectionState.RUNNING)) {
                return;
            }
            
            // Expire the sent and atomic responses messages as needed
            Iterator<CallbackRequest> sentIter = this.sentRequests.values().iterator();
            while(sentIter.hasNext()) {
                CallbackRequest req = sentIter.next();
                // An expired request is also dropped from the pending queue so it is not sent
                // after its TIMEOUT failure has been reported.
                if (req.isExpired()) {
                    log.finer("timing out " + req);
                    this.pendingMessages.remove(req.getUid());
                    notifyFailure(req, CompletionStatus.TIMEOUT);
                    req.close();
                    sentIter.remove();
                }
            }
            
            // Like the above, except the atomicResponses are maintained for duplicate
            // request detection.  No caller is expecting them.
            Iterator<Reply> respIter = this.atomicResponses.values().iterator();
            while(respIter.hasNext()) {
                Message msg = (Reply)respIter.next();
                if (msg.isExpired()) {
                    log.finer("timing out " + msg);
                    respIter.remove();
                }
            }
            
            // Take the pending messages while we hold the lock so that
            // the operation is consistent
            if (connection != null) {
                pending.addAll(this.pendingMessages.values());
                this.pendingMessages.clear();
            }
        }
        
        // Now, resend outside the lock
        Iterator<OutboundMessage> pendingIter = pending.iterator();
        while(pendingIter.hasNext()) {
            OutboundMessage req = pendingIter.next();
            // Queued messages must not be marked sent; failMessages clears the flag before
            // requeuing.
            if (!assertionsOff && req.isSent()) {
                throw new AssertionError();
            }
            log.finer("attempting to (re)send unsent " + req);
            // Sent in queue order; a message that fails to send goes back into the queue.
            this.transmit(req);
        }
    }

    /**
     * <p>
     * Sends a request to the connected server using the specified
     * priority and timeout value.  It takes a stream as the source
     * of data for the request.
     * </p>
     * 
     * @see #sendBuffer(ByteBuffer, int, int, boolean, ResponseCallback)
     * @param req the request data stream to send
     * @param priority the priority of the message
     * @param timeoutMs the number of milliseconds after which the request should
     * time out
     * @param callback the object to asynchronously notify for responses and errrors
     * @return the UID of the message
     */
    public long sendStream(InputStream req, int priority, int timeoutMs, ResponseCallback callback) {
        // Streamed requests have no atomic flag, and are failed rather than resent if the
        // connection drops after they were sent.
        return registerRequest(new CallbackRequest(
                this, req, priority, timeoutMs, callback));
    }

    /**
     * <p>
     * This method is similar to {@link #sendStream(InputStream, int, int, 
     * ResponseCallback)}, but takes the request content from a buffer.
     * </p>
     * 
     * @see #sendStream(InputStream, int, int, ResponseCallback)
     * @param req the ByteBuffer which holds the message content to send
     *   to the peer
     * @param priority the priority of the message to send
     * @param timeoutMs the number of milliseconds after which the request
     *   times out
     * @param atomic whether this message is to be considered atomic
     *    by the peer or not
     * @param callback the response callback to process failure
     *   completions and responses
     * @return the unique ID for the message just emitted
     */
    public long sendBuffer(ByteBuffer req, int priority, int timeoutMs, boolean atomic, ResponseCallback callback) {
        // Throws IllegalStateException if the instance is not running.
        return registerRequest(new CallbackRequest(
                this, req, priority, timeoutMs, atomic, callback));
    }

    /**
     * <p>
     * Attempts to match a response to the request it answers.  If it is
     * found, the request is taken out of the {@link #sentRequests} and
     * pending maps and returned to the caller.
     * </p>
     * 
     * @param ar the response to process
     * @return the request that was matched, null if this response doesn't match any pending
     *   request and should be ignored
     */
    public synchronized CallbackRequest matchResponse(AtomicResponse ar) {

        // Validation
        if (!state.equals(ConnectionState.RUNNING)) {
            // After close() has begun, all responses are ignored.
            return null;
        }
        
        // Try to get the associated request
        long targetUid = ar.getUid();
        // Removing the entry makes a second response with the same UID unmatched, so it is
        // ignored.
        CallbackRequest req = this.sentRequests.remove(targetUid);
        
        // Log and return
        log.finer((req == null) ?
                ("ignoring " + ar + " to unknown request " + formatMessageId(targetUid) + " from " + peerName) :
                ("rec'd response " + ar + " to " + req + " from " + peerName));
        if (req == null) {
            return null;
        }
        // A requeued copy must not be resent once it has been answered.
        this.pendingMessages.remove(targetUid);
        
        // Return
        return req;
    }
    
    /**
     * <p>
     * Runs the given callback asynchronously on the executor, flagging
     * the thread as being in an async callback and recording anything
     * it throws.
     * </p>
     * 
     * @param callback the callback to run
     * @return the future of the submitted task, or null if not running or stopping
     */
    public synchronized Future<?> submitCallback(final Runnable callback) {
        // Do nothing (but complain) if not RUNNING or STOPPING
        if (!state.equals(ConnectionState.RUNNING) &&
                !state.equals(ConnectionState.STOPPING)) {
            // The Throwable is only created to log the caller's stack trace.
            log.warning("attempt to run async callback while in state " + state + " (ignoring): " + new Throwable("called from here"));
            return null;
        }
        
        // Submit the thing
        return executor.submit(new Runnable() {
            public void run() {
                // Lets close() detect a call from a callback thread and return instead of waiting
                // for itself.
                inAsyncCallback.set(true);
                try {
                    callback.run();
                } catch (Throwable t) {
                    log.severe("error from async invocation: " + t);
                    // Written under the lock to match the synchronized getAsyncFailure().
                    synchronized(ReliableConnection.this) {
                        recordAsyncFailure(ReliableConnection.this, t);
                    }
                } finally {
                    // Removed in finally because the pool threads also run maintenance, which must
                    // not appear as a callback.
                    inAsyncCallback.remove();
                }
            }
        });
    }
    
    /**
     * <p>
     * Generates an asynchronous notification to the callback pointer 
     * with the given CR and failure code.
     * </p>
     * 
     * @param req the request to notify
     * @param reason the completion status of the request
     */
    public void notifyFailure(final CallbackRequest req, final CompletionStatus reason) {
        // The callback runs on an executor thread, never on the caller's thread.
        submitCallback(new Runnable() {
			public void run() {
			    log.finer("notifying callback for " + req + " with failure " + reason);
				req.getCallback().handleFailure(req.getUid(), reason);
			}
		});
    }

    /**
     * <p>
     * Generates an asynchronous notification to the callback pointer 
     * with the given CR and the response as a streamed message.
     * </p>
     * 
     * @param req the request to notify
     * @param response the streamed response (of an unknown format)
     */
    public void notifyStreamedResponse(final CallbackRequest req, final InputStream response) {
        submitCallback(new Runnable() {
            public void run() {
                log.finer("notifying callback for " + req + " with streamed response");
                req.getCallback().handleResponse(req.getUid(), response);
            }
        });
    }

    /**
     * <p>
     * Generates an asynchronous notification to the callback pointer 
     * with the given CR and the response as a buffered message.
     * </p>
     * 
     * @param req the request to notify
     * @param response the buffered response (of an unknown format)
     */
    public void notifyBufferedResponse(final CallbackRequest req, final ByteBuffer response) {
        submitCallback(new Runnable() {
            public void run() {
                log.finer("notifying callback for " + req + " with " + response.remaining() + " byte buffered response");
                req.getCallback().handleResponse(req.getUid(), response);
            }
        });
    }
    
    /**
     * <p>
     * Sends a response back to the peer.  Atomic responses are saved
     * so that they can be resent for duplicate requests.
     * </p>
     * 
     * @param response the response to send back
     */
    public void sendResponse(Reply response) {
        synchronized(this) {
            // Check state
            if (!state.equals(ConnectionState.RUNNING)) {
                // Responses are dropped without notice once close() has begun.
                return;
            }
            
            // If this is an atomic response, then save it
            // so that we can send it back if the same request
            // shows up again.  Atomic responses are never streamed.
            if (response.isAtomic()) {
                // Only buffered responses can be saved for resending.
                if (!assertionsOff && response.isStreamed()) {
                    throw new AssertionError();
                }
                log.finer("saving atomic " + response);
                // Saved before transmitting, so a duplicate request that arrives during the send
                // finds it. A newer response with the same UID replaces it.
                this.atomicResponses.put(response.getUid(), response);
            }
        }

        // Lastly, send the thing
        log.finer("sending response " + response);
        // Sent outside the lock, as transmit requires.
        transmit(response);
    }

    /**
     * <p>
     * Replaces the existing connection with one over the supplied streams.
     * </p>
     * 
     * @param istream the replacement input stream for data
     * @param ostream the replacement output stream for data
     */
    public void setStreams(InputStream istream, OutputStream ostream) {
        replaceConnection(new ChunkedMessageFramer(istream, ostream, "RCL connection to " + peerName, new CmfCallbackHandler()));
    }
    
    /** 
     * <p>
     * This overload of {@link #setStreams(InputStream, OutputStream)}
     * provides the same capability for a connected socket.
     * </p>
     * 
     * @param s the connected socket to use as the new underlying data source
     * @throws IOException if the CMF cannot be created from the socket
     */
    public void setSocket(Socket s) throws IOException {
        replaceConnection(new ChunkedMessageFramer(s, "RCL connection to " + peerName, new CmfCallbackHandler()));
    }
    
    /**
     * <p>
     * Attempts to cancel a message.  The message is removed from the
     * sent and pending lists and closed; if it was already sent, the
     * CMF is asked to cancel it.
     * </p>
     * 
     * @param uid the UID to try to cancel
     * @return true if the cancel succeeded, false otherwise
     */
    public synchronized boolean cancelMessage(long uid) {
        // Validate state
        if (!state.equals(ConnectionState.RUNNING)) {
            log.finer("attempt to cancel message " + formatMessageId(uid) + " failed (not running)");
            return false;
        }
        
        // Find the message that best resembles what the caller has
        CallbackRequest req = this.sentRequests.remove(uid);
        OutboundMessage m = req;
        if (req != null) {
            this.pendingMessages.remove(uid);
        } else {
            m = this.pendingMessages.remove(uid);
        }
        if (m == null) {
            log.finer("attempt to cancel message " + formatMessageId(uid) + " failed (unknown UID)");
            return false;
        }
        
        // Release the resources of the message
        m.close();
        // A message that was never sent only needed removing from the queues.
        if (!m.isSent()) {
            log.finer("attempt to cancel message " + formatMessageId(uid) + " succeeded (not sent yet)");
            return true;
        }

        // Try to cancel the message on the wire
        boolean result = this.connection.cancel(m.getRequestId());
        log.finer("attempt to cancel message " + formatMessageId(uid) + " " + (result ? "succeeded" : "failed (too late)"));

        // We succeeded if we were able to manually remove the message
        if (req != null || result) {
            return true;
        }
        
        // Only reached for a sent message that is not a request and that the CMF could not cancel.
        return false;
    }

    /**
     * <p>
     * This methods accepts an atomic incoming message and determines
     * whether this is the first time the message was seen.  If a
     * {@link Reply} to it was saved, a copy is resent.
     * </p>
     *  
     * @param req the incoming request
     * @return true if this request is new, false otherwise
     */
    public boolean acceptAtomic(AtomicMessage req) {
        if (!assertionsOff && !req.isAtomic()) {
            throw new AssertionError();
        }

        // If there is a reply for this guy, re-send it
        Reply resp = null;
        synchronized(this) {
            // Discard if state is wrong
            if (!state.equals(ConnectionState.RUNNING)) {
                return false;
            }
            
            // Already seen
            if (this.atomicRequestIds.contains(req.getUid())) {
                return false;
            }
    
            // If there is a response already, we need to send it again
            resp = this.atomicResponses.get(req.getUid());
            if (resp == null) {
                // First sight: the UID is recorded, and later copies are reported as duplicates.
                this.atomicRequestIds.add(req.getUid());
                return true;
            }
            
            // Grab a copy of resp to work with outside the lock
            resp = new Reply(resp);
        }
        
        // Only get here if we have something to resend
        log.finer("resending duplicate " + resp + " for atomic " + req);
        this.transmit(resp);

        // A duplicate is never reported as new, even when a response was resent.
        return false;
    }

    /**
     * <p>
     * Marks or unmarks the UID of an atomic message as seen.  A marked
     * UID is not reported as new by {@link #acceptAtomic(AtomicMessage)}.
     * </p>
     * 
     * @param req the request object to mark or unmark
     * @param set the marker state to apply to the UID
     * @return true if the set of marked UIDs changed
     */
    public synchronized boolean markAtomicSeen(AtomicMessage req, boolean set) {
        // Unmarking lets a later copy of the request be accepted again, or have its saved response
        // resent.
        return set ? this.atomicRequestIds.add(req.getUid()) : 
            this.atomicRequestIds.remove(req.getUid());
    }

    /**
     * <p>
     * Returns whether a message with the given UID is pending to be sent
     * or awaiting a reply.
     * </p>
     * 
     * @param uid the UID of the message
     * @return true if the given UID is present, false otherwise
     */
    public synchronized boolean hasMessage(long uid) {
        return this.sentRequests.containsKey(uid) ||
                this.pendingMessages.containsKey(uid);
    }
    
    /**
     * <p>
     * Releases all RCL resources, fails all sent requests, and
     * disconnects the connection.  It waits up to
     * {@value #SHUTDOWN_TIMEOUT_SECONDS} seconds for the executor to
     * terminate.  A second caller waits until the first close completes,
     * unless it is called from an async callback.
     * </p>
     */
    @Override
    public void close() {
        synchronized(this) {
            switch(this.state) {
            // Only the first caller moves from RUNNING; later callers wait or return.
            case RUNNING:
                this.state = ConnectionState.STOPPING;
                notifyAll();
                
                // Kill the maintenance and reconnect tasks
                maintenanceTask.cancel(true);
                if (reconnectTask != null) {
                    reconnectTask.cancel(true);
                }
                
                // Now fail the messages and let them callback
                this.failMessages(CompletionStatus.STOPPED, true);
                break;

            case STOPPING:
                // If we are in the process of stopping and are called
                // from an async callback, don't wait for the close to
                // happen, as that would deadlock.
                if (isInAsyncCallback()) {
                    return;
                }
                while(this.state.equals(ConnectionState.STOPPING)) {
                    try {
                        // wait() releases the lock; the first closer calls notifyAll() once the
                        // state is STOPPED.
                        this.wait();
                    } catch(InterruptedException e) {
                        // The interrupt is restored and the caller returns without waiting for the
                        // close to finish.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                return;

            // If the state is anything else, don't even try waiting
            default:
                // Already STOPPED: nothing left to do.
                return;
            }
        }
    
        log.info("stopping reliable connection layer for " + peerName);
        
        // Shut down the underlying CMF first
        ChunkedMessageFramer cmf = this.connection;
        if (cmf != null)
            cmf.close();
        
        // Let the queued callbacks finish and shut down the executor
        try {
            // shutdown() still runs callbacks already queued, including the STOPPED failures;
            // after at most SHUTDOWN_TIMEOUT_SECONDS the close goes on regardless.
            executor.shutdown();
            executor.awaitTermination(
                    SHUTDOWN_TIMEOUT_SECONDS, 
                    TimeUnit.SECONDS
            );
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the close still finishes.
            Thread.currentThread().interrupt();
            /* NOP */
        }
        
        // Record that we have stopped
        synchronized(this) {
            // Record our stopped state in the object
            this.state = ConnectionState.STOPPED;
            
            // Signal to other closers that we are done
            notifyAll();
        }
        
        // Clean up our resources
        log.info("stopped reliable connection layer for " + peerName);
        // Released only after STOPPED is set, so other methods return on the state check instead
        // of using cleared fields.
        releaseResources();

    }

    /**
     * <p>
     * Returns the last throwable recorded from an asynchronous callback.
     * </p>
     * 
     * @return the failure, or null if no failure has occurred
     */
    public synchronized Throwable getAsyncFailure() {
        return this.asyncFailure;
    }

    /**
     * <p>
     * Returns the peer factory object if this instance is 
     * currently in the RUNNING state.  If the instance is in
     * any other state, this method returns null.
     * </p>
     * 
     * @return the peer factory being used by this object, or null
     * if this instance should be ignored
     */
    public synchronized RequestHandler getPeerFactory() {
        // Returns null once close() has begun, so a caller can tell the instance should be
        // ignored.
        return this.state.equals(ConnectionState.RUNNING) ? this.peerFactory : null;
    }

}
