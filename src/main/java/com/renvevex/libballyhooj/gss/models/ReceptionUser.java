/*
 * A user waiting in reception, identified by a request id, with a user id, display name and avatar
 * URL. It appears in GssClientDelegate.gssReceptionRequested and in GssSessionJoinResponse guests.
 */
package com.renvevex.libballyhooj.gss.models;

public class ReceptionUser {
    private String avatarUrl;
    private String displayName;
    private String requestId;
    private String userId;

    /**
     * Argument order is userId, displayName, avatarUrl, then requestId.
     */
    public ReceptionUser(String userId, String displayName, String avatarUrl, String requestId) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.requestId = requestId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * requestId has no setter, so it stays as given to the constructor.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
