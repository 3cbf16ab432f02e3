package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * Event sent when we get a contact request. This would be an incoming request if partner
 * requested the user, and an outgoing request if user requested the partner.
 */
public class ContactRequestEvent
{
	private final ContactRequest contactRequest;
	/**
	 * Incoming if the partner asked the user, outgoing if the user asked the partner; read it
	 * before acting on the request.
	 */
	private final Direction direction;

	/**
	 * Neither argument is null-checked.
	 */
	public ContactRequestEvent(ContactRequest contactRequest, Direction direction)
	{
		this.contactRequest = contactRequest;
		this.direction = direction;
	}

	/**
	 * @return The contact request object that was received.
	 */
	public ContactRequest getContactRequest()
	{
		return contactRequest;
	}

	/**
	 * @return Direction of the contact request that was received.
	 */
	public Direction getDirection()
	{
		return direction;
	}
}
