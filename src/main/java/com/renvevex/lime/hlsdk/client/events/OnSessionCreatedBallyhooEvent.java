/*
 * Session-creation event that adds nothing to HLSessionEvent; both constructors forward the info
 * and optional error straight to it.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

public class OnSessionCreatedBallyhooEvent extends HLSessionEvent
{

	public OnSessionCreatedBallyhooEvent( HLVideoEntryInfo info )
	{
		super( info );
	}

	public OnSessionCreatedBallyhooEvent( HLVideoEntryInfo info, Throwable error )
	{
		super( info, error );
	}

}
