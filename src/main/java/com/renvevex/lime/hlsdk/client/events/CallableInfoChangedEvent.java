package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.model.Callable;

/**
 * Event sent when the info of a callable changes.
 */
public class CallableInfoChangedEvent
{
	/**
	 * Held exactly as passed in; no copy or null check is made.
	 */
	private final Callable callable;

	public CallableInfoChangedEvent(Callable callable)
	{
		this.callable = callable;
	}

	/**
	 * @return The updated callable object.
	 */
	public Callable getCallable()
	{
		return callable;
	}
}
