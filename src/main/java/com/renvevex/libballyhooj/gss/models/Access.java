/*
 * Holds the access a participant has to a session: the session id, the token, the permission
 * strings, the session type and the participant id. All fields are mutable through setters, and
 * the permission list is kept by reference.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.List;

public class Access {

    private String id, participantId, token;

    private List<String> permissions;

    private SessionType sessionType;

    /**
     * The argument order differs from the field declarations: session id, token, permissions,
     * session type, then participant id.
     */
    public Access(String sessionId, String token, List<String> permissions, SessionType sessionType, String participantId) {
        // The session id is stored as id, so getId returns the session id.
        this.id = sessionId;
        this.token = token;
        this.permissions = permissions;
        this.sessionType = sessionType;
        this.participantId = participantId;
    }

    public String getId() {
        return id;
    }

    public String getParticipantId() {
        return participantId;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public String getToken() {
        return token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
