package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;
import com.renvevex.lime.hlsdk.models.Direction;

/**
 * Event sent when the contact requests have been updated.
 */
public class ContactRequestsUpdatedEvent extends SuccessOrErrorEvent
{
	private final Direction direction;

	/**
	 * Success form: calls the base event's no-argument constructor.
	 */
	public ContactRequestsUpdatedEvent(Direction direction)
	{
		this.direction = direction;
	}

	/**
	 * Failure form: the direction is still kept, so listeners know which list failed.
	 */
	public ContactRequestsUpdatedEvent(Throwable error, Direction direction)
	{
		super(error);
		this.direction = direction;
	}

	/**
	 * @return Direction of the contact requests that were updated.
	 */
	public Direction getDirection()
	{
		return direction;
	}
}
