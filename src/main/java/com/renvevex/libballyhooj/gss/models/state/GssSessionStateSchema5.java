/*
 * A version-5 session state that builds "role" UPDATE commands for the face-to-face and
 * cooperation layouts, and reports whether three-party calling is enabled. A cooperation payload
 * is the literal "cooperation" followed by a two-element id array, with the helper first and the
 * receiver second. Everything else, including how incoming commands are applied, is inherited from
 * schema 4.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

public class GssSessionStateSchema5 extends GssSessionStateSchema4 implements GssSessionState
{
    /**
     * Takes an explicit version so that subclasses can pass their own schema number up through
     * this chain.
     */
    public GssSessionStateSchema5(int version,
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
     * Fixes the schema version at 5.
     */
    public GssSessionStateSchema5(Map<String, StateParticipant> stateParticipants,
                                  Role role,
                                  Telestration telestration,
                                  List<String> enabledFeatures,
                                  List<String> disabledFeatures)
    {
        super(5,
                stateParticipants,
                role,
                telestration,
                enabledFeatures,
                disabledFeatures);
    }

    @Override
    public GssStateCommand buildUpdateCoopRolesCommand(String cooperatorIdHost,
                                                       String cooperatorIdGuest)
    {
        // The ids are sent in the order host, guest.
        return new GssStateCommand("role",
                StateOperation.UPDATE, Arrays.asList(
                    (Serializable) "cooperation", new Object[]{cooperatorIdHost, cooperatorIdGuest}
        ));
    }

    @Override
    public GssStateCommand buildUpdateRoleCommand(RoleType roleType,
                                                  String pendingParticipantId)
    {
        // FACE_TO_FACE sends its role type with an empty id array. Any other type sends a
        // cooperation pair in which HELPER puts pendingParticipantId first and every other type
        // puts it second.
        GssStateCommand result;
        if (roleType == RoleType.FACE_TO_FACE) {
            result = new GssStateCommand("role",
                    StateOperation.UPDATE, Arrays.asList(
                        roleType.getRoleType(), new Object[] {}
            ));
        }
        else {
            // The partner defaults to getOtherParticipantId and is replaced only when the pending
            // participant is not in face-to-face mode.
            String origToSwap = getOtherParticipantId(pendingParticipantId);
            String expert = getHelperId(), novice = getReceiverId();
            String newRoleId1, newRoleId2;

            // With helper h and receiver r: pending r becomes [r, h], a swap; pending h stays [h,
            // r]; a third participant t becomes [t, r], replacing h. If the helper id is empty,
            // the default partner is kept.
            if (roleType == RoleType.HELPER) {
                if (getLocalRoleType(pendingParticipantId) != RoleType.FACE_TO_FACE) {
                    if (TextUtils.equals(pendingParticipantId, novice)) {
                        if (!TextUtils.isEmpty(expert)) {
                            origToSwap = expert;
                        }
                    }
                    else {
                        origToSwap = novice;
                    }
                }
                newRoleId1 = pendingParticipantId;
                newRoleId2 = origToSwap;
            }
            else {
                // This mirrors the helper case: pending h gives [r, h], pending r gives [h, r],
                // and a third participant t gives [h, t]. If the receiver id is empty, the default
                // partner is kept.
                if (getLocalRoleType(pendingParticipantId) != RoleType.FACE_TO_FACE) {
                    if (TextUtils.equals(pendingParticipantId, expert)) {
                        if (!TextUtils.isEmpty(novice)) {
                            origToSwap = novice;
                        }
                    }
                    else {
                        origToSwap = expert;
                    }
                }
                newRoleId1 = origToSwap;
                newRoleId2 = pendingParticipantId;
            }

            result = new GssStateCommand("role",
                    StateOperation.UPDATE, Arrays.asList(
                        (Serializable) "cooperation", new Object[]{newRoleId1, newRoleId2}
            ));
        }

        return result;
    }

    @Override
    public boolean isThreePartyCallEnabled()
    {
        // True when any enabled feature equals THREE_PARTY_CALL.
        return StreamSupport.stream(enabledFeatures)
                .anyMatch(GssSessionStateSchema5::isThreePartyFeature);
    }

    private static boolean isThreePartyFeature(Feature feature)
    {
        return Objects.equals(feature, Feature.THREE_PARTY_CALL);
    }
}
