package com.renvevex.lime.hlsdk.client.model;

import android.content.Context;
import android.util.SparseArray;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * An interface that abstracts a user in User SDK.
 */
public interface HLFullClientUser
{
	Oauth2 getOauth2();

	/**
	 * Takes a Context, so it needs one each time it is called.
	 */
	void setShowMenuHintsOn(Context context, boolean showMenuHints);
	boolean isShowMenuHintsOn(Context context);

	boolean isDisclaimerAccepted();

	boolean isExpert();
	boolean isExpertOnCall();
	/**
	 * The id is Serializable rather than a fixed type; compare ids with equals, not ==.
	 */
	Serializable getId();
	String getUsername();
	String getHelpSpaceSessionId();
	boolean hasHelpSpace();
	String getHelpSpaceUrl();
	String getHelpSpaceUrlForGaldr();
	ArrayList<RecentCall> getRecentCalls();
	String getTitle();
	Avatar getAvatar();
	String getStatus();
	boolean isAvailable();
	String getEmail();
	Account.AuthType getAuthType();
	/**
	 * Keys are Serializable, the same type getId() returns.
	 */
	Map<Serializable, ContactRequest> getIncomingContactRequests();
	/**
	 * @return Whether or not this user is anonymous. In other words, user is not logged in at the moment.
	 */
	boolean isAnonymous();
	/**
	 * @return The type of license this user is.
	 */
	LicenseType getLicenseType();
	/**
	 * @return Whether or not this user is a part of an enterprise account.
	 */
	boolean inEnterprise();
	// Current enterprise for enterprise users
	Enterprise getDefaultEnterprise();

	/**
	 * SparseArray keys are ints, so look enterprises up with get(key), not by position; keyAt and
	 * valueAt use indexes.
	 */
	SparseArray<Enterprise> getEnterprises();

	String getLocation();
	String getName();
}
