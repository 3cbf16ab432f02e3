package com.renvevex.librcl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <p>
 * This interface describes a callback that is notified upon
 * the results of an async request sent with
 * {@link ReliableConnection#sendStream(InputStream, int, int, ResponseCallback)} or
 * {@link ReliableConnection#sendBuffer(ByteBuffer, int, int, boolean, ResponseCallback)}.
 * </p>
 */
public interface ResponseCallback {

	/**
	 * <p>
	 * This method is called when the given request fails.
	 * </p>
	 * 
	 * @param uid the unique ID for the request
	 * @param reason the completion status describing the reason for
	 * the message non-completion
	 */
	void handleFailure(long uid, CompletionStatus reason);

	/**
	 * <p>
	 * This method is called when a streamed response is sent from the
	 * other end.
	 * </p>
	 *  
	 * @param uid the unique ID of the request
	 * @param resp the stream reader of the response content
	 */
	void handleResponse(long uid, InputStream resp);

	/**
	 * <p>
	 * This method is called when a buffered response is sent back from
	 * the other end.
	 * </p>
	 * 
	 * @param uid the unique ID of the request
	 * @param resp the buffered response
	 */
	void handleResponse(long uid, ByteBuffer resp);
}
