/*
 * A NamedEntity with a Serializable id that adds a username and an Avatar, exposing the avatar
 * only by its URL.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasUsername;
import com.renvevex.libballyhooj.model.NamedEntity;

import java.io.Serializable;

public class User extends NamedEntity<Serializable> implements HasUsername {
    private Avatar mAvatar;
    private String mUsername;

    public User() {
        super();
    }

    public User(Serializable id, String name, String username, Avatar avatar) {
        super(id, name);
        mUsername = username;
        mAvatar = avatar;
    }

    /**
     * Throws NullPointerException after the no-arg constructor or a null avatar, since mAvatar is
     * then null.
     */
    public String getAvatarUrl() {
        return mAvatar.getUrl();
    }

    @Override
    public String getUsername() {
        return mUsername;
    }
}
