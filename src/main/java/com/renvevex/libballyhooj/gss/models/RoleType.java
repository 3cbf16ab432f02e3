/*
 * Pairs each role with a lowercase string, and toString returns that string, so OBSERVER prints as
 * "observers" rather than as its constant name.
 */
package com.renvevex.libballyhooj.gss.models;

public enum RoleType {
    HELPER("helper"), RECEIVER("receiver"), OBSERVER("observers"), FACE_TO_FACE("face_to_face");

    private final String roleType;

    RoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getRoleType() {
        return roleType;
    }

    @Override
    public String toString() {
        return getRoleType();
    }
}
