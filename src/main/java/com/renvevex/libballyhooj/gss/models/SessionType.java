/*
 * Maps session type ids 1 and 2 to NORMAL and PERSONAL_ROOM, with fromId for the reverse lookup.
 */
package com.renvevex.libballyhooj.gss.models;

public enum SessionType {
    NORMAL(1),
    PERSONAL_ROOM(2);

    public final int sessionType;

    /**
     * Compares through Integer.equals against the boxed code, so 2 yields PERSONAL_ROOM and an
     * unknown id such as 3 yields null. A null id throws NullPointerException at id.equals.
     */
    public static SessionType fromId(Integer id) {
        for (SessionType type : values()){
            if (id.equals(type.getSessionType())){
                return type;
            }
        }
        return null;
    }

    SessionType(Integer sessionType) {
        this.sessionType = sessionType;
    }

    public Integer getSessionType() {
        return sessionType;
    }
}
