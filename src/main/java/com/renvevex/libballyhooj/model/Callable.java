/*
 * Base for named, id-keyed entities that can be called, typed as either a contact or an on-call
 * group. Each carries an avatar, favorite and reachable flags and two free-form info strings set
 * after construction.
 */
package com.renvevex.libballyhooj.model;

import com.renvevex.libballyhooj.client.models.Avatar;

public abstract class Callable<T> extends NamedEntity<T>
		implements HasAvatarUrl {

	public enum CallableType {
		CONTACT, ON_CALL_GROUP
	}

	/**
	 * Starts as a fresh Avatar, so getAvatarUrl has an avatar to read after the type-only
	 * constructor.
	 */
	private Avatar avatar = new Avatar();
	private boolean favorite;
	/**
	 * Defaults to true only for the type-only constructor; the full constructor sets it
	 * explicitly.
	 */
	private boolean reachable = true;
	private CallableType type;
	private String extendedInfo1;
	private String extendedInfo2;

	/**
	 * Leaves id and name unset, so the entity equals only itself until setId gives it an id.
	 */
	public Callable(CallableType type) {
		super();
		this.type = type;
	}

	public Callable(T id, String name, Avatar avatar, boolean favorite,
			CallableType type, boolean reachable) {
		super(id, name);
		this.avatar = avatar;
		this.favorite = favorite;
		this.type = type;
		this.reachable = reachable;
	}

	@Override
	public String getAvatarUrl() { return this.avatar.getUrl(); }
	public String getExtendedInfo1() { return extendedInfo1; }
	public String getExtendedInfo2() { return extendedInfo2; }
	public CallableType getType() { return type; }
	public boolean isFavorite() { return favorite; }
	public boolean isReachable() { return reachable; }

	public void setExtendedInfo1(String extendedInfo1) {
		this.extendedInfo1 = extendedInfo1;
	}
	public void setExtendedInfo2(String extendedInfo2) {
		this.extendedInfo2 = extendedInfo2;
	}
	public void setFavorite(boolean favorite) { this.favorite = favorite; }
	public void setReachable(boolean reachable) { this.reachable = reachable; }
}
