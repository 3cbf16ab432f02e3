/*
 * Password policy result event built on SuccessOrErrorEvent: the policy constructor stores a
 * policy, while the error constructor passes the error up.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Event sent when we get the password policy.
 */
public class PasswordPolicyRetrievedEvent extends SuccessOrErrorEvent
{
	private PasswordPolicy policy;

	public PasswordPolicyRetrievedEvent(PasswordPolicy policy)
	{
		this.policy = policy;
	}

	/**
	 * The policy stays null on this path.
	 */
	public PasswordPolicyRetrievedEvent(Throwable error)
	{
		super(error);
	}

	public PasswordPolicy getPolicy()
	{
		return policy;
	}
}
