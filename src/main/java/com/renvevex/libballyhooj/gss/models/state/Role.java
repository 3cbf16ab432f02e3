/*
 * Describes a participant role in a session: its role mode, frozen and pen-only flags, participant
 * ids, photo-sharing state (state, initiator, uri, mode, element locks, transform) and AR and
 * telestration settings. RoleBase supplies defaults, and each schema subclass overrides the calls
 * its params support, so the same call may do nothing under an older schema.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

public interface Role {

    RoleBase.RoleMode getRoleMode();

    boolean isFrozen();

    void setFrozen(boolean frozen);

    boolean isPenOnly();

    void setPenOnly(boolean penOnly);

    String getHelperId();

    String getReceiverId();

    String getObserverId();

    PhotoArMetaData getPhotoArMetaData();

    void setPhotoArMetaData(PhotoArMetaData photoArMetaData);

    SessionArTrackingStatus getSessionArTrackingStatus();

    void setSessionArTrackingStatus(SessionArTrackingStatus status);

    SessionTelestrationMode getSessionTelestrationMode();

    void setSessionTelestrationMode(SessionTelestrationMode mode);

    int getUsePhotoState();

    void setUsePhotoState(Integer state);

    String getUsePhotoInitiator();

    void setUsePhotoInitiator(String useResourceInitiator);

    String getUsePhotoResourceId();

    Uri getUsePhotoUri();

    void setUsePhotoUri(String uri);

    PhotoModes getUsePhotoMode();

    void setUsePhotoMode(PhotoModes mode);

    void addPhotoLock(String elementId, PhotoLockType lockType);

    PhotoLockType removePhotoLock(String elementId);

    float[] getPhotoTransformationMatrix();

    void setPhotoTransformationMatrix(float[] photoTransformation);

    /**
     * Maps a participant id to its role type. RoleBase returns FACE_TO_FACE in face-to-face mode,
     * HELPER when the id matches the helper id, and otherwise RECEIVER.
     */
    RoleType getRoleTypeFromParticipantId(String participantId);

    Map<String, PhotoLockType> getPhotoLocks();
}
