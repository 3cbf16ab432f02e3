/*
 * A session identified by a string id, carrying a token, an optional PIN, the participating users,
 * a last-update time and a video-active flag. The users array is held by reference and replaced as
 * a whole by setUsers. getNextOtherUser scans it for a participant other than a given one.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasToken;
import com.renvevex.libballyhooj.model.IdentifiedEntity;

import java.io.Serializable;
import java.util.Date;

public class GaldrSession extends IdentifiedEntity<String> implements HasToken {
    private String pin;
    private String token;
    private Date updatedAt;
    private User[] users;
    private boolean videoActive;

    public GaldrSession(String id, String token, User[] users, String pin, Date updatedAt, boolean videoActive) {
        super(id);
        this.token = token;
        this.users = users;
        this.pin = pin;
        this.updatedAt = updatedAt;
        this.videoActive = videoActive;
    }

    /**
     * Creates a session without a PIN, which stays null until setPin is called.
     */
    public GaldrSession(String id, String token, User[] users, Date updatedAt, boolean videoActive) {
        this(id, token, users, null, updatedAt, videoActive);
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override // com.renvevex.libballyhooj.model.HasToken
    public String getToken() {
        return this.token;
    }

    // first user whose id differs from avoidId
    public User getNextOtherUser(Serializable avoidId) {
        // users must not be null, or the loop throws NullPointerException. An empty array returns
        // null.
        for (User user : this.users) {
            // This comparison handles null ids: a user with a null id is skipped only when avoidId
            // is also null. For example, ids ["a", "b"] with avoidId "a" return the "b" user,
            // while ids ["a"] with avoidId "a" fall through to null.
            if (user.getId() == null ? avoidId != null : !user.getId().equals(avoidId)) {
                return user;
            }
        }
        return null;
    }

    public String getPin() {
        return this.pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public User[] getUsers() {
        return this.users;
    }

    public void setUsers(User[] users) {
        this.users = users;
    }

    public boolean isVideoActive() {
        return this.videoActive;
    }

    public void setVideoActive(boolean videoActive) {
        this.videoActive = videoActive;
    }
}
