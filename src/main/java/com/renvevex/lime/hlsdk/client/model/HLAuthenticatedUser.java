/*
 * Holds the identity of an authenticated or anonymous user; the chosen constructor sets every
 * field, and only getters follow, so the state never changes after construction.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLAuthenticatedUser
{
	private String userId;

	private String refreshToken;

	private boolean enterprise;

	private boolean anonymous;

	/**
	 * Anonymous user: userId and refreshToken stay null and enterprise stays false.
	 */
	public HLAuthenticatedUser()
	{
		this.anonymous = true;
	}

	public HLAuthenticatedUser( String refreshToken )
	{
		this.refreshToken = refreshToken;
		this.enterprise = false;
		this.anonymous = false;
	}

	public HLAuthenticatedUser( String userId, String refreshToken, boolean enterprise )
	{
		this.userId = userId;
		this.refreshToken = refreshToken;
		this.enterprise = enterprise;
		this.anonymous = false;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public String getUserId()
	{
		return userId;
	}

	public boolean inEnterprise()
	{
		return enterprise;
	}

	public boolean isAnonymous()
	{
		return anonymous;
	}
}
