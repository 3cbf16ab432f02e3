/*
 * Canceled video request event that adds a timeout flag to HLSessionEvent. Every constructor sets
 * the flag false except the one built from a CancelVideoRequestEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

public class OnSessionVideoRequestCanceledBallyhooEvent extends HLSessionEvent
{
	private final boolean timeout;

	public OnSessionVideoRequestCanceledBallyhooEvent()
	{
		super( null );
		this.timeout = false;
	}

	public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo info)
	{
		super(info);
		this.timeout = false;
	}

	public OnSessionVideoRequestCanceledBallyhooEvent(HLVideoEntryInfo info, Throwable error)
	{
		super(info, error);
		this.timeout = false;
	}

	/**
	 * Copies the entry info and the timeout flag from the given event; the error stays null
	 * because the one-argument super constructor supplies none.
	 */
	public OnSessionVideoRequestCanceledBallyhooEvent(CancelVideoRequestEvent event)
	{
		super(event.getGaldrVideoEntryInfo());
		timeout = event.isTimeout();
	}

	public boolean isTimeout() {
		return timeout;
	}
}
