package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.Account;

/**
 * Event sent when the account info changes.
 */
public class AccountInfoChangedEvent
{
	/**
	 * Stored as given; the constructor neither copies nor null-checks it.
	 */
	private final Account account;

	public AccountInfoChangedEvent(Account account)
	{
		this.account = account;
	}

	/**
	 * @return The updated Account object.
	 */
	public Account getAccount()
	{
		return account;
	}
}
