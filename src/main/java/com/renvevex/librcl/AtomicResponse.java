package com.renvevex.librcl;

/**
 * <p>
 * Defines a response that is matched against a sent request.
 * </p>
*/
public interface AtomicResponse
extends MessageInfo {

}
