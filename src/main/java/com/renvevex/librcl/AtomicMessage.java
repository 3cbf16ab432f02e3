package com.renvevex.librcl;

/**
 * <p>
 * Defines an incoming message that may be atomic and is checked for
 * duplicates.
 * </p>
 */
public interface AtomicMessage 
extends MessageInfo {

}
