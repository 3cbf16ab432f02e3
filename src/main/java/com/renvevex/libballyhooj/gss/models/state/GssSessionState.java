/*
 * Declares the shared state of a GSS session: participants and roles, enabled and disabled
 * features, and photo, telestration and doc-sharing data. Incoming changes go through
 * applyGssStateCommand, which is given the listener that should hear about them. Outgoing changes
 * come from the build* methods, each of which returns a GssStateCommand describing one change
 * rather than returning nothing. Getters and is* queries read the current values.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.List;
import java.util.Map;

public interface GssSessionState {
    void addStateParticipant(StateParticipant stateParticipant);

    /**
     * The listener is passed per call rather than held. gssVersion travels with each command
     * because the raw state layout differs by schema version, as the version switches in
     * GssSessionStateDeserializer show.
     */
    int applyGssStateCommand(GssSessionStateChangedListener listener, String commandName, String commandSourceId, String commandTarget, GssStateCommand commandValue, int gssVersion);

    GssStateCommand buildClearAllTelestrationCommand();

    GssStateCommand buildUpdateArCapableCommand(String participantId, boolean arCapable);

    GssStateCommand buildUpdateCallProfileCommand(String participantId, Integer profile);

    GssStateCommand buildUpdateCameraStatusCommand(String targetId, boolean cameraOn);

    GssStateCommand buildUpdateCameraTypeCommand(String targetId, String cameraType);

    GssStateCommand buildUpdateCoopRolesCommand(String collaboratorUserName, String coopRoles);

    GssStateCommand buildUpdateFreezeCommand(boolean freeze);

    GssStateCommand buildUpdateMicOnCommand(String targetId, boolean micOn);

    GssStateCommand buildUpdateMirrorXCommand(String participantId, boolean mirrorX);

    GssStateCommand buildUpdateMirrorYCommand(String participantId, boolean mirrorY);

    GssStateCommand buildUpdateOpenTokStreamIdCommand(String participantId, String streamId);

    GssStateCommand buildUpdatePenOnlyCommand(boolean enabled);

    GssStateCommand buildUpdatePhotoArMetaDataCommand(PhotoArMetaData metaData);

    GssStateCommand buildUpdatePhotoModeCommand(PhotoModes mode);

    /**
     * Takes the same float[] form that getPhotoTransformationMatrix returns and
     * onPhotoTransformMatrixChanged delivers.
     */
    GssStateCommand buildUpdatePhotoTransformMatrixCommand(float[] matrix);

    GssStateCommand buildUpdatePhotoUriCommand(String uriString);

    GssStateCommand buildUpdateRoleCommand(RoleType roleType, String participantId);

    GssStateCommand buildUpdateSessionArTrackingStatusCommand(SessionArTrackingStatus sessionArTrackingStatus);

    GssStateCommand buildUpdateUsePhotoCommand(Integer state);

    GssStateCommand buildUpdateViewWindowCommand(String sessionParticipantId, float width, float height);

    List<Feature> getDisabledFeatures();

    /**
     * These doc-sharing accessors expose the same fields that DocSharing holds, from mode through
     * uuid.
     */
    DocSharingModes getDocSharingMode();

    int getDocSharingCurrentPage();

    SparseArray<DocSharingPageInfo> getDocSharingPages();

    Map<String, Integer> getDocSharingParticipantPageShowing();

    String getDocSharingPresenterParticipantId();

    int getDocSharingTotalPages();

    String getDocSharingUuid();

    /**
     * When a feature list is built through Feature.fromGssNames, unknown names appear as
     * UNSUPPORTED_FEATURE entries rather than being dropped.
     */
    List<Feature> getFeatures();

    String getHelperId();

    RoleType getLocalRoleType(String participantId);

    int getMaxParticipantAllowed();

    String getObserverId();

    Map<String, PhotoLockType> getPhotoLocks();

    PhotoModes getPhotoMode();

    float[] getPhotoTransformationMatrix();

    String getReceiverId();

    SessionArTrackingStatus getSessionArTrackingStatus();

    SessionTelestrationMode getSessionTelestrationMode();

    Map<String, StateParticipant> getStateParticipants();

    Telestration getTelestration();

    String getUsePhotoInitiator();

    String getUsePhotoResourceId();

    int getUsePhotoState();

    Uri getUsePhotoUri();

    int getVersion();

    /**
     * Shares its name with the DOC_SHARING Feature constant. isGiveHelpOnPhotoEnabled,
     * isTelestrationOnFieldEnabled, isRecordingEnabled, isPanZoomOnPhotoEnabled and
     * isThreePartyCallEnabled likewise each pair with one constant.
     */
    boolean isDocSharingEnabled();

    boolean isFrozen();

    boolean isGiveHelpOnPhotoEnabled();

    boolean isParticipantCameraOn(String participantId);

    boolean isPenOnly();

    boolean isPhotoLockRequired();

    boolean isPhotoMode();

    boolean isTelestrationOnFieldEnabled();

    boolean isRecordingEnabled();

    boolean isPanZoomOnPhotoEnabled();

    boolean isThreePartyCallEnabled();

    void setSessionArTrackingStatus(SessionArTrackingStatus status);

    void setUsePhotoInitiator(String initiator);

    void setUsePhotoUri(String uriString);

    boolean shouldShowCurrentUserNeedsUpgradeMessage(String participantId);

    boolean shouldShowOtherUserNeedsUpgradeMessage(String participantId);
}
