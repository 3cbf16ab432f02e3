/*
 * Peer-to-peer call holding a BriefContact and a contact token, both stored as given; getCallType
 * always returns SIMPLE so code working with HLAbstractCall can tell it apart.
 */
package com.renvevex.lime.hlsdk.client.model;

import com.renvevex.libballyhooj.client.models.BriefContact;

/**
 * A simple peer-to-peer call.
 */
public class HLSimpleCall extends HLAbstractCall
{
	private BriefContact contact;
	private String contactToken;

	public HLSimpleCall(BriefContact contact, String contactToken)
	{
		this.contact = contact;
		this.contactToken = contactToken;
	}

	@Override
	public Type getCallType()
	{
		return Type.SIMPLE;
	}

	public BriefContact getContact()
	{
		return contact;
	}

	public String getContactToken()
	{
		return contactToken;
	}
}
