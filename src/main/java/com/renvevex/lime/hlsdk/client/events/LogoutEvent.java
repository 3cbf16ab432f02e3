package com.renvevex.lime.hlsdk.client.events;

/**
 * Event sent when the user logs out.
 */
public class LogoutEvent
{
	private final boolean gcmLogout;

	/**
	 * Plain logouts report isGcmLogout() as false.
	 */
	public LogoutEvent()
	{
		this(false);
	}

	public LogoutEvent(boolean gcmLogout)
	{
		this.gcmLogout = gcmLogout;
	}

	public boolean isGcmLogout()
	{
		return gcmLogout;
	}
}
