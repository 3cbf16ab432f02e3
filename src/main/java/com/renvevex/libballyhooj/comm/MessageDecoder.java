/*
 * Turns a framed message back into a Message: a header block of "key: value" lines ended by a
 * blank line, then a body of exactly message-length bytes holding optionally deflated XML-RPC,
 * then, for multipart content, payloads each ended by the multipart boundary. Each step has an
 * InputStream form and a ByteBuffer form. Both forms share readUntilDelimiter and decodeXMLRPC
 * through small ReadBlock lambdas, so one byte-by-byte delimiter search and one length-checked
 * body read serve both sources. decode must run the steps in that order because each one consumes
 * the source from where the last stopped. On a ByteBuffer, a step that runs out of bytes puts the
 * position back where that step began; a streamed payload is instead relayed later into a pipe by
 * readRelayingPayload.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Message;
import com.renvevex.libballyhooj.comm.models.StatusMessage;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.librcl.PipeInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.caltetec.android.XmlRpcRequest;

/**
 * MessageDecoder
 *
 * Handles Decoding of messages based on the MessageEncoder.
 *
 */
public class MessageDecoder {
    /**
     * Upper bound of 10*1024*1024 = 10485760 bytes on both the declared message-length and the
     * inflated body; the declared length is checked before its buffer is allocated.
     */
    private final int maxMessageLength = 10*1024*1024;
    /**
     * Keys are compared after putHeader lowercases them, so a sender's "Message-Length" matches;
     * this is the only header whose value is stored as an Integer.
     */
    private final String messageLengthKey = "message-length";
    private final String encodingKey = "encoding";

    private BallyhooSerializer serializer = new BallyhooSerializer();

    /**
     * Exceptions
     */
    public static class IncompleteMessageException extends Exception {
        /**
         * Thrown when the source ends or a read fails before a complete header block, body or
         * multipart part has arrived.
         */
        public IncompleteMessageException() {
            this("Incomplete Message");
        }

        public IncompleteMessageException(String e) {
            super(e);
        }
    }

    public static class InvalidEncodingException extends Exception {
        public InvalidEncodingException() {
            this("Invalid Encoding");
        }

        public InvalidEncodingException(String e) {
            super(e);
        }
    }

    /**
     * Thrown when the bytes arrived but break the format: a required header is missing, the
     * encoding is unknown, the compressed data is bad or too large, or the XML-RPC does not
     * deserialize.
     */
    public static class MalformedMessageException extends Exception {
        public MalformedMessageException() {
            this("Malformed Message");
        }

        public MalformedMessageException(String e) {
            super(e);
        }
    }

    /**
     * Keeps reading until chunk bytes are in or read makes no progress (end of stream, or 0), so a
     * short stream gives a buffer whose limit is the count actually read; for example, 100 bytes
     * of a requested 300 give limit 100. Returns null when chunk is not positive or nothing was
     * read, and decodeXMLRPC reports that as an incomplete body.
     */
    private static ByteBuffer readStreamChunk(InputStream istream, int chunk)
            throws Exception {
        ByteBuffer availableBytes = null;
        if(chunk > 0) {
            byte[] dataBytes = new byte[chunk];
            int bytesRead = 0;
            for (int n; bytesRead < chunk && (n = istream.read(dataBytes, bytesRead, chunk - bytesRead)) > 0; ) {
                bytesRead += n;
            }
            if(bytesRead > 0) {
                availableBytes = ByteBuffer.wrap(dataBytes);
                availableBytes.position(0);
                availableBytes.limit(bytesRead);
            }
        }

        return availableBytes;
    }


    /**
     * Takes exactly chunk bytes; ByteBuffer.get throws BufferUnderflowException when fewer remain,
     * and decodeXMLRPC turns that into an IncompleteMessageException after its error block has
     * restored the position. Returns null for a chunk of zero or less.
     */
    private static ByteBuffer readBufferChunk(ByteBuffer bbuf, int chunk)
            throws Exception {
        ByteBuffer availableBytes = null;
        if(chunk > 0) {
            byte[] dataBytes = new byte[chunk];
            bbuf.get(dataBytes);
            availableBytes = ByteBuffer.wrap(dataBytes);
        }

        return availableBytes;
    }

    /**
     * The exception is ignored; the position is restored whatever the cause.
     */
    private static void resetBufferPosition(ByteBuffer bb, int lastPosition,
                                           Exception e) {
        bb.position(lastPosition);
    }

    private static void writeToPipe(PipeInputStream pipe, byte[] data) {
        pipe.write(ByteBuffer.wrap(data));
    }

    /**
     * Splits the block on CRLF and each line at its first colon only, so a value may itself hold
     * colons: "Host: a:80" gives key "host" and value "a:80".
     */
    private HashMap<String, Object> parseHeaders(byte[] buf) {
        HashMap<String, Object> retval = new HashMap<>();
        ByteBuffer hbuffer = ByteBuffer.wrap(buf);
        byte[] kvb;
        String kvs[];
        // When no further CRLF is found, readUntil on a ByteBuffer rewinds to the start of the
        // unfinished line, so that line is left for the remainder step below.
        while((kvb= readUntil(hbuffer, "\r\n")) != null) {
            kvs = new String(kvb).split(":", 2);
            putHeader(retval, kvs[0], kvs[1]);
        }

        // Try to read the remainder of the buffer, in case we didn't have a
        // new line.
        if((buf = new byte[hbuffer.limit() - hbuffer.position()]).length > 0) {
            // For "A: 1\r\nB: 2" the loop yields "A: 1", the position returns to 6 and "B: 2" is
            // read here; because getHeaders strips the closing CRLFCRLF, the last header normally
            // arrives this way.
            hbuffer.get(buf);
            kvs = new String(buf).split(":", 2);
            putHeader(retval, kvs[0], kvs[1]);
        }
        return retval;
    }

    /**
     * Keys are trimmed and lowercased and values trimmed, so "Message-Length: 42" is stored as
     * "message-length" -> 42; a later duplicate key replaces the earlier one, and a non-numeric
     * message-length throws NumberFormatException from parseInt.
     */
    private void putHeader(HashMap<String, Object> headerMap,
                                  String headerK, String headerV) {
        headerK = headerK.trim().toLowerCase();
        String sval = headerV.trim();
        Object vval;
        if(headerK.compareTo(messageLengthKey) == 0) {
            vval = Integer.parseInt(sval);
        } else {
            vval = sval;
        }
        headerMap.put(headerK, vval);
    }

    /**
     * Receives each run of bytes as soon as it is known not to be part of the delimiter.
     */
    public interface DataBlock {
        void onData(byte[] buf);
    }

    /**
     * Receives the exception that stopped a read, or null when the source simply ran out.
     */
    public interface ErrorBlock {
        void onError(Exception e);
    }

    /**
     * Source adapter: returns a buffer of the bytes read, positioned at 0, or null when nothing
     * more can be read.
     */
    public interface ReadBlock {
        ByteBuffer read(int chunk) throws Exception;
    }

    /**
     * We need to be able to refresh our buffer, on occasion, meaning that if
     * there is data in the buffer, we need to get it, hold it, and then
     * continue iterating over the input.
     *
     * So, take in a bytebuffer or an inputstream,
     * @return the bytes read before the delimiter, or null if it was not found
     */
    private byte[] readUntilDelimiter(ReadBlock rb, ErrorBlock err,
                                      DataBlock onData, String delimStr) {
        // maybeDelimBuf holds the delimiter bytes matched so far, nextDelimByte is the byte
        // expected next and delimBytesCopy holds the ones after it, so a byte that matches while
        // delimBytesCopy is already empty completes the delimiter.
        byte[] maybeDelimBuf = new byte[0];
        byte[] delimBytes = delimStr.getBytes();
        byte[] delimBytesCopy = Arrays.copyOf(delimBytes, delimBytes.length);
        byte nextByte;
        InfiniteBuffer retbuffer = new InfiniteBuffer(1024);
        byte nextDelimByte = head(delimBytesCopy);
        delimBytesCopy = tail(delimBytesCopy);
        Exception e = null;

        try {
            ByteBuffer availableBytes;
            // Reading one byte at a time means nothing past the delimiter is taken from the
            // source, so the next step reads from exactly there.
            while((availableBytes = rb.read(1)) != null) {
                nextByte = availableBytes.get();
                // Has the value matched?
                if(nextByte == nextDelimByte) {
                    // The whole delimiter has matched.
                    if(delimBytesCopy.length == 0) {
                        // Delimiter bytes are never put into retbuffer, so they are neither
                        // returned nor delivered.
                        return retbuffer.getTheRest();
                    }
                    // Remember the matched byte in case the match fails later
                    byte outData[] = new byte[maybeDelimBuf.length + 1];
                    System.arraycopy(maybeDelimBuf, 0,
                            outData, 0, maybeDelimBuf.length);
                    outData[maybeDelimBuf.length] = nextDelimByte;
                    maybeDelimBuf = outData;
                    // Advance to the next delimiter byte
                    nextDelimByte = head(delimBytesCopy);
                    delimBytesCopy = tail(delimBytesCopy);
                    continue;
                }

                // Nope, it didn't match. Collect what I have so far re: delim
                // and my byte.
                byte[] seen = new byte[maybeDelimBuf.length + 1];
                System.arraycopy(maybeDelimBuf, 0,
                        seen, 0, maybeDelimBuf.length);
                seen[maybeDelimBuf.length] = nextByte;
                // Find the shortest lead whose remainder may still start the
                // delimiter.
                int shift = 1;
                // With delimiter "aab" and input "aaab", "aa" matches, the third 'a' misses and
                // seen is "aaa"; at shift 1 the rest "aa" equals the first two delimiter bytes, so
                // only "a" is delivered and matching resumes expecting 'b', which the next byte
                // completes. With "\r\n\r\n" and input "\r\n\rX" no suffix fits, shift reaches 4
                // and all four bytes are delivered.
                while(shift < seen.length && !Arrays.equals(
                        Arrays.copyOfRange(seen, shift, seen.length),
                        Arrays.copyOf(delimBytes, seen.length - shift))) {
                    shift++;
                }
                byte[] delivery = Arrays.copyOf(seen, shift);
                retbuffer.put(delivery);

                // Is there something we'd like to deliver?
                if(onData != null) {
                    onData.onData(delivery);
                }

                // Since we had a miss, we keep only the remainder that may
                // still start the delimiter and go back to searching.
                maybeDelimBuf = Arrays.copyOfRange(seen, shift, seen.length);
                // Expected bytes restart just after the kept partial match; when nothing is kept
                // this is the whole delimiter again.
                delimBytesCopy = Arrays.copyOfRange(delimBytes,
                        maybeDelimBuf.length, delimBytes.length);
                nextDelimByte = head(delimBytesCopy);
                delimBytesCopy = tail(delimBytesCopy);

            }
        } catch(Exception ignored) {
            e = ignored;
        }

        // Reached at the end of the source with e still null, or after an exception; for a
        // ByteBuffer the callback restores the start position, and the null return tells the
        // caller the delimiter was not found.
        if(err != null) {
            err.onError(e);
        }

        return null;
    }

    /**
     * Makes a single read call: for the chunk of 1 that readUntilDelimiter asks for,
     * InputStream.read blocks until a byte arrives or returns -1, and -1 becomes null, which ends
     * the search.
     */
    private static ByteBuffer readStreamBlock(InputStream istream, int chunk)
            throws Exception {
        ByteBuffer availableBytes = null;
        if(chunk >= 0) {
            availableBytes = ByteBuffer.allocate(chunk);
            int bytesRead = istream.read(availableBytes.array(),
                availableBytes.arrayOffset(), availableBytes.limit());
            if (bytesRead >= 0) {
                availableBytes.position(0);
                availableBytes.limit(bytesRead);
            } else {
                availableBytes = null;
            }
        }

        return availableBytes;
    }

    /**
     * Same single-read behaviour as readStreamBlock.
     */
    private static ByteBuffer readStreamBlockCopy(InputStream istream, int chunk)
            throws Exception {
        ByteBuffer availableBytes = null;
        if(chunk >= 0) {
            availableBytes = ByteBuffer.allocate(chunk);
            int bytesRead = istream.read(availableBytes.array(),
                availableBytes.arrayOffset(), availableBytes.limit());
            if (bytesRead >= 0) {
                availableBytes.position(0);
                availableBytes.limit(bytesRead);
            } else {
                availableBytes = null;
            }
        }

        return availableBytes;
    }

    // Look into moving this to the read time...
    public byte[] readUntil(InputStream istream, String delimStr) {
        // No error callback is given, so a failed read and the end of the stream both just return
        // null.
        return readUntilDelimiter(
            chunkSize -> readStreamBlockCopy(istream, chunkSize),
            null,
            null, delimStr
        );
    }

    /**
     * Reads a chunk from a ByteBuffer for the ByteBuffer version of read until
     */
    private static ByteBuffer readBufferBlock(ByteBuffer bb, int chunk)
            throws Exception {
        // Only reached with a chunk of 1 from readUntilDelimiter; returning null once bb is
        // drained ends the search.
        ByteBuffer availableBytes = null;
        if(bb.hasRemaining()) {
            availableBytes = ByteBuffer.allocate(chunk);
            bb.get(availableBytes.array(),
                availableBytes.arrayOffset(), availableBytes.limit());
            availableBytes.position(0);
        }

        return availableBytes;
    }

    private static void resetBufferPositionOnError(ByteBuffer bb, int position,
                                            Exception e) {
        // If there is an error, we need to reset the position as though we
        // hadn't touched the buffer yet.
        bb.position(position);
    }

    public byte[] readUntil(ByteBuffer bb, String delimStr) {
        // Captured before the search so that a missing delimiter leaves bb as it was, for example
        // a header block whose blank line has not arrived yet.
        int lastPosition = bb.position();
        return readUntilDelimiter(
             chunkSize -> readBufferBlock(bb, chunkSize),
             error -> resetBufferPositionOnError(bb, lastPosition, error),
             null, delimStr
        );
    }

    /**
     * Returns a copy without the first byte; null or one-byte input gives an empty array.
     */
    public byte[] tail(byte[] buf) {
        if(buf == null || buf.length <= 1) {
            return new byte[0];
        }

        return Arrays.copyOfRange(buf, 1, buf.length);
    }

    /**
     * Returns 0 for null or empty input.
     */
    public byte head(byte[] buf) {
        return buf != null && buf.length > 0 ? buf[0] : 0;
    }

    /**
     * Reads the multipart payloads that follow the message body.
     */
    public void readMultipartPayloads(Message message, InputStream is)
            throws MalformedMessageException, IncompleteMessageException {
        // Only content-type "multipart", in any case, carries payloads; a missing or different
        // type leaves the message's streams unchanged.
        String ctype = (String)message.getValue("content-type");
        if(ctype == null) {
            return;
        }

        if(ctype.compareToIgnoreCase("multipart") != 0) {
            return;
        }

        String delim = (String) message.getValue("multipart-boundary");
        if(delim == null) {
            throw new MalformedMessageException(
                "Missing Multipart-Boundary header");
        }

        // Without a stream id every part is already in the input, each followed by the boundary
        // just as encodeMultipartPayloads writes them; parts are read into memory until the input
        // ends.
        if(!message.hasStreamId()) {
            List<InputStream> istreams = new ArrayList<>();
            Exception[] failure = new Exception[1];
            // Read each part up to its boundary
            byte[] dat;
            // The error block also runs with null at a normal end of input, so failure[0] is
            // non-null only after an actual exception.
            while ((dat = readUntilDelimiter(chunkSize -> readStreamBlockCopy(is, chunkSize),
                    error -> failure[0] = error, null, delim)) != null) {
                istreams.add(new ByteArrayInputStream(dat));
            }
            // A read that failed is not the end of the parts.
            if (failure[0] != null) {
                throw new IncompleteMessageException("Failed reading multipart payloads");
            }

            InputStream[] streams = new InputStream[istreams.size()];
            istreams.toArray(streams);
            message.setStreams(streams);
        } else {
            // With a stream id the payload comes later: one empty pipe is attached now, and
            // readRelayingPayload fills it.
            message.setStreams(new InputStream[] {new PipeInputStream()});
        }
    }

    /**
     * Reads the multipart payloads that follow the message body.
     */
    public void readMultipartPayloads(Message message, ByteBuffer bb)
            throws MalformedMessageException, IncompleteMessageException {
        String ctype = (String)message.getValue("content-type");
        if(ctype == null) {
            return;
        }

        if(ctype.compareToIgnoreCase("multipart") != 0) {
            return;
        }

        String delim = (String) message.getValue("multipart-boundary");
        if(delim == null) {
            throw new MalformedMessageException(
                "Missing Multipart-Boundary header");
        }

        // Unlike the stream form, this one does not check the stream id; every part must already
        // be in the buffer.
        List<InputStream> istreams = new ArrayList<>();
        // Read each part up to its boundary
        byte[] dat;
        // On the final miss readUntil rewinds to the start of the unfinished part, so bytes left
        // over mean a part without its closing boundary; for example, a trailing "abc" leaves
        // position below limit.
        while((dat = readUntil(bb, delim)) != null) {
            istreams.add(new ByteArrayInputStream(dat));
        }

        // If we didn't get a complete message, we're out of luck.
        if(bb.position() != bb.limit()) {
            throw new IncompleteMessageException(
                    "Reached end before finding multipart boundary");
        }

        InputStream[] streams = new InputStream[istreams.size()];
        istreams.toArray(streams);
        message.setStreams(streams);
    }

    /**
     * Relays the streamed payload from the input into the message's pipe.
     */
    public void readRelayingPayload(Message message, InputStream is) {

        // Runs only when readMultipartPayloads attached a pipe for a streamed payload; in every
        // other case one of these guards returns without reading.
        if(!message.hasStreamId()) {
            return;
        }

        if(!message.hasStreams()) {
            return;
        }

        final InputStream payload = message.getStreams()[0];
        if(!(payload instanceof PipeInputStream)) {
            return;
        }

        String delim = (String) message.getValue("multipart-boundary");
        if (delim == null) {
            return;
        }

        // Pass everything up to the boundary on to the pipe
        PipeInputStream pipe = (PipeInputStream)payload;
        try {
            // onData passes each run of bytes to the pipe once it is known not to start the
            // boundary, so the reader gets data while it is still arriving; bytes after the
            // boundary stay in is.
            readUntilDelimiter(
                chunkSize -> readStreamBlock(is, chunkSize),
                error -> {
                    // A failed read reaches the pipe's reader as an error, not as a clean end.
                    if (error != null) pipe.writeException2(error.toString());
                },
                data -> writeToPipe(pipe, data),
                delim
            );
        } finally {
            // End-of-file is written in every case (found boundary, end of input or error), so the
            // pipe's reader is not left waiting for more.
            pipe.writeEof();
        }
    }

    /**
     * Picks the message type from the decoded body: an XML-RPC call becomes a Request of method
     * name and parameters, a BallyhooException becomes a StatusMessage of its code and text, and
     * anything else becomes a Response around the value. Every header is copied in under its
     * lowercased key, which is how the multipart steps later find content-type and
     * multipart-boundary.
     */
    public Message buildTransmittable(Object requestBody,
                                          HashMap<String, Object> headers) {
        if(requestBody instanceof XmlRpcRequest) {
            XmlRpcRequest xmlrpcRequest = (XmlRpcRequest)requestBody;
            Message message = new Request(xmlrpcRequest.getMethodName(),
                    xmlrpcRequest.getParams().toArray());
            for(Map.Entry<String, Object> e : headers.entrySet()) {
                message.putValue(e.getKey(), e.getValue());
            }

            return message;
        } else if (requestBody instanceof BallyhooException) {
            BallyhooException e = (BallyhooException)requestBody;
            Message message =
                    new StatusMessage(e.getErrorCode(), e.getMessage());

            for(Map.Entry<String, Object> entry : headers.entrySet()) {
                message.putValue(entry.getKey(), entry.getValue());
            }
            return message;
        }

        Message message = new Response<>(requestBody);
        for (Map.Entry<String, Object> e : headers.entrySet()) {
            message.putValue(e.getKey(), e.getValue());
        }

        return message;
    }

    /**
     * @param is
     * @return The decoded message
     * @throws IncompleteMessageException
     * @throws MalformedMessageException
     */
    public Message decode(InputStream is)
        throws IncompleteMessageException, MalformedMessageException {
        // The order is fixed because each step consumes is from where the previous one stopped:
        // headers through the blank line, then exactly message-length body bytes, then any
        // multipart parts.
        HashMap<String, Object> headers = getHeaders(is);

        // Validate message
        if(!headers.containsKey(messageLengthKey)) {
            throw new MalformedMessageException("Missing Message-Length header");
        }

        Object requestObject = decodeXMLRPC(is, headers);
        Message message = buildTransmittable(requestObject, headers);
        // For a streamed payload this only attaches the pipe; the caller still has to call
        // readRelayingPayload with the same stream.
        readMultipartPayloads(message, is);
        return message;
    }

    /**
     *
     * @param is
     * @return The decoded message
     * @throws IncompleteMessageException
     * @throws MalformedMessageException
     */
    public Message decode(ByteBuffer is)
            throws IncompleteMessageException, MalformedMessageException {
        // If a later step fails, the position stays just after the header block, because only the
        // step that failed restores its own start.
        HashMap<String, Object> headers = getHeaders(is);

        // Validate message
        if(!headers.containsKey(messageLengthKey)) {
            throw new MalformedMessageException("Missing Message-Length header");
        }

        Object requestObject = decodeXMLRPC(is, headers);
        Message message = buildTransmittable(requestObject, headers);
        readMultipartPayloads(message, is);

        return message;
    }
    /*
    * Decompress a message based on the current encoding
    *
    * @TODO - Investigate using Inflate/Deflate streams for space capabilities
    *
    */
    public String decodeMessage(byte[] message, MessageEncoding encoding)
            throws MalformedMessageException {
        // The output buffer starts at the compressed length and grows as 1024-byte pieces are
        // inflated.
        if(encoding == MessageEncoding.DEFLATE) {
            Inflater inflater;
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream(message.length);
            try {
                inflater = new Inflater();
                inflater.setInput(message);
                byte[] factbuffer = new byte[1024];
                while(!inflater.finished()) {
                    int bsize = inflater.inflate(factbuffer);
                    // Truncated or incomplete data would never finish
                    if(bsize == 0 && (inflater.needsInput() ||
                            inflater.needsDictionary())) {
                        throw new MalformedMessageException(
                                "Error deflating");
                    }
                    // Written as a subtraction so the sum cannot overflow: with 10485000 bytes
                    // already out and 1024 more, 1024 > 10485760 - 10485000 = 760, so the message
                    // is rejected.
                    if(bsize > maxMessageLength - bos.size()) {
                        throw new MalformedMessageException(
                                "Message too large");
                    }
                    bos.write(factbuffer, 0, bsize);
                }

                return bos.toString(encoding.getCharset());
            } catch(DataFormatException | IOException e) {
                throw new MalformedMessageException(
                        "Error deflating");
            } finally {
                Utils.closeQuietly(bos);
            }
        }

        // By default, use UTF-8
        try {
            // Every encoding other than DEFLATE ends here; Java always supports UTF-8, so the
            // catch below does not run.
            return new String(message, "UTF-8");
        } catch(UnsupportedEncodingException ignored) {
            // by definition
            return "";
        }
    }

    /*
    * Decode an xmlrpc message
    *
    * @return The deserialized xmlrpc object
    * @raise MalformedMessageException
    */
    public Object decodeXMLRPC(ReadBlock rb, ErrorBlock eb,
                               HashMap<String, Object> headers)
        throws MalformedMessageException, IncompleteMessageException {
        // Callers must supply message-length as an Integer, which putHeader stores and decode
        // checks for before calling.
        Integer mlength = (Integer)headers.get(messageLengthKey);

        // Make sure we aren't doing anything stupid
        if(mlength > maxMessageLength) {
            throw new MalformedMessageException("Message too large");
        }

        try {
            byte[] buf;
            ByteBuffer availableBytes;
            // The whole body is requested at once; a zero or negative length makes both readers
            // return null, so an empty body is reported as incomplete.
            availableBytes = rb.read(mlength);
            if(availableBytes == null) {
                throw new IncompleteMessageException(
                    "Part 2 payload not complete");
            }

            // A buffer that is exactly its backing array (offset 0, position 0, limit equal to
            // capacity) is used without copying; a short stream read, such as limit 100 of
            // capacity 300, is copied out to its 100 bytes.
            if(!availableBytes.hasArray() || availableBytes.arrayOffset() != 0 ||
                    availableBytes.position() != 0 ||
                    availableBytes.limit() != availableBytes.capacity()) {
                buf = new byte[availableBytes.remaining()];
                availableBytes.get(buf);
            } else {
                buf = availableBytes.array();
            }

            // A null from getEncoding rejects the message as malformed.
            MessageEncoding encoding =
                MessageEncoding.getEncoding((String) headers.get(encodingKey));
            if(encoding == null) {
                throw new MalformedMessageException("Invalid encoding");
            }

            String decoded = decodeMessage(buf, encoding);
            Object obj = serializer.deserialize(decoded);
            if(obj == null) {
                throw new MalformedMessageException("Invalid xmlrpc");
            }

            return obj;
        } catch(Exception e) {
            // The error block runs before the rethrow, so a ByteBuffer source is rewound even for
            // malformed content; any other exception, such as BufferUnderflowException, becomes an
            // IncompleteMessageException.
            if(eb != null) {
                eb.onError(e);
            }

            if(e instanceof IncompleteMessageException) {
                throw (IncompleteMessageException)e;
            }

            if(e instanceof MalformedMessageException) {
                throw (MalformedMessageException)e;
            }

            throw new IncompleteMessageException("Part 2 payload not complete");
        }
    }

    /*
    * Decode an xmlrpc message
    *
    * @return The deserialized xmlrpc object
    * @raise MalformedMessageException
    */
    public Object decodeXMLRPC(InputStream is, HashMap<String, Object> headers)
        throws MalformedMessageException, IncompleteMessageException {
        // readStreamChunk loops over short reads, so a body that arrives in several pieces is
        // still gathered into one buffer.
        return decodeXMLRPC(chunkSize -> readStreamChunk(is, chunkSize),
            null, headers);
    }

    public Object decodeXMLRPC(ByteBuffer buf, HashMap<String, Object> headers)
            throws MalformedMessageException, IncompleteMessageException {
        // Position just before the body; any failure while reading or decoding puts it back here.
        final int lastPosition = buf.position();
        return decodeXMLRPC(chunkSize -> readBufferChunk(buf, chunkSize),
            error -> resetBufferPosition(buf, lastPosition, error), headers);
    }


    /*
    * Parse headers from stream
    *
    * @return Hash headers read
    * @raise IncompleteMessageException
    */
    public HashMap<String, Object> getHeaders(InputStream is)
            throws IncompleteMessageException {
        // The returned bytes exclude the CRLFCRLF terminator, which is still consumed from is, so
        // the body read starts right after it.
        byte[] buf = readUntil(is, "\r\n\r\n");
        if(buf == null) {
            throw new IncompleteMessageException("Incomplete headers");
        }

        return parseHeaders(buf);
    }

    /*
    * Parse headers from ByteBuffer
    *
    * @return Hash headers read
    * @raise IncompleteMessageException
    */
    public HashMap<String, Object> getHeaders(ByteBuffer buf)
            throws IncompleteMessageException {
        // On a miss readUntil rewinds buf, so a partial header block can be decoded again once
        // more bytes are in the buffer.
        byte[] hbuf = readUntil(buf, "\r\n\r\n");
        if(hbuf == null) {
            throw new IncompleteMessageException("Incomplete headers");
        }

        return parseHeaders(hbuf);
    }

}
