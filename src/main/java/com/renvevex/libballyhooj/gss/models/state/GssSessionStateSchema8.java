/*
 * Extends schema 7 with three role-level values kept on the shared role object: photo AR meta
 * data, session AR tracking status and session telestration mode. Incoming commands go to the
 * schema 7 chain first. Only when that chain returns -1 are this schema's role/params paths tried;
 * each matching path is stored on role and then reported to the listener. Builder methods create
 * the outgoing UPDATE commands for the meta data and the tracking status. The getters and the
 * setter here read and write straight through role.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.opengl.Matrix;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Global Support Session state, schema version 8.
 * Adds the photo AR meta data, the session AR tracking status and the session telestration mode.
 */
@SuppressWarnings("unused")
public class GssSessionStateSchema8 extends GssSessionStateSchema7 implements GssSessionState {
    public GssSessionStateSchema8(int version, DocSharing docSharing, Map<String, StateParticipant> stateParticipantList,
                           Role role, Telestration telestration, List<String> enabledFeatures, List<String> disabledFeatures) {
        super(version, docSharing, stateParticipantList, role, telestration, enabledFeatures, disabledFeatures);
    }

    public GssSessionStateSchema8(DocSharing docSharing, Map<String, StateParticipant> stateParticipantList,
                           Role role, Telestration telestration, List<String> enabledFeatures, List<String> disabledFeatures) {
        // Passes 8 through schema 7's version-taking constructor, which does not log, so the log
        // happens only once, here.
        super(8, docSharing, stateParticipantList, role, telestration, enabledFeatures, disabledFeatures);
        Timber.d(this.toString());
    }

    /**
     * Applies the state command to the local state, handling the role/params
     * updates added in this schema when the parent schema does not know the command.
     *
     * @return int    0 indicating success,
     * -1 if the state command is not known in the current schema
     */
    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener sessionListener, String sessionId, String providedInstructorId, String participantId, GssStateCommand stateCommand, int seqNum) {
        // Prefix shared by the three paths below, e.g. role/params/session_telestration_mode.
        String parentPath = "role/params";

        // The parent chain runs first, so a path it already handles is never reinterpreted here.
        int result = super.applyGssStateCommand(sessionListener, sessionId, providedInstructorId, participantId, stateCommand, seqNum);

        // Schema 7 returns only 0 or -1, so any non-negative value means success.
        if (result >= 0) {
            return 0;
        }

        if (TextUtils.equals(stateCommand.getPath(), parentPath + "/photo_ar_meta_data") &&
                stateCommand.getStateOperation() == StateOperation.UPDATE) {

            // The parameters are cast to a raw Map and parsed by PhotoArMetaData. Both role and
            // sessionListener must be non-null at this point, since nothing in this method catches
            // a NullPointerException.
            Map photoArMetaDataParameters = (Map) stateCommand.getParameters();
            PhotoArMetaData photoArMetaData = new PhotoArMetaData(photoArMetaDataParameters);
            this.role.setPhotoArMetaData(photoArMetaData);
            sessionListener.onPhotoArMetaDataChanged(participantId, photoArMetaData);
            return 0;
        } else if (TextUtils.equals(stateCommand.getPath(), parentPath + "/session_ar_tracking_status")
                && stateCommand.getStateOperation() == StateOperation.UPDATE) {

            Integer trackingStatusParam = (Integer) stateCommand.getParameters();
            // The boxed Integer is decoded through fromInt before it is stored on role and
            // reported.
            SessionArTrackingStatus sessionArTrackingStatus = SessionArTrackingStatus.fromInt(trackingStatusParam);
            this.role.setSessionArTrackingStatus(sessionArTrackingStatus);
            sessionListener.onSessionArTrackingStatusChanged(participantId, sessionArTrackingStatus);
            return 0;
        } else if (TextUtils.equals(stateCommand.getPath(), parentPath + "/session_telestration_mode")
                && stateCommand.getStateOperation() == StateOperation.UPDATE) {

            // Same sequence for the telestration mode: decode the integer, store it on role, then
            // notify the listener with the sender's participantId.
            Integer telestrationModeParam = (Integer) stateCommand.getParameters();
            SessionTelestrationMode sessionTelestrationMode = SessionTelestrationMode.fromInt(telestrationModeParam);
            this.role.setSessionTelestrationMode(sessionTelestrationMode);
            sessionListener.onSessionTelestrationModeChanged(participantId, sessionTelestrationMode);
            return 0;
        }

        // Reached for any other path, and for any non-UPDATE operation on these three paths.
        return -1;
    }

    @Override
    public GssStateCommand buildUpdatePhotoArMetaDataCommand(PhotoArMetaData photoArMetaData) {

        // A null argument yields a null command rather than an exception, so callers must check
        // the result.
        if (photoArMetaData == null) {
            return null;
        }

        Map<String, Object> photoArMetaDataParameter = new HashMap<>();
        float[] projMatrix = photoArMetaData.getProjectionMatrix();
        // A missing or short matrix is replaced by the 4x4 identity, so the payload always carries
        // 16 values. For example, a 9-element array is sent as the identity, while a 20-element
        // array contributes only its first 16 entries.
        if (projMatrix == null || projMatrix.length < 16) {
            projMatrix = new float[16];
            Matrix.setIdentityM(projMatrix,0);
        }

        float[] poseMatrix = photoArMetaData.getPoseMatrix();
        if (poseMatrix == null || poseMatrix.length < 16) {
            poseMatrix = new float[16];
            Matrix.setIdentityM(poseMatrix,0);
        }

        // Both matrices are copied into boxed lists in the same index order, element i to position
        // i.
        List<Float> floatsProjMatList = new ArrayList<>(16);
        List<Float> floatsPoseMatList = new ArrayList<>(16);
        for (int i = 0; i < 16; i++) {

            floatsProjMatList.add(projMatrix[i]);
            floatsPoseMatList.add(poseMatrix[i]);
        }

        photoArMetaDataParameter.put("projection_matrix", floatsProjMatList);
        photoArMetaDataParameter.put("pose_matrix", floatsPoseMatList);
        photoArMetaDataParameter.put("mirror_x", photoArMetaData.isMirrorX());
        photoArMetaDataParameter.put("mirror_y", photoArMetaData.isMirrorY());

        // The map goes out as the single element of an Object array, and it is wrapped so it
        // cannot be changed once built.
        return new GssStateCommand("role/params/photo_ar_meta_data", StateOperation.UPDATE,
                new Object[]{Collections.unmodifiableMap(photoArMetaDataParameter)});
    }


    @Override
    public GssStateCommand buildUpdateSessionArTrackingStatusCommand(SessionArTrackingStatus sessionArTrackingStatus) {
        String path = "role/params/session_ar_tracking_status";
        // A null status throws NullPointerException before the command is built.
        return new GssStateCommand(path, StateOperation.UPDATE, Collections.singletonList(sessionArTrackingStatus.getSessionArTrackingStatus()));
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        // These three accessors read or write the shared role object directly and assume it is
        // non-null.
        return role.getSessionArTrackingStatus();
    }


    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return role.getSessionTelestrationMode();
    }


    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus) {
        role.setSessionArTrackingStatus(sessionArTrackingStatus);
    }


}
