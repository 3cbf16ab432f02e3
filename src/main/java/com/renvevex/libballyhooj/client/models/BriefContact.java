/*
 * A lightweight contact used as a Callable of type CONTACT, with a username and an active flag
 * added. The title and location are stored in the inherited extended-info slots 1 and 2, and
 * getTitle and getLocation read them back.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;

public class BriefContact extends Callable<Serializable> implements HasUsername {
    private boolean active;
    private String username;

    /**
     * Sets only the callable type, so username stays null and active stays false.
     */
    public BriefContact() {
        super(Callable.CallableType.CONTACT);
    }

    public BriefContact(Serializable id, String name, String username, Avatar avatar, boolean favorite, String title, String location, boolean reachable, boolean active) {
        super(id, name, avatar, favorite, Callable.CallableType.CONTACT, reachable);
        this.username = username;
        this.active = active;
        setExtendedInfo1(title);
        setExtendedInfo2(location);
    }

    public String getTitle() {
        return getExtendedInfo1();
    }

    public String getLocation() {
        return getExtendedInfo2();
    }

    @Override // com.renvevex.libballyhooj.model.HasUsername
    public String getUsername() {
        return this.username;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * True when the id is null or its string form contains "anon" (case-sensitive). For example,
     * "anon-7" gives true and 42 gives false.
     */
    public boolean isAnonymous() {
        return getId() == null || getId().toString().contains("anon");
    }
}
