/*
 * No fields or methods; only the type of an instance carries meaning.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class ParticipantUpdatedEvent {
}
