/*
 * A fieldless marker event; its type alone is the message.
 */
package com.renvevex.lime.hlsdk.client.events;

public class OnGlobalRefreshStartedEvent {
}
