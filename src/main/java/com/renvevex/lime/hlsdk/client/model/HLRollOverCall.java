/*
 * Rollover call holding an enterprise ID and a group ID; getCallType always returns ROLLOVER,
 * letting callers pick this subtype before casting.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLRollOverCall extends HLAbstractCall
{
	private int enterpriseId;
	private int groupId;

	public HLRollOverCall(int enterpriseId, int groupId)
	{
		this.enterpriseId = enterpriseId;
		this.groupId = groupId;
	}

	@Override
	public Type getCallType()
	{
		return Type.ROLLOVER;
	}

	public int getEnterpriseId()
	{
		return enterpriseId;
	}

	public int getGroupId()
	{
		return groupId;
	}
}
