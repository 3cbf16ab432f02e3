package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;

public class OneTimeUseLinkInviteResultEvent
{
	private final OneTimeUseLinkInviteResult result;
	/**
	 * Zero means success, any other value is an error code.
	 */
	private final int errorCode;

	public OneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResult result)
	{
		// Defaults the error code to zero, so this form always counts as successful.
		this(result, 0);
	}

	public OneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResult result, int error)
	{
		this.result = result;
		this.errorCode = error;
	}

	/**
	 * @return Error code, zero if no error happened.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	public OneTimeUseLinkInviteResult getResult()
	{
		return result;
	}

	/**
	 * @return Whether the request was a success or not.
	 */
	public boolean wasSuccessful()
	{
		// Checks only the code, not whether result is null.
		return errorCode == 0;
	}
}
