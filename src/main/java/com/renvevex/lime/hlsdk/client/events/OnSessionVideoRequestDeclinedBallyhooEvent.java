/*
 * Declined video request event that adds a NoAnswerReason and a message to HLSessionEvent; both
 * constructors store them as given, and the second also forwards an error.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

public class OnSessionVideoRequestDeclinedBallyhooEvent extends HLSessionEvent
{
	/**
	 * Why the request went unanswered; getCode on it yields the numeric form.
	 */
	private NoAnswerReason reason;
	private String message;

	public OnSessionVideoRequestDeclinedBallyhooEvent( HLVideoEntryInfo info,
													   NoAnswerReason reason,
													   String message )
	{
		super( info );
		this.reason = reason;
		this.message = message;
	}

	public OnSessionVideoRequestDeclinedBallyhooEvent( HLVideoEntryInfo info, Throwable error,
													   NoAnswerReason reason,
													   String message )
	{
		super( info, error );
		this.reason = reason;
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

	public NoAnswerReason getReason()
	{
		return reason;
	}

}
