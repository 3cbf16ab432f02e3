/*
 * Reasons a video request went unanswered, each paired with a fixed integer code from 0 to 3 that
 * getCode returns.
 */
package com.renvevex.lime.hlsdk.client.model;

public enum NoAnswerReason
{
	CALL_DECLINED( 0 ),
	CALL_BUSY( 1 ),
	CALL_NO_ANSWER_TIMEOUT( 2 ),
	NO_EXPERTS_AVAILABLE( 3 );

	private final int code;

	NoAnswerReason( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
