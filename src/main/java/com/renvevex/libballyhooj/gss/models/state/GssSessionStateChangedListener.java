/*
 * Callbacks for changes to GSS session state; an implementation is handed to
 * GssSessionState.applyGssStateCommand. Most callbacks carry the id of what changed plus the new
 * value, so a receiver can update one item without reading the whole state.
 * onDisabledFeaturesChanged, onFreezeChanged and onPhotoModeChanged carry nothing, so the new
 * value has to be read back from GssSessionState.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.List;
import java.util.Map;

public interface GssSessionStateChangedListener {
    void onDisabledFeaturesChanged();

    void onDocSharingChanged(String targetId, DocSharingModes docSharingModes);

    void onDocSharingCurrentPageChanged(String targetId, int currentPage);

    void onDocSharingModeChanged(String targetId, DocSharingModes docSharingModes);

    /**
     * Gives one page index, while onDocSharingPagesChanged delivers the whole index-keyed page
     * array.
     */
    void onDocSharingPageChanged(String targetId, int page);

    void onDocSharingPagesChanged(String targetId, SparseArray<DocSharingPageInfo> pages);

    void onDocSharingParticipantPageShowingChanged(String targetId, Map<String, Integer> participantPageShowing);

    /**
     * Names only the participant whose entry changed; the page itself is in the map from
     * getDocSharingParticipantPageShowing. onDocSharingParticipantPageShowingChanged hands over
     * the whole map instead.
     */
    void onDocSharingParticipantPageShowingUpdated(String targetId, String showingParticipantId);

    void onDocSharingPresenterChanged(String targetId, String presenterId);

    void onDocSharingTotalPagesChanged(String targetId, int totalPages);

    void onDocSharingUuidChanged(String targetId, String uuid);

    void onFeaturesChanged(List<Feature> features);

    void onFreezeChanged();

    /**
     * Adding and deleting pass the whole StateParticipant, while the per-field participant
     * callbacks below pass only the target id and the one new value.
     */
    void onParticipantAdded(StateParticipant participant);

    void onParticipantArCapableChanged(String sessionParticipantId, boolean arCapable);

    void onParticipantAvatarUrlChanged(String targetId, String avatarUrl);

    void onParticipantCameraOnOffChanged(String targetId, boolean cameraOn);

    void onParticipantCameraTypeChanged(String targetId, CameraType cameraType);

    void onParticipantDeleted(StateParticipant participant);

    void onParticipantIsCoHostChanged(String targetId, boolean isCoHost);

    void onParticipantJoinedAtChanged(String targetId, Double joinedAt);

    void onParticipantMicOnChanged(String targetId, boolean micOn);

    void onParticipantMirrorXChanged(String targetId, boolean mirrorX);

    void onParticipantMirrorYChanged(String targetId, boolean mirrorY);

    void onParticipantStatusChanged(String targetId, String status);

    void onParticipantStreamIdChanged(String targetId, String streamId);

    void onParticipantTitleChanged(String targetId, String title);

    void onParticipantUpdated(StateParticipant participant);

    void onParticipantVideoProfileChanged(String sessionParticipantId, Integer videoProfile);

    void onPhotoArMetaDataChanged(String targetId, PhotoArMetaData photoArMetaDataUpdate);

    /**
     * Lock callbacks carry the same PhotoLockType values that getPhotoLocks maps ids to.
     */
    void onPhotoLockAcquired(String targetId, PhotoLockType photoLockType);

    void onPhotoLockReleased(String targetId, PhotoLockType photoLockType);

    void onPhotoModeChanged();

    void onPhotoTransformMatrixChanged(String targetId, float[] photoTransformationMatrix);

    void onRoleModeChanged(boolean isEnabled);

    void onSessionArTrackingStatusChanged(String targetId, SessionArTrackingStatus sessionArTrackingStatus);

    void onSessionTelestrationModeChanged(String targetId, SessionTelestrationMode sessionTelestrationMode);

    void onTelestrationChanged(String targetId, boolean teleUpdate);

    void onTelestrationCleared(String targetId);

    void onTelestrationDeleted(String targetId, String telestrationId);

    void onTelestrationDepthChanged(float depth);

    /**
     * Unlike onPhotoModeChanged, this callback delivers a PhotoModes value directly.
     */
    void onUsePhotoStateChanged(PhotoModes photoMode);
}
