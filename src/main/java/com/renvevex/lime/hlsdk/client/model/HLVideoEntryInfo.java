/*
 * Describes one video session entry: its session ID and token, plus the contact's display name,
 * avatar URL and ID, all fixed at construction, and a request ID. Session events carry it, and
 * HLSessionEvent exposes it through getGaldrVideoEntryInfo.
 */
package com.renvevex.lime.hlsdk.client.model;

import java.io.Serializable;

public class HLVideoEntryInfo
{
	private final String sessionId;
	private final String sessionToken;
	private final String contactDisplayName;
	private final String contactAvatarUrl;
	private final Serializable contactId;
	/**
	 * The only mutable field; setRequestId replaces it after construction, so callers of
	 * getRequestId may see a later value.
	 */
	private String requestId;

	public HLVideoEntryInfo( String sessionId,
							 String sessionToken,
							 String contactDisplayName,
							 String contactAvatarUrl,
							 Serializable contactId,
							 String requestId )
	{
		this.sessionId = sessionId;
		this.sessionToken = sessionToken;
		this.contactDisplayName = contactDisplayName;
		this.contactAvatarUrl = contactAvatarUrl;
		this.contactId = contactId;
		this.requestId = requestId;
	}

	public String getContactAvatarUrl()
	{
		return contactAvatarUrl;
	}

	public String getContactDisplayName()
	{
		return contactDisplayName;
	}

	public Serializable getContactId()
	{
		return contactId;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getSessionToken()
	{
		return sessionToken;
	}

	public void setRequestId( String requestId )
	{
		this.requestId = requestId;
	}
}
