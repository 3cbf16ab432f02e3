/*
 * Extends the schema 6 session state with a camera type and an AR capability for each participant.
 * Incoming participant commands whose path ends in camera_type or ar_capable are applied to the
 * shared stateParticipants map and reported to the listener. Every other participant command goes
 * on to the schema 6 handler. Matching builder methods produce the outgoing UPDATE commands for
 * the same two fields. The class also reports whether the telestration-on-field feature is enabled
 * and renders the role and the participants for debug logs.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Global Support Session state, schema version 7.
 * Adds the participant camera type and AR capability.
 */
@SuppressWarnings("unused")
public class GssSessionStateSchema7 extends GssSessionStateSchema6 implements GssSessionState {
    /**
     * Version-taking form for later schemas, so they can pass their own number. It does not log;
     * the subclass constructor logs once it has finished.
     */
    public GssSessionStateSchema7(int version, DocSharing docSharing, Map<String, StateParticipant> stateParticipantList,
                           Role role, Telestration telestration, List<String> enabledFeatures, List<String> disabledFeatures) {
        super(version, docSharing, stateParticipantList, role, telestration, enabledFeatures, disabledFeatures);
    }

    public GssSessionStateSchema7(DocSharing docSharing, Map<String, StateParticipant> stateParticipantList,
                           Role role, Telestration telestration, List<String> enabledFeatures, List<String> disabledFeatures) {
        super(7, docSharing, stateParticipantList, role, telestration, enabledFeatures, disabledFeatures);
        // Logs after super has filled role and stateParticipants, because toString reads both.
        Timber.d(this.toString());
    }

    /**
     * Looks the participant up by id, stores the parsed camera type and passes the stored value
     * back to the listener. An unknown id makes requireNonNull throw. The catch turns that, or any
     * other NullPointerException in the block such as one from a null listener, into an error log,
     * so the caller still reports success.
     */
    private void applyCameraType(String receivedParticipantId, String cameraType, GssSessionStateChangedListener sessionListener) {
        try {
            StateParticipant participant = this.stateParticipants.get(receivedParticipantId);
            Objects.requireNonNull(participant).setCameraType(CameraType.fromString(cameraType));
            sessionListener.onParticipantCameraTypeChanged(receivedParticipantId, participant.getCameraType());
        } catch (NullPointerException e) {
            Timber.e(e, "participant is null");
        }
    }

    /**
     * Same pattern as applyCameraType, for the boolean AR flag. An unknown id is only logged, and
     * the listener is not called.
     */
    private void applyArCapable(String receivedParticipantId, boolean arCapable, GssSessionStateChangedListener sessionListener) {
        try {
            StateParticipant participant = this.stateParticipants.get(receivedParticipantId);
            Objects.requireNonNull(participant).setArCapable(arCapable);
            sessionListener.onParticipantArCapableChanged(receivedParticipantId, participant.isArCapable());
        } catch (NullPointerException e) {
            Timber.e(e, "participant is null");
        }
    }

    /**
     * Handle the participant camera type and AR capability changes
     */
    @Override
    public int handleParticipantCommand(GssSessionStateChangedListener sessionListener, String[] path,
                                           GssStateCommand stateCommand) {

        // -1 means not handled here, which triggers the schema 6 fallback below.
        int result = -1;

        // Needs at least three segments, e.g. {"participants", "p1", "camera_type"}, where index 1
        // is the participant id and index 2 is the field name.
        if (path.length > 2) {
            String receivedParticipantId = path[1];
            if (stateCommand.getStateOperation() == StateOperation.UPDATE) {

                if (TextUtils.equals(path[2], "camera_type")) {
                    // The parameter is cast directly, so it must already be a String. Any other
                    // type throws ClassCastException, which nothing here catches.
                    String type = (String) stateCommand.getParameters();
                    applyCameraType(receivedParticipantId, type, sessionListener);
                    // Set to 0 even when the participant was unknown, because the helper swallows
                    // that case.
                    result = 0;
                } else if (TextUtils.equals(path[2], "ar_capable")) {
                    // A null parameter fails unboxing with a NullPointerException, which happens
                    // outside the helper's catch and so propagates.
                    boolean arCapable = (Boolean) stateCommand.getParameters();
                    applyArCapable(receivedParticipantId, arCapable, sessionListener);
                    result = 0;
                }
            }
        }

        // Unknown fields, non-UPDATE operations and paths of length 2 or less are handled by
        // schema 6.
        if (result < 0) {
            result = super.handleParticipantCommand(sessionListener, path, stateCommand);
        }

        return result;
    }

    /**
     * Applies the state command to the local state
     *
     * @return int 0 indicating success,
     * -1 otherwise
     */
    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener sessionListener, String sessionId, String providedInstructorId, String participantId, GssStateCommand stateCommand, int seqNum) {

        // Schema 7 adds no top-level paths. It delegates every command and normalizes the parent's
        // result to exactly 0 or -1, e.g. a parent return of 2 becomes 0 and -3 becomes -1.
        int result = super.applyGssStateCommand(sessionListener, sessionId, providedInstructorId, participantId, stateCommand, seqNum);

        if (result < 0) {
            return -1;
        }

        return 0;
    }

    @Override
    public GssStateCommand buildUpdateArCapableCommand(String participantId, boolean arCapable) {
        // Produces e.g. participants/p1/ar_capable, with the flag wrapped in a one-element list.
        // This is the same path shape that handleParticipantCommand reads.
        String path = "participants/" + participantId + "/ar_capable";
        return new GssStateCommand(path, StateOperation.UPDATE, Collections.singletonList(arCapable));

    }

    @Override
    public GssStateCommand buildUpdateCameraTypeCommand(String participantId, String cameraType) {
        // Same shape as the AR builder, e.g. participants/p1/camera_type carrying the camera type
        // string.
        String path = "participants/" + participantId + "/camera_type";
        return new GssStateCommand(path, StateOperation.UPDATE, Collections.singletonList(cameraType));
    }

    @Override
    public boolean isTelestrationOnFieldEnabled() {
        // Returns true if any element of the inherited enabledFeatures matches
        // TELESTRATION_ON_FIELD. An empty list gives false.
        return StreamSupport
                .stream(enabledFeatures)
                .anyMatch(GssSessionStateSchema7::isTelestrationOnFieldFeature);
    }

    private static boolean isTelestrationOnFieldFeature(Feature feature) {
        // The java8.util Objects.equals is null-safe, so a null entry simply does not match.
        return java8.util.Objects.equals(feature, Feature.TELESTRATION_ON_FIELD);

    }

    @Override
    public String toString() {
        // The header and the role appear only when role is set, and the participants follow in map
        // iteration order. When both role and stateParticipants are null the result is an empty
        // string.
        StringBuilder stateStringBuilder = new StringBuilder();

        if (this.role != null) {
            stateStringBuilder.append("\n\n>>>>>>> Gss State\n");
            stateStringBuilder.append(this.role.toString());
        }

        if (this.stateParticipants != null) {
            for (StateParticipant participant : this.stateParticipants.values()) {
                stateStringBuilder.append(participant.toString());
            }
        }

        return stateStringBuilder.toString();
    }
}
