/*
 * Serves one XML-RPC call per socket. readRequest skips the HTTP request line and scans the
 * headers for Content-Length. It reads exactly that many body bytes and hands the UTF-8 text to
 * XmlRpcSerializer.parse, accepting only a methodCall. respond writes the methodResponse as an
 * HTTP 200 and closes the socket, so a connection carries one request and its answer.
 */
package org.caltetec.android;

import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The server side of XML-RPC over HTTP: reads a POSTed methodCall from a socket and answers it.
 */
public class XmlRpcConnection {

    public XmlRpcRequest readRequest(Socket socket) throws IOException, XmlPullParserException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The request line is read and dropped; method and path are not checked.
        readLine(in);
        int length = -1;
        String header;
        // Headers end at the first empty line; readLine drops CR, so the blank "\r\n" reads as an
        // empty string.
        while (!(header = readLine(in)).isEmpty()) {
            int colon = header.indexOf(':');
            // Header names match case-insensitively; if the header repeats, the last value wins.
            if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    length = Integer.parseInt(header.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IOException("Bad Content-Length: " + header, e);
                }
            }
        }
        // Without a length, the end of the body can't be told.
        if (length < 0) {
            throw new IOException("Request without Content-Length");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A read may return fewer bytes than asked, so it loops, each read capped at what remains,
        // e.g. 10000 bytes come as 8192 then 1808.
        while (body.size() < length) {
            int n = in.read(buffer, 0, Math.min(buffer.length, length - body.size()));
            if (n < 0) {
                throw new EOFException("Connection closed in the HTTP body");
            }
            body.write(buffer, 0, n);
        }
        Object call = XmlRpcSerializer.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        // A methodResponse or fault parses to another type and is refused.
        if (!(call instanceof XmlRpcRequest)) {
            throw new XmlPullParserException("Not a methodCall");
        }
        return (XmlRpcRequest) call;
    }

    /**
     * Writes an HTTP 200 with the methodResponse for result, then closes the socket.
     */
    public void respond(Socket socket, Object result) throws IOException {
        byte[] body = XmlRpcSerializer.methodResponse(result).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Content-Length counts UTF-8 bytes, not characters.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        socket.close();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Byte-at-a-time reading leaves the body unread in the stream for the length-bounded loop.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("Connection closed in the HTTP header");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("US-ASCII");
    }
}
