/*
 * Three connection states as plain constants, with no further detail attached.
 */
package com.renvevex.lime.hlsdk.client.model;

public enum HLConnectionStatus {
    CONNECTING,
    CONNECTED,
    ERROR
}
