/*
 * Builds the wire form that MessageDecoder reads: "key: value" headers closed by a blank line, the
 * deflated XML-RPC body whose length goes in Message-Length, then payloads each followed by the
 * fixed boundary. encode returns the whole frame in memory. encodeStream builds the same frame on
 * a background thread and returns the reading end of a pipe, so a streamed payload can follow the
 * frame without being held in memory. Both paths go through encodeTransmittable, which also writes
 * the framing headers into the message itself.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Message;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

import org.caltetec.android.XMLRPCFault;

import timber.log.Timber;

/**
 * MessageEncoder
 *
 * Will be used to `send` and `respond` to a request.
 */
public class MessageEncoder {
    /**
     * Written after every payload and sent as Multipart-Boundary; the decoder splits parts on this
     * exact byte sequence, so a payload containing it would be split at that point.
     */
    private static final String boundary = "-----xvc342";
    private final ConnectionConfiguration configuration;
    private BallyhooSerializer serializer = new BallyhooSerializer();

    public MessageEncoder(final ConnectionConfiguration connectionConfiguration) {
        super();
        configuration = connectionConfiguration;
    }

    /**
     * Headers are set before encodeHeaders runs because the header block is serialized from
     * getValues; Message-Length must be the compressed size, since the decoder reads exactly that
     * many body bytes.
     */
    private ByteArrayOutputStream encodeTransmittable(Message transmittable,
                                                      String encodedXmlrpcConverted)
        throws IOException {
        ByteArrayOutputStream encodedMessage = null;
        ByteArrayOutputStream theEnd = null;
        ByteArrayOutputStream requestContents = null;

        try {
            requestContents = compressDeflate(encodedXmlrpcConverted);

            transmittable.putValue(
                "Message-Length", "" + requestContents.size()
            );
            transmittable.putValue(
                "Encoding", MessageEncoding.DEFLATE.name()
                    .toLowerCase(Locale.US)
            );
            // Send the api key.
            transmittable.putValue(
                "x-torvator-api-key",
                configuration.getApiKey()
            );

            // @TODO - Send the user agent.
            if(transmittable.isStreaming()) {
                transmittable.putValue("Content-Type", "multipart");
                transmittable.putValue("Multipart-Boundary", boundary);
            } else {
                transmittable.putValue("Content-Type", "message");
            }

            // Use the accumulator
            encodedMessage = encodeHeaders(transmittable.getValues());

            // Append the compressed body after the headers.
            requestContents.writeTo(encodedMessage);

            // With a stream id the payload is left out here, and encodeInBackground appends it
            // after this frame.
            if(!transmittable.hasStreamId()) {
                theEnd = encodeMultipartPayloads(transmittable.getStreams());
                theEnd.writeTo(encodedMessage);
            }
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
            // its bytes.
            Utils.closeQuietly(encodedMessage);
            Utils.closeQuietly(theEnd);
            Utils.closeQuietly(requestContents);
        }

        return encodedMessage;
    }

    private ByteArrayOutputStream compressDeflate(String message)
            throws IOException {
        return compressMessage(message, MessageEncoding.DEFLATE);
    }

    /**
     * Each entry becomes "key: value\r\n", and the extra CRLF after them forms the CRLFCRLF that
     * getHeaders searches for.
     */
    private ByteArrayOutputStream encodeHeaders(Map values) throws IOException {
        ByteArrayOutputStream encodedHeaders = new ByteArrayOutputStream();
        try {
            for (Object o : values.entrySet()) {
                Map.Entry<String, Object> e = (Map.Entry) o;
                String headerStr = e.getKey() + ": " + e.getValue();
                writeString(headerStr, encodedHeaders);
                writeString("\r\n", encodedHeaders);
            }
            // Finish with final \r\n
            writeString("\r\n", encodedHeaders);

        } finally {
            Utils.closeQuietly(encodedHeaders);
        }

        return encodedHeaders;
    }

    private ByteArrayOutputStream encodeMultipartPayloads(
            InputStream[] payloads)
            throws IOException {
        // Each stream is copied whole and then followed by the boundary, so n payloads give n
        // boundaries and no payloads give empty output.
        ByteArrayOutputStream multiparts = new ByteArrayOutputStream();
        try {
            // For each payload, encode it
            for (InputStream stream : payloads) {
                Utils.transferTo(stream, multiparts);
                writeString(boundary, multiparts);
            }
        } finally {
            // Close the output stream
            Utils.closeQuietly(multiparts);
        }
        return multiparts;
    }

    private void pipeStream(InputStream stream, OutputStream output) {
        int bytesRead;
        int bytesToRead;
        byte[] transferBuffer = new byte[16*1024];
        // available() sizes each read, up to the 16 KiB buffer; when it reports 0, a one-byte read
        // blocks until data arrives instead of looping on empty reads. The loop ends when read
        // returns -1, and each piece is flushed so the pipe's reader sees it at once.
        try {
            // this should probably be a pipe, but until we need it, we will
            // just wrap and stream for now.
            while ((bytesToRead = stream.available()) >= 0 &&
                (bytesRead = stream.read(transferBuffer, 0,
                    (bytesToRead = ((bytesToRead != 0) ? Math.min(bytesToRead,
                        transferBuffer.length) : 1)))) >= 0) {
                output.write(transferBuffer, 0, bytesRead);
                output.flush();
            }
        } catch(Exception e) {
            Timber.e(e);
            // Rethrown unchecked so that encodeInBackground's catch records it as the failure.
            throw new RuntimeException(e);
        }
    }
    
    private void writeString(final String input, final OutputStream os) throws IOException {
        byte buf[] = input.getBytes("UTF-8");
        os.write(buf, 0, buf.length);
    }

    /**
     * PipedInputStream and PipedOutputStream must be used from different threads, and the writer
     * blocks when the pipe's buffer is full until the reader drains it, so a new thread writes the
     * frame while the caller reads.
     */
    private InputStream encodeInBackground(Message apiResponse,
            String response)
            throws IOException {
        Runnable runnable;
        Thread t;
        PipedOutputStream pipedOutputStream = new PipedOutputStream();
        // A failure is told to the reader as an IOException, not as the end of the stream that
        // closing the pipe gives.
        final AtomicReference<Exception> failure = new AtomicReference<>();
        InputStream pipedInput = new PipedInputStream(pipedOutputStream) {
            @Override
            public synchronized int read() throws IOException {
                int c = super.read();
                // Checked after each single-byte read, so once a failure is recorded that read
                // throws, including the read that would otherwise see -1 when the pipe closes.
                if (failure.get() != null) {
                    throw new IOException("failed to encode stream", failure.get());
                }
                return c;
            }
        };

        runnable = new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream encodedMessage = new ByteArrayOutputStream();
                try {
                    encodedMessage =
                        MessageEncoder.this.encodeTransmittable(apiResponse, response);
                    encodedMessage.writeTo(pipedOutputStream);

                    // Only the first stream of a streamed message is sent, followed by the
                    // boundary that readRelayingPayload stops at.
                    if(apiResponse.hasStreamId()) {
                        if(apiResponse.hasStreams()) {
                            InputStream istream = apiResponse.getStreams()[0];
                            try {
                                pipeStream(istream, pipedOutputStream);
                                writeString(boundary, pipedOutputStream);
                            } finally {
                                Utils.closeQuietly(istream);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    Timber.e(ignored,"failed to encode stream");
                    // Set in the catch, which finishes before the finally closes the pipe, so the
                    // failure is visible no later than the end of the stream.
                    failure.set(ignored);
                } finally {
                    Utils.closeQuietly(encodedMessage);
                    Utils.closeQuietly(pipedOutputStream);
                }
            }
        };

        t = new Thread(runnable);
        t.start();
        return pipedInput;
    }

    /*
    * Compress a message
    *
    * @TODO - Investigate using Inflate/Deflate streams for space capabilities
    *
    */
    public ByteArrayOutputStream compressMessage(String message,
                                                 MessageEncoding compression) throws IOException {
        ByteArrayOutputStream compress = new ByteArrayOutputStream();
        Deflater compresso;
        byte[] buf;

        try {
            // A compression value that matches neither case leaves the output empty.
            switch(compression) {
                case TEXT:
                    buf = message.getBytes(compression.getCharset());
                    compress.write(buf);
                    break;
                case DEFLATE:
                    buf = new byte[1024];
                    byte[] input = message.getBytes(compression.getCharset());
                    compresso = new Deflater();
                    compresso.setInput(input);
                    // finish() marks the input complete so that deflate runs until finished();
                    // end() frees the Deflater's native memory.
                    compresso.finish();

                    while(!compresso.finished()) {
                        int nadded = compresso.deflate(buf);
                        compress.write(buf, 0, nadded);
                    }

                    compress.close();
                    compresso.end();
                    break;
            }
        } finally {
            Utils.closeQuietly(compress);
        }

        return compress;
    }

    /**
     * A status is sent as an XML-RPC fault response carrying its message and code.
     */
    public ByteBuffer encode(StatusMessage message) throws IOException {
        XMLRPCFault xmlrpcResponse = new XMLRPCFault(
        message.getMessage(), message.getCode()
        );
        return ByteBuffer.wrap(encodeTransmittable(
            message,
            serializer.serialize_response(
                xmlrpcResponse
            )
        ).toByteArray());
    }

    /**
     * A request is serialized as an XML-RPC call from its URL and arguments.
     */
    public ByteBuffer encode(Request message) throws IOException {
        return ByteBuffer.wrap(
            encodeTransmittable(
                message,
                serializer.serialize(
                    message.getUrl(), message.getArgs()
                )
            ).toByteArray()
        );
    }

    /**
     * A response is serialized from its body as an XML-RPC response.
     */
    public ByteBuffer encode(Response response) throws IOException {
        return ByteBuffer.wrap(
        encodeTransmittable(
            response,
            serializer.serialize_response(response.getBody())
        ).toByteArray()
    );
    }

    /**
     * Produces the same frames as encode, but delivered through encodeInBackground's pipe so that
     * a streamed payload can follow.
     */
    public InputStream encodeStream(StatusMessage message) throws IOException {
        XMLRPCFault xmlrpcResponse = new XMLRPCFault(
        message.getMessage(), message.getCode()
        );
        return encodeInBackground(
        message, serializer.serialize_response(xmlrpcResponse)
    );
    }

    public InputStream encodeStream(Request message) throws IOException {
        return encodeInBackground(message,
            serializer.serialize(message.getUrl(), message.getArgs()));
    }

    public InputStream encodeStream(Response response) throws IOException {
    return encodeInBackground(
            response, serializer.serialize_response(response.getBody())
    );
    }

}
