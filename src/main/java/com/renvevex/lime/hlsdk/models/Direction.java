/*
 * Marks something as incoming to this client or outgoing from it.
 */
package com.renvevex.lime.hlsdk.models;

public enum Direction {
    INCOMING,
    OUTGOING
}
