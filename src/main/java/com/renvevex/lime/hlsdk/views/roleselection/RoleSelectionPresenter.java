/*
 * Keeps the helper and receiver names chosen from a popout menu and passes them to
 * HLGssVideoManager. selectRole resets the stored names to the one just picked. It switches the
 * local role right away only when there are fewer than two remote participants or the local role
 * is not face-to-face. applyCoopRoles sends both names together, and showing or hiding the popout
 * wipes them so each menu session starts empty.
 */
package com.renvevex.lime.hlsdk.views.roleselection;

import android.content.Context;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuCallback;

import java.util.HashMap;
import java.util.Map;

public class RoleSelectionPresenter implements RoleSelectionView, PopoutMenuCallback {
    private HLGssVideoManager videoManager;
    private Context context;
    /**
     * At most one name per role. selectRole, clearRoles and both popout events empty the whole
     * map.
     */
    private Map<RoleType, String> roleNames = new HashMap<>();
    private RoleType currentRole;

    public RoleSelectionPresenter(Context context, HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
        this.context = context;
    }

    @Override
    public void clearRoles() {
        roleNames.clear();
    }

    @Override
    public void setHelperName(String helperName) {
        roleNames.put(RoleType.HELPER, helperName);
    }

    @Override
    public void setReceiverName(String receiverName) {
        roleNames.put(RoleType.RECEIVER, receiverName);
    }

    @Override
    public void selectRole(String role, RoleType roleType) {
        // Clearing first means a later applyCoopRoles needs the other role's name set again
        // through its setter after this call.
        clearRoles();
        currentRole = roleType;
        roleNames.put(roleType, role);

        // Example: with one remote participant, isSoloParticipant is true, so the role switches
        // even when local is FACE_TO_FACE. With two or more remote participants and a local
        // FACE_TO_FACE role, both checks fail and only the name is stored.
        if (isSoloParticipant() || isNotFaceToFace()) {
            switchRole(roleType);
        }
    }

    /**
     * Logs the tap together with the role held before the change, then asks the manager to change.
     * Any other RoleType value does nothing.
     */
    private void switchRole(RoleType roleType) {
        switch (roleType) {
            case HELPER:
                HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched give help & current state: " + videoManager.getLocalRoleType());
                videoManager.changeToRole(RoleType.HELPER);
                return;
            case RECEIVER:
                HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched receive help & current state: " + videoManager.getLocalRoleType());
                videoManager.changeToRole(RoleType.RECEIVER);
                return;
            case FACE_TO_FACE:
                HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched face to face & current state: " + videoManager.getLocalRoleType());
                videoManager.changeToRole(RoleType.FACE_TO_FACE);
                return;
            default:
                break;
        }
    }

    private boolean isNotFaceToFace() {
        return videoManager.getLocalRoleType() != RoleType.FACE_TO_FACE;
    }

    @Override
    public void applyCoopRoles() {
        pushCoopRoles();
    }

    private boolean isSoloParticipant() {
        // Fewer than two means zero or one remote participant.
        return videoManager.getRemoteParticipants().size() < 2;
    }

    private void pushCoopRoles() {
        String helper = roleNames.get(RoleType.HELPER);
        String receiver = roleNames.get(RoleType.RECEIVER);
        // TextUtils.isEmpty is true for both null and "", so nothing is sent unless both names
        // were set since the last clear.
        if(!TextUtils.isEmpty(helper) && !TextUtils.isEmpty(receiver)){
            videoManager.setCoopRoles(helper, receiver);
        }
    }

    @Override
    public void onPopoutShown() {
        clearRoles();
    }

    @Override
    public void onPopoutHidden() {
        clearRoles();
    }
}
