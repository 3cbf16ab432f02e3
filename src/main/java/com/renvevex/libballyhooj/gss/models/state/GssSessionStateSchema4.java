/*
 * A version-4 session state that adds photo-resource state under role/params. It builds commands
 * for photo mode, use_photo, the photo URI, the transform matrix and the per-participant view
 * window. It applies incoming whole-role replacements, photo lock creation and deletion,
 * photo_resource maps and transform matrices, and intercepts participant view_window updates.
 * Whole-role commands are handled here before the superclass is consulted; every other path goes
 * to the superclass first and falls back to the branches here. The pen-only and freeze builders
 * return null and isPenOnly always reports false.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class GssSessionStateSchema4 extends GssSessionStateSchema3
        implements GssSessionState
{
    /**
     * Takes an explicit version so that subclasses can pass their own schema number up through
     * this chain.
     */
    public GssSessionStateSchema4(int version,
                                  Map<String, StateParticipant> stateParticipants,
                                  Role role,
                                  Telestration telestration,
                                  List<String> enabledFeatures,
                                  List<String> disabledFeatures)
    {
        super(version,
                stateParticipants,
                role,
                telestration,
                enabledFeatures,
                disabledFeatures);
    }

    /**
     * Fixes the schema version at 4.
     */
    public GssSessionStateSchema4(Map<String, StateParticipant> stateParticipants,
                                  Role role,
                                  Telestration telestration,
                                  List<String> enabledFeatures,
                                  List<String> disabledFeatures)
    {
        super(4,
                stateParticipants,
                role,
                telestration,
                enabledFeatures,
                disabledFeatures);
    }

    /**
     * Returns null, so this schema produces no freeze command.
     */
    @Override
    public GssStateCommand buildUpdateFreezeCommand(boolean freeze)
    {
        /* NA */
        return null;
    }

    /**
     * Still has no pen-only command at this level, so it keeps returning null.
     */
    @Override
    public GssStateCommand buildUpdatePenOnlyCommand(boolean penOnly)
    {
        /* NA */
        return null;
    }

    /**
     * Sends the enum ordinal, so the declaration order of PhotoModes is the wire format;
     * applyPhotoStateChange maps it back with PhotoModes.values()[n]. Reordering the enum would
     * change what stored values mean.
     */
    @Override
    public GssStateCommand buildUpdatePhotoModeCommand(PhotoModes pan)
    {
//        /role/params/photo_resource/use_mode
        return new GssStateCommand("role/params/photo_resource/use_mode",
                StateOperation.UPDATE, Collections.singletonList(pan.ordinal()));
    }

    @Override
    public GssStateCommand buildUpdatePhotoTransformMatrixCommand(float[] matrix)
    {
//        /role/params/photo_transform_matrix
        Float[] floatObjects = new Float [matrix.length];
        for (int i = 0; i < matrix.length; ++i)
            floatObjects[i] = matrix[i];
        return new GssStateCommand("role/params/photo_transform_matrix",
                StateOperation.UPDATE, Collections.singletonList(floatObjects));
    }

    @Override
    public GssStateCommand buildUpdatePhotoUriCommand(String photoUrl)
    {
//        /role/params/photo_resource/photo_uri
        return new GssStateCommand("role/params/photo_resource/photo_uri",
                StateOperation.UPDATE, Collections.singletonList(
                    getUsePhotoUri().getPath() + photoUrl));
    }

    @Override
    public GssStateCommand buildUpdateUsePhotoCommand(Integer state)
    {
//        /role/params/photo_resource/use_photo
        return new GssStateCommand("role/params/photo_resource/use_photo",
                StateOperation.UPDATE, Collections.singletonList(state));
    }

    @Override
    public GssStateCommand buildUpdateViewWindowCommand(String participantId,
                                                        float normalizedX,
                                                        float normalizedY)
    {
        // The path is keyed by participantId and the payload is a two-Float array [x, y], which
        // setParticipantViewWindow converts back into floats.
        return new GssStateCommand(String.format("participants/%s/view_window",
                participantId), StateOperation.UPDATE, Collections.singletonList(
                    new Float[]{normalizedX, normalizedY})
        );
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks()
    {
        return role.getPhotoLocks();
    }

    @Override
    public float[] getPhotoTransformationMatrix()
    {
        return role.getPhotoTransformationMatrix();
    }

    @Override
    public boolean isPanZoomOnPhotoEnabled()
    {
        // True when any enabled feature equals PAN_ZOOM_ON_PHOTO.
        return StreamSupport.stream(enabledFeatures)
                .anyMatch(GssSessionStateSchema4::isPanZoomFeature);
    }

    private static boolean isPanZoomFeature(Feature feature)
    {
        return Objects.equals(feature, Feature.PAN_ZOOM_ON_PHOTO);
    }

    @Override
    public boolean isPenOnly()
    {
        /* NA */
        return false;
    }

    /**
     * A lock is required only when pan/zoom is enabled and the role's mode and state agree: FREEZE
     * needs use-photo state 4, GHOP needs 5, and OFF never requires one. A PhotoModes value not
     * listed here keeps false, so FREEZE with state 5 also gives false.
     */
    @Override
    public boolean isPhotoLockRequired()
    {
        boolean result = false;
        if (enabledFeatures.contains(Feature.PAN_ZOOM_ON_PHOTO)) {
            PhotoModes photoMode = role.getUsePhotoMode();
            switch (photoMode) {
                case PHOTO_MODE_OFF:
                    result = false;
                    break;

                case PHOTO_MODE_FREEZE:
                    result = (role.getUsePhotoState() == 4);
                    break;

                case PHOTO_MODE_GHOP:
                    result = (role.getUsePhotoState() == 5);
                    break;
            }
        }

        return result;
    }

    private void setParticipantViewWindow(String participantId,
                                          Object[] parameters)
    {
        // The array takes the parameter count, or 2 when parameters is null, and a null payload
        // becomes [0, 0]. Each element must be a Number: [1, 0.5] becomes {1.0f, 0.5f}.
        float[] viewWindowValues =
                new float[(parameters == null) ? 2 : parameters.length];
        if (parameters == null) {
            viewWindowValues[0] = viewWindowValues[1] = 0F;
        }
        else {
            for (int i = 0; i < parameters.length; ++i) {
                Object value = parameters[i];
                viewWindowValues[i] = ((Number)value).floatValue();
            }
        }

        // requireNonNull turns a missing participant into a NullPointerException, which is caught
        // and logged. The caller still reports the command as handled.
        try {
            StateParticipant participant = stateParticipants.get(participantId);
            Objects.requireNonNull(participant).setViewWindow(viewWindowValues);
        }
        catch (NullPointerException err) {
            Timber.e(err, "participant is null");
        }
    }

    @Override
    public int handleParticipantCommand(GssSessionStateChangedListener listener,
                                        String[] parts,
                                        GssStateCommand command)
    {
        // Only UPDATE view_window is intercepted here, and unlike the mirror and stream_id updates
        // in the parent, no listener is called for it.
        int result = -1;
        if (parts.length > 2) {
            String participantId = parts[1];
            if (command.getStateOperation() == StateOperation.UPDATE
                    && TextUtils.equals(parts[2],
                        "view_window")) {
                setParticipantViewWindow(participantId,
                        (Object[]) command.getParameters());
                result = 0;
            }
        }

        // If we didn't match an explicit listed command, pass on the superclass
        if (result < 0) {
            // Runs only when view_window did not match, so every other participant field goes to
            // the schema-3 rules.
            result = super.handleParticipantCommand(listener,
                    parts,
                    command);
        }

        return result;
    }

    @Override
    public int applyGssStateCommand(GssSessionStateChangedListener listener,
                                    String localParticipantId,
                                    String localStreamId,
                                    String path,
                                    GssStateCommand command,
                                    int gssClientVersionMax)
    {
        // A whole-role replacement is handled here without calling the superclass. The photo
        // state, photo mode and role mode are captured before setRole so that changes can be
        // detected afterwards.
        if (TextUtils.equals(command.getPath(),
                "role")) {
            int currentUsePhotoState = getUsePhotoState();
            PhotoModes currentUsePhotoMode = getPhotoMode();
            RoleBase.RoleMode currentRoleMode = role.getRoleMode();

            // The new Role is built from this schema's version and the parameter map.
            setRole(GssSessionStateDeserializer.createRole(version,
                    (Map<String, Object>) command.getParameters()));

            if (currentUsePhotoState != getUsePhotoState()) {
                // The listener receives the photo mode from before the replacement.
                listener.onUsePhotoStateChanged(currentUsePhotoMode);
            }

            // Called on every role replacement; the argument is true when the role mode did not
            // change.
            listener.onRoleModeChanged(currentRoleMode == role.getRoleMode());
        }
        else {
            // Every path other than "role" goes to the superclass first, and the branches below
            // run only on its negative result.
            if (super.applyGssStateCommand(listener,
                    localParticipantId,
                    localStreamId,
                    path,
                    command,
                    gssClientVersionMax) < 0) {
                // matches() must cover the whole string, and ".*" also accepts nothing, so
                // "role/params/photo_locks/" alone matches. Locks are keyed by the path argument,
                // not by the command path. A CREATE with an unknown lock name, or any other
                // operation, is ignored and still returns 0.
                if (command.getPath().matches("role/params/photo_locks/.*")) {
                    switch (command.getStateOperation()) {
                        case CREATE:
                            PhotoLockType photoLockType = PhotoLockType.fromLockName((String)command.getParameters());
                            if (photoLockType != null) {
                                role.addPhotoLock(path, photoLockType);
                                listener.onPhotoLockAcquired(path, photoLockType);
                            }
                            break;
                        case DELETE:
                            // The listener receives whatever removePhotoLock returns for that key.
                            listener.onPhotoLockReleased(path,
                                    role.removePhotoLock(path));
                            break;
                    }
                }
                else if (TextUtils.equals(command.getPath(),
                        "role/params/photo_resource")) {
                    Timber.d("applyGssStateCommand: %s", command.getParameters());
                    // The path argument is passed in the third position, named localParticipantId
                    // in applyPhotoStateChange, which does not read it.
                    applyPhotoStateChange(listener,
                            command,
                            path);
                    return 0;
                }
                else if (TextUtils.equals(command.getPath(),
                        "role/params/photo_transform_matrix")) {
                    // A null payload leaves the matrix unchanged and sends no notification, but
                    // the command still counts as handled.
                    Object[] parameters = (Object[])command.getParameters();
                    if (parameters != null) {
                        float[] matrix = Utils.getFloatArrayFromObjectArray(parameters);
                        role.setPhotoTransformationMatrix(matrix);
                        listener.onPhotoTransformMatrixChanged(path,
                                matrix);
                    }
                }
                else {
                    // -1 tells the caller, or a subclass, that no schema level handled the
                    // command.
                    return -1;
                }
            }
        }

        return 0;
    }

    @Override
    public void applyPhotoStateChange(GssSessionStateChangedListener listener,
                                      GssStateCommand command,
                                      String localParticipantId)
    {
        // Only keys present in the map are applied, so a partial map leaves the other fields
        // alone, and unknown keys are skipped. The mode is captured before the loop, so
        // {"use_photo":4,"use_mode":1} arriving with mode OFF notifies with OFF.
        Map<String, Object> parameterMap = (Map<String, Object>) command.getParameters();
        boolean usePhotoChanged = false;
        PhotoModes currentUsePhotoMode = getPhotoMode();
        for (String key : parameterMap.keySet()) {
            switch (key) {
                case "use_photo":
                    // An equal value leaves the flag false, so resending the current state
                    // produces no notification.
                    if (role.getUsePhotoState() !=
                            (Integer) parameterMap.get(key)) {
                        usePhotoChanged = true;
                        role.setUsePhotoState((Integer) parameterMap.get(key));
                    }
                    break;

                case "use_mode":
                    // Maps the ordinal back into PhotoModes; a value outside the enum's range
                    // throws ArrayIndexOutOfBoundsException.
                    role.setUsePhotoMode(
                            PhotoModes.values()[
                                    ((Integer) parameterMap.get(key))]);
                    break;

                case "use_photo_initiator":
                    role.setUsePhotoInitiator((String) parameterMap.get(key));
                    break;

                case "photo_uri":
                    role.setUsePhotoUri((String) parameterMap.get(key));
                    break;
            }
        }

        // Only a use_photo change triggers the notification, and it fires at most once per map.
        if (usePhotoChanged)
            listener.onUsePhotoStateChanged(currentUsePhotoMode);
    }
}
