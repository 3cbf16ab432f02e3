/*
 * Event with no fields; subscribers react to its type alone.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

public class UserPermissionsUpdatedEvent {
}
