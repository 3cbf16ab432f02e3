/*
 * Immutable payload that pairs an HLGssVideoManager with a RoleType and a same-role flag. The
 * constructor sets all three once, and the getters read them back.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallDidChangeRolesEvent {

    private final HLGssVideoManager hlGssVideoManager;
    private final RoleType role;
    private final boolean sameRoleMode;

    /**
     * No argument is checked, so a null manager or role is stored and returned as it was given.
     */
    public CallDidChangeRolesEvent(HLGssVideoManager hlGssVideoManager, RoleType role, boolean sameRoleMode) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.role = role;
        this.sameRoleMode = sameRoleMode;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return hlGssVideoManager;
    }

    public RoleType getRole() {
        return role;
    }

    public boolean isSameRoleMode() {
        return sameRoleMode;
    }

}
