/*
 * Starts XmlRpcTestServer with an intent and talks to it over a raw socket. call builds a
 * methodCall body, post sends it as an HTTP/1.1 POST to /RPC2 on port 8888, and rpc checks the
 * status line and parses the value after the headers. The test covers add with i4 and int, a
 * single argument, a string argument, the test method and an unknown method. It always posts a
 * body that does not parse, to end the server's loop.
 */
package org.caltetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.caltetec.android.XmlRpcSerializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** X1: the service, started by an intent, answers XML-RPC over HTTP on port 8888. */
@RunWith(RobolectricTestRunner.class)
public class XmlRpcTestServerTest {

    private static String call(String method, String params) {
        return "<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>" + params
                + "</params></methodCall>";
    }

    private static String post(String body, boolean awaitReply) throws Exception {
        // A refused connection is retried every 50 ms for up to 10 seconds, since the listening
        // socket may not be open yet when startCommand returns.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8888)) {
                socket.setSoTimeout(10_000);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("POST /RPC2 HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\nContent-Length: "
                        + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
                // Reading to end of stream needs the server to close the connection after
                // replying; with awaitReply false, nothing is read.
                return awaitReply ? new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static Object rpc(String method, String params) throws Exception {
        String reply = post(call(method, params), true);
        // Everything before the first CRLF is the status line, and the body starts after the blank
        // line, CRLF CRLF, hence the +4.
        assertEquals("HTTP/1.1 200 OK", reply.substring(0, reply.indexOf("\r\n")));
        return XmlRpcSerializer.parse(reply.substring(reply.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void startedByAnIntentItAnswersXmlRpcOnPort8888() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XmlRpcTestServer.class);
        Robolectric.buildService(XmlRpcTestServer.class, intent).create().startCommand(0, 1);
        try {
            String two = "<param><value><i4>2</i4></value></param>";
            String three = "<param><value><int>3</int></value></param>";
            assertEquals(5, rpc("add", two + three));
            assertNull(rpc("add", "<param><value><int>1</int></value></param>"));
            assertNull(rpc("add", "<param><value><string>a</string></value></param>" + two));
            assertArrayEquals(new Object[] {"String", 1, false}, (Object[]) rpc("test", ""));
            assertNull(rpc("other", two));
        } finally {
            // a call that doesn't parse ends the service's loop
            post("<stop/>", false);
        }
    }
}
