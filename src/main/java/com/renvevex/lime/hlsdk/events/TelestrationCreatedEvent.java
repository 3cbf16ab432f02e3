/*
 * Event with no fields; its type alone is the whole message.
 */
package com.renvevex.lime.hlsdk.events;

public class TelestrationCreatedEvent {
}
