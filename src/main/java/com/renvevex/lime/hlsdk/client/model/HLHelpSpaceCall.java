/*
 * HelpSpace call carrying the URL it was built with; getCallType always reports HELP_SPACE so
 * callers can branch on HLAbstractCall.Type.
 */
package com.renvevex.lime.hlsdk.client.model;

/**
 * A HelpSpace call.
 */
public class HLHelpSpaceCall extends HLAbstractCall
{
	private String url;

	public HLHelpSpaceCall(String url)
	{
		this.url = url;
	}

	@Override
	public Type getCallType()
	{
		return Type.HELP_SPACE;
	}

	/**
	 * @return HelpSpace url.
	 */
	public String getUrl()
	{
		return url;
	}
}
