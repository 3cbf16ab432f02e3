/*
 * Three log levels as plain constants, from debug through info to error.
 */
package com.renvevex.lime.hlsdk.client.model;

public enum LogLevel {
    DEBUG,
    INFO,
    ERROR
}
