/*
 * Base event for video session changes, pairing an HLVideoEntryInfo with an optional error that
 * subclasses pass through its constructors.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class HLSessionEvent
{
	private final HLVideoEntryInfo videoEntryInfo;
	private final Throwable error;

	/**
	 * Success form: it delegates with a null error, so getError returns null.
	 */
	public HLSessionEvent( HLVideoEntryInfo info )
	{
		this( info, null );
	}

	public HLSessionEvent( HLVideoEntryInfo videoEntryInfo, Throwable error )
	{
		this.videoEntryInfo = videoEntryInfo;
		this.error = error;
	}

	/**
	 * @return Error if any happened, otherwise null.
	 */
	public Throwable getError()
	{
		return error;
	}

	public HLVideoEntryInfo getGaldrVideoEntryInfo()
	{
		return videoEntryInfo;
	}
}
