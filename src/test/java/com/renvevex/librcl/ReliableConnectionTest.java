/*
 * Checks that a request sent through ReliableConnection reaches the peer's handler and that the
 * handler's return value comes back as the reply. Two connections wrap the ends of a loopback
 * socket pair, each with an Echo handler. The client's sendBuffer gets a callback that completes a
 * CompletableFuture from either response overload, or fails it, and the test waits up to ten
 * seconds for the result.
 */
package com.renvevex.librcl;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** P1, lower layers: a request and its reply over CMF frames and RCL on a loopback socket pair. */
public class ReliableConnectionTest {

    /**
     * Only the ByteBuffer overload answers: it decodes the request as UTF-8 and returns "reply to
     * " followed by that text, while the other members return null.
     */
    private static final class Echo implements RequestHandler {
        @Override
        public Object[] createPeerConnection() {
            return null;
        }

        @Override
        public Object handleRequest(InputStream message, int flags, int timeout) {
            return null;
        }

        @Override
        public Object handleRequest(ByteBuffer content, int priority, int timeout, boolean atomic) {
            String text = StandardCharsets.UTF_8.decode(content).toString();
            return ByteBuffer.wrap(("reply to " + text).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void requestIsAnsweredByThePeer() throws Exception {
        // Port 0 lets the system choose a free port; the socket is bound to loopback with a
        // backlog of one.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Connecting first queues the connection in the backlog, so accept returns it without
            // blocking.
            Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            Socket serverSocket = listener.accept();
            ReliableConnection server = new ReliableConnection(serverSocket, "client", new Echo());
            ReliableConnection client = new ReliableConnection(clientSocket, "server", new Echo());
            try {
                CompletableFuture<String> reply = new CompletableFuture<>();
                byte[] big = new byte[5000];
                java.util.Arrays.fill(big, (byte) 'x');
                // "hello " plus 5000 'x' gives a request of 5006 bytes, and the reply must hold
                // all of it after the prefix.
                String request = "hello " + new String(big, StandardCharsets.US_ASCII);
                client.sendBuffer(ByteBuffer.wrap(request.getBytes(StandardCharsets.UTF_8)), 5, 10000, false,
                        new ResponseCallback() {
                            @Override
                            public void handleFailure(long uid, CompletionStatus reason) {
                                reply.completeExceptionally(new AssertionError(reason));
                            }

                            @Override
                            public void handleResponse(long uid, InputStream resp) {
                                try {
                                    reply.complete(new String(resp.readAllBytes(), StandardCharsets.UTF_8));
                                } catch (Exception e) {
                                    reply.completeExceptionally(e);
                                }
                            }

                            @Override
                            public void handleResponse(long uid, ByteBuffer resp) {
                                // Both response overloads complete the same future, so the test
                                // passes whichever one the connection calls.
                                reply.complete(StandardCharsets.UTF_8.decode(resp).toString());
                            }
                        });
                assertEquals("reply to " + request, reply.get(10, TimeUnit.SECONDS));
            } finally {
                // Both ends are closed even when the wait fails or times out.
                client.close();
                server.close();
            }
        }
    }
}
