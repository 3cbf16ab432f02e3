/*
 * Event for an incoming video request in a session; both constructors only forward the info and
 * the optional error to HLSessionEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class OnSessionVideoRequestedBallyhooEvent extends HLSessionEvent
{

	public OnSessionVideoRequestedBallyhooEvent( HLVideoEntryInfo info )
	{
		super( info );
	}

	public OnSessionVideoRequestedBallyhooEvent( HLVideoEntryInfo info, Throwable error )
	{
		super( info, error );
	}

}
