/*
 * Contract for storing helper and receiver names, picking a role, and applying both names as coop
 * roles.
 */
package com.renvevex.lime.hlsdk.views.roleselection;

import com.renvevex.libballyhooj.gss.models.RoleType;

public interface RoleSelectionView {

    void clearRoles();

    void setHelperName(String helperName);

    void setReceiverName(String receiverName);

    void selectRole(String roleName, RoleType roleType);

    void applyCoopRoles();
}
