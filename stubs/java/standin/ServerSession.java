// Part of the stand-in of the product's Ballyhoo servers (see BallyhooServer): one connected
// client, whose calls it answers through the server's handlers and to which it pushes calls; it
// keeps per-connection state for the handlers.
package standin;

import com.renvevex.libballyhooj.comm.MessageDecoder;
import com.renvevex.libballyhooj.comm.models.Message;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.librcl.CompletionStatus;
import com.renvevex.librcl.ReliableConnection;
import com.renvevex.librcl.RequestHandler;
import com.renvevex.librcl.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ServerSession implements RequestHandler {
    public static final int PUSH_TIMEOUT_MS = 10_000;

    /** Free for the handlers: what this connection has done (e.g. the user it authenticated). */
    public final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final BallyhooServer server;
    private final Socket socket;
    private final ReliableConnection rcl;

    ServerSession(BallyhooServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        rcl = new ReliableConnection(socket, "client", this);
    }

    /** Pushes a call to the client; the future gets its reply, or a BallyhooException for a fault. */
    public CompletableFuture<Object> call(String method, Object... args) {
        return call(new Request(method, args));
    }

    public CompletableFuture<Object> call(Request request) {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        try {
            rcl.sendBuffer(server.encode(request), request.getPriority(), PUSH_TIMEOUT_MS, false, new ResponseCallback() {
                @Override
                public void handleFailure(long uid, CompletionStatus reason) {
                    reply.completeExceptionally(new IOException("push failed: " + reason));
                }

                @Override
                public void handleResponse(long uid, InputStream response) {
                    try {
                        handleResponse(uid, ByteBuffer.wrap(response.readAllBytes()));
                    } catch (IOException e) {
                        reply.completeExceptionally(e);
                    }
                }

                @Override
                public void handleResponse(long uid, ByteBuffer response) {
                    try {
                        Message message = new MessageDecoder().decode(response);
                        if (message instanceof StatusMessage) {
                            StatusMessage fault = (StatusMessage) message;
                            reply.completeExceptionally(new BallyhooException(fault.getCode(), fault.getMessage()));
                        } else {
                            reply.complete(((Response<?>) message).getBody());
                        }
                    } catch (Exception e) {
                        reply.completeExceptionally(e);
                    }
                }
            });
        } catch (IOException e) {
            reply.completeExceptionally(e);
        }
        return reply;
    }

    /** Drops the connection as a network failure would; the client reconnects as a new session. */
    public void drop() {
        ReliableConnection.closeQuietly(socket);
    }

    void close() {
        rcl.close();
        drop();
    }

    @Override
    public Object[] createPeerConnection() {
        return null;
    }

    @Override
    public Object handleRequest(InputStream message, int priority, int timeoutMs) throws IOException {
        return server.dispatch(this, ByteBuffer.wrap(message.readAllBytes()));
    }

    @Override
    public Object handleRequest(ByteBuffer content, int priority, int timeoutMs, boolean atomic) {
        return server.dispatch(this, content);
    }
}
