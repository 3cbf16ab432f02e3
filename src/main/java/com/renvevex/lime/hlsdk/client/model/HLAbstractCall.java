package com.renvevex.lime.hlsdk.client.model;

/**
 * Base class to represent a call.
 */
public abstract class HLAbstractCall
{
	/**
	 * Type of a call.
	 */
	public enum Type
	{
		/**
		 * Each call class returns one fixed constant, so callers can switch on it before casting.
		 */
		SIMPLE,
		HELP_SPACE,
		ROLLOVER,
		NOTIFICATION
	}

	/**
	 * @return Type of the call.
	 */
	public abstract Type getCallType();
}
