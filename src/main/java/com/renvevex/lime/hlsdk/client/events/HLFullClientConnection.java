/*
 * Carries a connection status in an event object; the constructor stores it and getStatus returns
 * it unchanged.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;

/**
 * Event carrying the current connection status.
 */
public class HLFullClientConnection
{
	private HLConnectionStatus status;

	public HLFullClientConnection( HLConnectionStatus status )
	{
		this.status = status;
	}

	public HLConnectionStatus getStatus()
	{
		return status;
	}
}
