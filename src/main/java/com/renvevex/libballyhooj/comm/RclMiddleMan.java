/*
 * Bridges a ReliableConnection and a RequestCallback in both directions. For outgoing requests,
 * sendRequest encodes and sends the request and files a fresh queue under the returned message id.
 * Later, handleResponse or handleFailure hands a Response, BallyhooException or Exception to
 * deliverResponse, which puts it on that queue and drops the queue. Incoming requests reach
 * handleRequest, are passed to the callback's processRequest, and are answered with whatever it
 * queues within the timeout. createPeerConnection opens each socket and runs the greeting, version
 * exchange and header exchange in a fixed order before reporting the link as connected.
 */
package com.renvevex.libballyhooj.comm;

import android.net.SSLCertificateSocketFactory;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.models.Message;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.ByteUtils;
import com.renvevex.librcl.CompletionStatus;
import com.renvevex.librcl.ReliableConnection;
import com.renvevex.librcl.RequestHandler;
import com.renvevex.librcl.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * A middleware rcl layer for handling requests and responses
 */
public class RclMiddleMan implements ResponseCallback, RequestHandler {
    /**
     * Sent with a trailing null byte to end the client header block.
     */
    private final String readyToken = "READY";
    private final ConnectionConfiguration connectionConfig;
    private ReliableConnection connection;
    private BallyhooSerializer serializer;
    /**
     * Maps each outstanding message id to the queue its sender waits on. Both sendRequest and
     * deliverResponse touch it only inside synchronized(this).
     */
    private HashMap<Long, BlockingQueue<Object>> pendingQueues = new HashMap<>();
    /**
     * Filled by readServerHeaders. A header seen again on a later connection overwrites the
     * earlier value.
     */
    private Map<String, String> serverHeaders = new HashMap<>();

    private RequestCallback requestCallback;
    public RclMiddleMan(RequestCallback requestCallback, ConnectionConfiguration connectionConfig) {
        this.requestCallback = requestCallback;
        this.connectionConfig = connectionConfig;
        serializer = new BallyhooSerializer();
        // The connection is given this object, which implements both RequestHandler and
        // ResponseCallback.
        connection = new ReliableConnection("hello", this);
    }

    /**
     * Every string on the wire ends with a null byte. The client sends BALLYHOO, reads the
     * greeting, sends the protocol and API versions, then reads a version reply that is only
     * logged and a status line that decides the result. The status maps to OK, BAD_PROTOCOL or
     * BAD_API. Only an unrecognised status falls back to the greeting check, so a bad greeting
     * followed by an OK status still yields OK. For example, greeting BALLYHOO followed by status
     * "BAD API" gives BAD_API.
     */
    private RclConnectionResult performHandshake(DataInputStream inputStream, DataOutputStream dataOutputStream) throws IOException {
        RclConnectionResult rclConnectionResult = RclConnectionResult.OK;
        RclConnectionResult greetingResult = RclConnectionResult.OK;
        Timber.d("starting helo");
        dataOutputStream.writeBytes("BALLYHOO\0");
        dataOutputStream.flush();
        String rclGreeting = read_to_null(inputStream);
        Timber.d("read: %s", rclGreeting);

        if (rclGreeting.compareTo("BALLYHOO") != 0) {
            Timber.d("failing on ballyhoo");
            greetingResult = RclConnectionResult.BAD_BALLYHOO;
        }

        Timber.d("writing versions");

        // Adding the char '\0' to each version string appends its terminator, and both versions go
        // out before a single flush.
        dataOutputStream.writeBytes(connectionConfig.getProtocolVersion() + '\0');
        dataOutputStream.writeBytes(connectionConfig.getApiVersion() + '\0');
        dataOutputStream.flush();

        String responseVersion = read_to_null(inputStream);
        Timber.d("read: " + connectionConfig.getProtocolVersion() + "? " + responseVersion);

        String readyMessage = read_to_null(inputStream);
        Timber.d("read OK? %s", readyMessage);
        if (readyMessage.compareTo(RclConnectionResult.toWireText(RclConnectionResult.OK)) != 0) {
            rclConnectionResult = RclConnectionResult.BAD_PROTOCOL;
            if (readyMessage.compareTo(RclConnectionResult.toWireText(RclConnectionResult.BAD_PROTOCOL)) != 0) {
                rclConnectionResult = RclConnectionResult.BAD_API;
                if (readyMessage.compareTo(RclConnectionResult.toWireText(RclConnectionResult.BAD_API)) != 0) {
                    // an unrecognised reply falls back to the outcome of the greeting
                    rclConnectionResult = greetingResult;
                }
            }
        }

        return rclConnectionResult;
    }

    /**
     * Hands the request to the callback and waits up to timeoutMs for its answer. On timeout
     * poll yields null, which is sent back wrapped in a Response, as is any answer that is not a
     * Response.
     */
    private Object awaitResponse(Message decodedMessage, int timeoutMs, boolean legacyServerMode, boolean useJson) throws Exception {
        Object retVal;

        // Both handleRequest overloads catch this exception and turn it into an encoded status
        // through encodeException.
        if (!(decodedMessage instanceof Request))
            throw new Exception("Invalid XMLRPC");

        LinkedBlockingQueue<Object> requestQueue = new LinkedBlockingQueue<>();
        // processRequest is expected to put its answer on requestQueue, and poll blocks this
        // thread for at most timeoutMs, for example 5000 ms.
        requestCallback.processRequest((Request) decodedMessage, requestQueue);
        Object dataFromQueue = requestQueue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        Response response;
        if (dataFromQueue instanceof Response) {
            response = (Response) dataFromQueue;
        } else {
            response = new Response<>(dataFromQueue);
        }

        MessageEncoder encoder = new MessageEncoder(connectionConfig);
        // Every caller here passes false, so the answer is the ByteBuffer from encode rather than
        // the stream from encodeStream.
        if (useJson)
            retVal = encoder.encodeStream(response);
        else
            retVal = encoder.encode(response);

        return retVal;
    }

    /**
     * The passed exception is only logged. The reply is a StatusMessage carrying the code and
     * message of a BallyhooException built with code 100, whatever e was. If encoding that status
     * throws IOException, null is returned instead.
     */
    private Object encodeException(Exception e, boolean useJson) {
        Timber.e(e, "exception");

        MessageEncoder encoder = new MessageEncoder(connectionConfig);
        try {
            BallyhooException ballyhooException = new BallyhooException(100);
            StatusMessage statusMessage = new StatusMessage(ballyhooException.getErrorCode(), ballyhooException.getMessage());

            return useJson ? encoder.encodeStream(statusMessage) : encoder.encode(statusMessage);
        } catch (IOException ioException) {
            Timber.e(ioException, "exception");
            return null;
        }
    }

    /**
     * Reads one null-terminated block of newline-separated lines. Every line except the last is
     * split at the first ": ", so "Server: x" stores Server = x, and lines without that separator
     * are skipped. The last line is taken as the server's ready token and only logged, so a block
     * with no newline yields no headers.
     */
    private void readServerHeaders(DataInputStream inputStream) throws IOException {
        Timber.d("starting receive header");
        String[] lines = read_to_null(inputStream).split("\n");
        for (int i = 0; i < lines.length - 1; i++) {
            int index = lines[i].indexOf(": ");
            if (index != -1) {
                String name = lines[i].substring(0, index);
                String value = lines[i].substring(index + 2);
                serverHeaders.put(name, value);
                Timber.d("read server header " + name + " = " + value);
            }
        }

        String serverReady = lines[lines.length - 1];
        Timber.d("read: READY %s", serverReady);
    }

    /**
     * Writes the same "name: value\n" layout that readServerHeaders parses, then READY and a null
     * byte to end the block. The flush sends it all before createPeerConnection reads the server's
     * headers.
     */
    private void sendClientHeaders(DataOutputStream dataOutputStream) throws IOException {
        Timber.d("starting header");

        for (String key : Ballyhoo.CLIENT_HEADERS.keySet()) {
            dataOutputStream.writeBytes(String.format("%s: %s\n", key, Ballyhoo.CLIENT_HEADERS.get(key)));
        }

        Timber.d("send: READY");
        dataOutputStream.writeBytes(readyToken + "\0");
        dataOutputStream.flush();
    }

    /**
     * Because the queue is removed under the lock, each message id is answered at most once. A
     * later result for the same id, or one for an id never registered, finds no queue and is only
     * logged. The instanceof test is also false when the lookup returns null.
     */
    private void deliverResponse(Object result, long messageId) {
        BlockingQueue<Object> responseQueue;
        synchronized (this) {
            responseQueue = pendingQueues.remove(messageId);
        }
        if (responseQueue instanceof LinkedBlockingQueue) {
            try {
                ((LinkedBlockingQueue<Object>) responseQueue).put(result);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else {
            Timber.d("Got a message and we don't have a queue for it: %s", messageId);
        }

    }

    /**
     * Decodes the request from the stream and answers it through awaitResponse. Only after that,
     * and only when the message has both a stream id and streams, is the relaying payload read
     * from the same stream. Any exception becomes an encoded status.
     */
    @Override
    public Object handleRequest(InputStream myInputStream, int priority, int timeoutMs) throws IOException {
        try {

            MessageDecoder decoder = new MessageDecoder();
            Message message = decoder.decode(myInputStream);
            Object result = awaitResponse(message, timeoutMs, false, false);

            if (message.hasStreamId() && message.hasStreams()) {
                decoder.readRelayingPayload(message, myInputStream);
            }

            return result;
        } catch (Exception e) {
            return encodeException(e, false);
        }
    }

    /**
     * Works like the stream form without the payload step, passing reliable as awaitResponse's
     * legacyServerMode argument.
     */
    @Override
    public Object handleRequest(ByteBuffer messageBuffer, int priority, int timeoutMs, boolean reliable) {
        try {
            MessageDecoder decoder = new MessageDecoder();
            Message message = decoder.decode(messageBuffer);
            return awaitResponse(message, timeoutMs, reliable, false);
        } catch (Exception e) {
            return encodeException(e, false);
        }
    }

    /**
     * Copies one byte at a time until end of stream, so it returns only once the sender's stream
     * ends and it holds the whole message in memory.
     */
    private byte[] readStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (; ; ) {
            int next = inputStream.read();
            if (next == -1) {
                break;
            }
            byteArrayOutputStream.write(next);
        }
        return byteArrayOutputStream.toByteArray();
    }


    @Override
    public Object[] createPeerConnection() throws IOException {
        Timber.d("createPeerConnection");
        Socket socket;
        DataOutputStream outputStream;
        DataInputStream inputStream;

        if (requestCallback == null || !requestCallback.canConnect()) {
            throw new IOException("RCL should NOT reconnect");
        } else if (requestCallback != null) {
            requestCallback.onConnectingToServer();
        }

        if (connectionConfig.isTls()) {
            socket = SSLCertificateSocketFactory.getDefault(10_000, null).createSocket(connectionConfig.getHost(), connectionConfig.getPort());
        } else {
            socket = new Socket(connectionConfig.getHost(), connectionConfig.getPort());
        }

        inputStream = new DataInputStream(socket.getInputStream());
        outputStream = new DataOutputStream(socket.getOutputStream());

        RclConnectionResult result = performHandshake(inputStream, outputStream);
        if (result == RclConnectionResult.OK) {
            sendClientHeaders(outputStream);
            readServerHeaders(inputStream);

            if (requestCallback != null)
                requestCallback.onConnectedToServer();
            Timber.d("ok finished");
            Timber.d(socket.toString());
            Timber.d("input stream: %s", socket.getInputStream());
            Timber.d("output stream: %s", socket.getOutputStream());
            // The socket is returned as the array's only element.
            return new Object[]{socket};
        } else if (result == RclConnectionResult.BAD_PROTOCOL || result == RclConnectionResult.BAD_API) {
            if (requestCallback != null) {
                requestCallback.onProtocolError(RclConnectionResult.toWireText(result));
            }

            throw new IOException("BAD_PROTOCOL");
        }

        return null;
    }

    /**
     * Each id is handed to the connection's cancelMessage in turn.
     */
    public void cancelRequests(long[] requestIds) {

        for (long l : requestIds) {
            connection.cancelMessage(l);
        }
    }

    public void closeRcl() {
        connection.close();
    }

    /**
     * Returns at once with an empty queue that later receives at most one Response,
     * BallyhooException or Exception through deliverResponse. messageTimeout is in seconds, so 30
     * becomes 30,000 ms. Streaming requests go out through sendStream, and others through
     * sendBuffer with reliable set to false.
     */
    public BlockingQueue<Object> sendRequest(Request requestMessage, int messageTimeout) throws IOException {
        LinkedBlockingQueue<Object> returnVal = new LinkedBlockingQueue<>();
        MessageEncoder encoder = new MessageEncoder(connectionConfig);

        long messageId;
        int timeoutMillis = Long.valueOf(TimeUnit.SECONDS.toMillis(messageTimeout)).intValue();

        if (requestMessage.isStreaming()) {
            InputStream buff = encoder.encodeStream(requestMessage);
            messageId = connection.sendStream(buff, requestMessage.getPriority(), timeoutMillis, this);
        } else {

            ByteBuffer buff = encoder.encode(requestMessage);
            messageId = connection.sendBuffer(buff, requestMessage.getPriority(), timeoutMillis, false, this);
        }
        synchronized (this) {
            pendingQueues.put(messageId, returnVal);
        }

        return returnVal;
    }

    /**
     * A StatusMessage becomes a BallyhooException with the same code and message, so the waiting
     * queue holds an exception. A Response is delivered as is, while any other message type is
     * logged and nothing is delivered. A decode failure delivers the caught exception itself.
     */
    @Override
    public void handleResponse(long messageId, ByteBuffer response) {

        try {
            MessageDecoder decoder = new MessageDecoder();

            Message decodedMessage = decoder.decode(response);
            Timber.d("result is %s",decodedMessage);
            if (decodedMessage instanceof StatusMessage) {
                Timber.d("result is a fault. Converting to a BallyhooException");
                StatusMessage statusMessage = (StatusMessage) decodedMessage;
                deliverResponse(new BallyhooException(statusMessage.getCode(), statusMessage.getMessage()), messageId);

            } else if (decodedMessage instanceof Response) {
                Timber.d("result is a response");
                deliverResponse(decodedMessage, messageId);
            } else {
                Timber.e("!!! We decoded a response for message: " + messageId + ", but it wasn't a Response or a Fault. This is a bug. Ignoring for now");
            }

        } catch (Exception e) {
            Timber.e(e, "failed to handle response");
            deliverResponse(e, messageId);
        }
    }
    @Override
    public void handleResponse(long messageId, InputStream messageStream) {
        try {
            byte[] streamBytes = readStreamBytes(messageStream);
            ByteBuffer buff = ByteBuffer.wrap(streamBytes);
            handleResponse(messageId,buff);
        } catch (Exception e) {
            Timber.e(e, "failed to handle response (InputStream)");
        }
    }

    @Override
    public void handleFailure(long messageId, CompletionStatus completionStatus) {
        Timber.e(">>>> failure reason: " + completionStatus);
        deliverResponse(new Exception("failed"), messageId);
    }

    /**
     * Starts with a 1024-byte buffer at index 0.
     */
    public String read_to_null(DataInputStream inputStream) {
        return read_to_null(inputStream, new byte[1024], 0);
    }

    /**
     * Collects bytes from index onward until readByte gives a value of zero or less, then returns
     * them as a String in the platform default charset. A socket read timeout is logged and
     * reading carries on, while any other IOException returns what was read so far. When the
     * buffer is full it doubles, for example from 1024 to 2048 when the 1025th byte arrives.
     */
    public String read_to_null(DataInputStream inputStream, byte[] buffer, int index) { //NOSONAR
        Timber.d("reading to null: " + Arrays.toString(buffer) + " of size " + index);
        while (true) {
            try {
                byte n = inputStream.readByte();
                if (n <= 0) {
                    Timber.d("got a null");
                    return new String(ByteUtils.ByteArrays.copyOfRange(buffer, 0, index));
                }
                if (index >= buffer.length) {
                    buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, index + 1));
                }
                buffer[index] = n;
                index++;
            } catch (SocketTimeoutException e) {
                Timber.d("timeout");
            } catch (IOException e){
                Timber.e(e,"got an IO exception");
                return new String(ByteUtils.ByteArrays.copyOfRange(buffer, 0, index));
            }
        }
    }

    /**
     * Holds the connection gate and status hooks used by createPeerConnection. It also holds
     * processRequest, which receives each incoming Request and is expected to put its answer on
     * the given queue before awaitResponse's timeout.
     */
    public interface RequestCallback {

        boolean canConnect();

        void onConnectingToServer();

        void onConnectedToServer();

        void onProtocolError(String result);

        void processRequest(Request decodedMessage, BlockingQueue<Object> requestQueue);
    }

    /**
     * Outcome of the handshake. Each wire text, for example "BAD API", is compared against the
     * status line read from the server.
     */
    public enum RclConnectionResult {
        OK("OK"), BAD_BALLYHOO("BAD BALLYHOO"), BAD_PROTOCOL("BAD PROTOCOL"), BAD_API("BAD API");

        private final String wireText;

        RclConnectionResult(String wireText) {
            this.wireText = wireText;
        }

        private String getWireText() {
            return wireText;
        }

        /**
         * Gives static access to the private wire text, used by performHandshake for comparison
         * and by createPeerConnection for onProtocolError.
         */
        public static String toWireText(RclConnectionResult rclConnectionResult) {
            return rclConnectionResult.getWireText();
        }
    }
}
