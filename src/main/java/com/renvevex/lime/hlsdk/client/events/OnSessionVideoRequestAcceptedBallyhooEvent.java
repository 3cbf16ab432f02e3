/*
 * Accepted video request event; both constructors forward to HLSessionEvent, so the info and the
 * error are read through its getters.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class OnSessionVideoRequestAcceptedBallyhooEvent extends HLSessionEvent
{

	public OnSessionVideoRequestAcceptedBallyhooEvent( HLVideoEntryInfo info )
	{
		super( info );
	}

	public OnSessionVideoRequestAcceptedBallyhooEvent( HLVideoEntryInfo info, Throwable error )
	{
		super( info, error );
	}

}
