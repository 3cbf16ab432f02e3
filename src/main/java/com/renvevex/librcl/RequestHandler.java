package com.renvevex.librcl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Handler for requests arriving on a {@link ReliableConnection}.
 */
public interface RequestHandler {
    /**
     * Creates a new peer connection.
     * @throws IOException If the connection can't be created.
     */
    public Object[] createPeerConnection() throws IOException;
    /**
     * Handles a streamed request.
     */
    Object handleRequest(InputStream message, int flags, int timeout) throws IOException;

    /**
     * Handles a fully buffered request.
     * @param content The request content.
     * @param priority The request priority.
     * @param timeout The request timeout in milliseconds.
     * @param atomic Whether the request is atomic.
     * @return The response: a {@link java.util.concurrent.Future}, a
     *  {@link ByteBuffer}, or, for non-atomic requests, an {@link InputStream}.
     */
    Object handleRequest(ByteBuffer content, int priority, int timeout, boolean atomic);
}
