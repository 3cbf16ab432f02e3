/*
 * Feeds XmlRpcConnection.readRequest one end of a real loopback socket pair. The first test sends
 * the headers and 100 body bytes, then the rest from another thread 200 ms later, so the reader
 * must keep reading up to content-length. It checks struct, array, untyped, escaped, boolean,
 * double and base64 params. The second test declares lengths the body never reaches, one at the
 * int maximum and one past int range, then closes the output and expects an IOException.
 */
package org.caltetec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** X1's parser: struct, array, untyped and escaped params from a body that arrives in two parts. */
@RunWith(RobolectricTestRunner.class)
public class XmlRpcConnectionTest {

    @Test
    public void readsStructAndArrayParamsFromABodySplitAcrossWrites() throws Exception {
        String body = "<?xml version=\"1.0\"?>\n<methodCall>\n  <methodName>put</methodName>\n  <params>\n"
                + "    <param><value>\n      <struct>\n"
                + "        <member><name>id</name><value><int>7</int></value></member>\n"
                + "        <member><name>tags</name><value><array><data>\n"
                + "          <value>plain &amp; untyped</value><value><boolean>1</boolean></value>"
                + "<value><double>1.5</double></value>\n"
                + "        </data></array></value></member>\n"
                + "      </struct>\n    </value></param>\n"
                + "    <param><value><base64>aGk=</base64></value></param>\n"
                + "  </params>\n</methodCall>\n";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 and a backlog of 1 on loopback: the client connects before accept runs, which the
        // listen queue allows, and accept then returns the server's end.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                Socket server = listener.accept()) {
            OutputStream out = client.getOutputStream();
            out.write(("POST / HTTP/1.0\r\ncontent-length: " + bytes.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // Only 100 bytes go first, so a single read cannot see the whole body; the header's
            // lowercase content-length must still be recognised.
            out.write(bytes, 0, 100);
            out.flush();
            // The 200 ms sleep leaves readRequest already waiting for the rest of the body before
            // the remaining bytes are written.
            Thread writer = new Thread(() -> {
                try {
                    Thread.sleep(200);
                    out.write(bytes, 100, bytes.length - 100);
                    out.flush();
                } catch (Exception ignored) {
                    // the read below fails instead
                }
            });
            writer.start();

            XmlRpcRequest request = new XmlRpcConnection().readRequest(server);
            // Joined so that the writer has finished before the sockets close at the end of the
            // try.
            writer.join();

            assertEquals("put", request.getMethodName());
            ArrayList<Object> params = request.getParams();
            assertEquals(2, params.size());
            Map<?, ?> struct = (HashMap<?, ?>) params.get(0);
            assertEquals(7, struct.get("id"));
            // The untyped value reads as a string with its &amp; unescaped, and boolean 1 reads as
            // true.
            assertArrayEquals(new Object[] {"plain & untyped", true, 1.5}, (Object[]) struct.get("tags"));
            // The base64 param arrives as a byte array.
            assertEquals("[104, 105]", Arrays.toString((byte[]) params.get(1)));
        }
    }

    @Test
    public void aLengthTheBodyDoesNotHaveIsRefused() throws Exception {
        // 2147483647 is Integer.MAX_VALUE and 99999999999 overflows int, while the body that
        // follows is only the 12 characters of <methodCall>.
        for (String length : new String[] {"2147483647", "99999999999"}) {
            try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                    Socket server = listener.accept()) {
                client.getOutputStream().write(("POST / HTTP/1.0\r\ncontent-length: " + length
                        + "\r\n\r\n<methodCall>").getBytes(StandardCharsets.US_ASCII));
                // Shutting down output gives the reader end of stream, so it fails rather than
                // waiting for bytes that never come.
                client.shutdownOutput();

                assertThrows(IOException.class, () -> new XmlRpcConnection().readRequest(server));
            }
        }
    }
}
