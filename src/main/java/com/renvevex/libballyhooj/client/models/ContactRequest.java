/*
 * A contact request: the other party's id, name and email, a direction string, the time it was
 * sent and an avatar.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.NamedEntity;

import java.io.Serializable;
import java.util.Date;

public class ContactRequest extends NamedEntity<Serializable> implements HasEmail {
    private Avatar avatar;
    /**
     * Stored exactly as given; this class does not check its value.
     */
    private String direction;
    private String email;
    private Date sentAt;

    /**
     * Leaves avatar null, so calling getAvatarUrl on an instance made this way throws
     * NullPointerException.
     */
    public ContactRequest() {
    }

    public ContactRequest(Serializable id, String name, String email, String direction, Date sentAt, Avatar avatar) {
        super(id, name);
        this.email = email;
        this.direction = direction;
        this.sentAt = sentAt;
        this.avatar = avatar;
    }

    @Override // com.renvevex.libballyhooj.model.HasEmail
    public String getEmail() {
        return this.email;
    }

    public String getDirection() {
        return this.direction;
    }

    public Date getSentAt() {
        return this.sentAt;
    }

    public String getAvatarUrl() {
        return this.avatar.getUrl();
    }
}
