// Stand-in core of the product's Ballyhoo servers (Galdr, GSS), on loopback only: the handshake,
// then CMF frames, RCL requests and replies and Ballyhoo messages through the project's own
// libcmf / librcl / message codec. Calls are dispatched by wire name to registered handlers;
// calls can be pushed to a connected client. TLS uses the JVM's default key store.
package standin;

import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.MessageDecoder;
import com.renvevex.libballyhooj.comm.MessageEncoder;
import com.renvevex.libballyhooj.comm.models.Message;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

import timber.log.Timber;

public class BallyhooServer {
    /** Answers one call; a thrown BallyhooException becomes a fault with its code. */
    public interface Handler {
        Object handle(ServerSession session, Request request) throws Exception;
    }

    private final String apiVersion;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<ServerSession> sessions = new CopyOnWriteArrayList<>();
    private final MessageEncoder encoder;
    private ServerSocket listener;

    /**
     * @param apiVersion the API the clients must ask for (Ballyhoo.GALDR_API_VERSION, GSS_API_VERSION)
     */
    public BallyhooServer(String apiVersion) {
        this.apiVersion = apiVersion;
        encoder = new MessageEncoder(new ConnectionConfiguration("localhost", 0, true,
                Ballyhoo.PROTOCOL, apiVersion, "standin"));
    }

    public BallyhooServer handle(String wireName, Handler handler) {
        handlers.put(wireName, handler);
        return this;
    }

    public synchronized void start() throws IOException {
        listener = SSLServerSocketFactory.getDefault().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket socket = listener;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> open(client), "ballyhoo stand-in handshake").start();
                } catch (IOException e) {
                    Timber.d("stand-in stops accepting: %s", e.getMessage());
                }
            }
        }, "ballyhoo stand-in acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** The connected clients, oldest first; a reconnected client is a new session. */
    public List<ServerSession> getSessions() {
        return sessions;
    }

    /** Waits until a client has connected; returns the latest. */
    public ServerSession awaitSession(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (sessions.isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no client connected");
            }
            Thread.sleep(10);
        }
        return sessions.get(sessions.size() - 1);
    }

    public synchronized void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        for (ServerSession session : sessions) {
            session.close();
        }
    }

    private void open(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            readToNull(in);
            writeNull(out, "BALLYHOO");
            String protocol = readToNull(in);
            String api = readToNull(in);
            writeNull(out, "BALLYHOO stand-in " + Ballyhoo.PROTOCOL + " " + apiVersion);
            if (!Ballyhoo.PROTOCOL.equals(protocol) || !apiVersion.equals(api)) {
                writeNull(out, Ballyhoo.PROTOCOL.equals(protocol) ? "BAD API" : "BAD PROTOCOL");
                socket.close();
                return;
            }
            writeNull(out, "OK");
            readToNull(in);
            writeNull(out, "READY");
            sessions.add(new ServerSession(this, socket));
        } catch (IOException e) {
            Timber.w(e, "stand-in handshake failed");
        }
    }

    ByteBuffer encode(Message message) throws IOException {
        if (message instanceof Request) {
            return encoder.encode((Request) message);
        }
        if (message instanceof StatusMessage) {
            return encoder.encode((StatusMessage) message);
        }
        return encoder.encode((Response<?>) message);
    }

    /** The reply to one incoming message, encoded. */
    ByteBuffer dispatch(ServerSession session, ByteBuffer content) {
        Message reply;
        try {
            Message message = new MessageDecoder().decode(content);
            Handler handler = message instanceof Request ? handlers.get(((Request) message).getUrl()) : null;
            if (handler == null) {
                throw new BallyhooException(BallyhooExceptionDB.INVALID_METHOD.getCode(), "Unknown method");
            }
            Object result = handler.handle(session, (Request) message);
            reply = result instanceof Message ? (Message) result : new Response<>(result);
        } catch (BallyhooException e) {
            reply = new StatusMessage(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            Timber.w(e, "stand-in handler failed");
            reply = new StatusMessage(BallyhooException.ERROR_CODE_GENERIC_EXCEPTION, String.valueOf(e));
        }
        try {
            return encode(reply);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A struct of the given keys and values, in turn. */
    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String readToNull(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0) {
            text.write(b);
        }
        if (b < 0) {
            throw new IOException("connection closed in the handshake");
        }
        return text.toString("UTF-8");
    }

    private static void writeNull(OutputStream out, String text) throws IOException {
        out.write((text + "\0").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
