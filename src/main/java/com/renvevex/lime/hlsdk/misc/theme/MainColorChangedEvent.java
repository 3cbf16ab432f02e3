/*
 * Event with no fields; its type alone tells subscribers what happened.
 */
package com.renvevex.lime.hlsdk.misc.theme;

public class MainColorChangedEvent {
}
