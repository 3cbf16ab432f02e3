/*
 * A version-3 session state layered on the version-2 schema. It builds UPDATE commands for
 * per-participant fields (camera_on, mirror_x, mirror_y, stream_id), answers queries about
 * participants, role and features, and applies incoming commands. Incoming participant commands
 * are matched here first and go to the superclass only when nothing matched. Top-level commands go
 * the other way: the superclass tries first, and this class looks only at "disabled_features" when
 * the superclass returns a negative result. A return of 0 means handled and -1 means not handled.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

public class GssSessionStateSchema3 extends GssSessionStateSchema2
        implements GssSessionState
{
    /**
     * Takes an explicit version so that subclasses can pass their own schema number up through
     * this chain.
     */
    public GssSessionStateSchema3(int version,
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
     * Fixes the schema version at 3.
     */
    public GssSessionStateSchema3(Map<String, StateParticipant> stateParticipants,
                                  Role role,
                                  Telestration telestration,
                                  List<String> enabledFeatures,
                                  List<String> disabledFeatures)
    {
        super(3,
                stateParticipants,
                role,
                telestration,
                enabledFeatures,
                disabledFeatures);
    }

    /**
     * The first argument becomes the participant segment of the path: streamId "abc" gives
     * "participants/abc/camera_on". The flag is wrapped as a single-element list.
     */
    @Override
    public GssStateCommand buildUpdateCameraStatusCommand(String streamId,
                                                          boolean on)
    {
//        /participants/{id}/camera_on
        return new GssStateCommand(String.format("participants/%s/camera_on", streamId),
                StateOperation.UPDATE, Collections.singletonList(on));
    }

    @Override
    public GssStateCommand buildUpdateMirrorXCommand(String streamId,
                                                     boolean mirror)
    {
        // Has the same shape as the camera command, with field segment mirror_x;
        // handleParticipantCommand applies the matching incoming update.
        return new GssStateCommand(String.format("participants/%s/mirror_x", streamId),
                StateOperation.UPDATE, Collections.singletonList(mirror));
    }

    @Override
    public GssStateCommand buildUpdateMirrorYCommand(String streamId,
                                                     boolean mirror)
    {
        return new GssStateCommand(String.format("participants/%s/mirror_y", streamId),
                StateOperation.UPDATE, Collections.singletonList(mirror));
    }

    @Override
    public GssStateCommand buildUpdateOpenTokStreamIdCommand(String gssParticipantId,
                                                             String streamId)
    {
        // Unlike the camera and mirror builders, the path segment here is the GSS participant id
        // and the payload is the stream id.
        return new GssStateCommand(String.format("participants/%s/stream_id", gssParticipantId),
                StateOperation.UPDATE, Collections.singletonList(streamId));
    }

    /**
     * Returns null, meaning this schema has no pen-only command, so callers receive null instead
     * of a command.
     */
    @Override
    public GssStateCommand buildUpdatePenOnlyCommand(boolean penOnly)
    {
        /* NA */
        return null;
    }

    @Override
    public List<Feature> getDisabledFeatures()
    {
        // A read-only view over the same list, so later changes made by updateDisabledFeatures
        // show through it.
        return Collections.unmodifiableList(disabledFeatures);
    }

    @Override
    public String getUsePhotoResourceId()
    {
        return role.getUsePhotoResourceId();
    }

    @Override
    public boolean isParticipantCameraOn(String participantId)
    {
        // The map lookup is dereferenced directly, so an id that is not a key in stateParticipants
        // raises a NullPointerException.
        return stateParticipants.get(participantId).isCameraOn();
    }

    @Override
    public boolean isRecordingEnabled()
    {
        // True when any enabled feature equals RECORDING; an empty list gives false.
        return StreamSupport.stream(enabledFeatures)
                .anyMatch(GssSessionStateSchema3::isRecordingFeature);
    }

    private static boolean isRecordingFeature(Feature feature)
    {
        return Objects.equals(feature, Feature.RECORDING);
    }

    /**
     * These three setters dereference the map lookup directly, so they need a participant that is
     * already present in stateParticipants.
     */
    private void updateParticipantMirrorX(String participantId,
                                          boolean mirror)
    {
        stateParticipants.get(participantId).setMirrorX(mirror);
    }

    private void updateParticipantMirrorY(String participantId,
                                          boolean mirror)
    {
        stateParticipants.get(participantId).setMirrorY(mirror);
    }

    private void updateParticipantStreamId(String participantId,
                                           String streamId)
    {
        stateParticipants.get(participantId).setOpenTokStreamId(streamId);
    }

    /**
     * Replaces the list instead of merging into it: the list is cleared first, so an empty array
     * leaves no disabled features. Each element must be a String, which Feature.fromGssName
     * translates.
     */
    private void updateDisabledFeatures(Object[] objectArray)
    {
        disabledFeatures.clear();

        for (Object featureNameObj : objectArray) {
            String featureName = (String) featureNameObj;
            disabledFeatures.add(Feature.fromGssName(featureName));
        }
    }

    /**
     * Reads parts as [prefix, participantId, field], so "participants/p1/mirror_x" updates p1's
     * mirror_x. An array with fewer than three entries goes straight to the superclass.
     */
    @Override
    public int handleParticipantCommand(GssSessionStateChangedListener listener,
                                        String[] parts,
                                        GssStateCommand command)
    {
        // -1 means not handled here; it becomes 0 once one of the branches below applies.
        int result = -1;
        if (parts.length > 2) {
            String participantId = parts[1];
            if (command.getStateOperation() == StateOperation.UPDATE) {
                if (TextUtils.equals(parts[2],
                        "mirror_x")) {
                    // State is updated before the listener is called, so a listener that queries
                    // this state during the callback sees the new value.
                    updateParticipantMirrorX(participantId,
                            (Boolean) command.getParameters());
                    listener.onParticipantMirrorXChanged(participantId,
                            (Boolean) command.getParameters());
                    result = 0;
                }
                else if (TextUtils.equals(parts[2],
                        "mirror_y")) {
                    updateParticipantMirrorY(participantId,
                            (Boolean) command.getParameters());
                    listener.onParticipantMirrorYChanged(participantId,
                            (Boolean) command.getParameters());
                    result = 0;
                }
                else if (TextUtils.equals(parts[2],
                        "stream_id")) {
                    updateParticipantStreamId(participantId,
                            (String) command.getParameters());
                    listener.onParticipantStreamIdChanged(participantId,
                            (String) command.getParameters());
                    result = 0;
                }
            }
        }

        // If we didn't match an explicit listed command, pass on the superclass
        if (result < 0) {
            // Runs only when no branch matched, which includes non-UPDATE operations and any field
            // other than the three handled here.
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
        // The superclass gets the first chance; only its negative result lets this schema look at
        // disabled_features. The path argument is passed through, while the match below uses
        // command.getPath().
        if (super.applyGssStateCommand(listener,
                localParticipantId,
                localStreamId,
                path,
                command,
                gssClientVersionMax) < 0) {
            // A disabled_features command with an operation other than UPDATE changes nothing but
            // still returns 0.
            if (TextUtils.equals(command.getPath(),
                    "disabled_features")) {
                if (command.getStateOperation() == StateOperation.UPDATE) {
                    updateDisabledFeatures((Object[]) command.getParameters());
                    listener.onDisabledFeaturesChanged();
                }
            }
            else {
                // -1 tells the caller, or a subclass, that no schema level handled the command.
                return -1;
            }
        }

        // Reached when the superclass handled the command or disabled_features matched.
        return 0;
    }
}
