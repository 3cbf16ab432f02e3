/*
 * Extends the schema-4 role with ParamsSchema5 data and maps a participant id to the role it
 * plays. In face-to-face mode everyone is FACE_TO_FACE. Otherwise the id is checked against the
 * helper id, then the receiver id, and anyone else is an observer.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;

import java.util.Map;

public class RoleSchema5 extends RoleSchema4 implements Role {
    public RoleSchema5(final String roleId) {
        super(roleId);
    }

    public RoleSchema5(final String roleId, final Map<String, Object> roleData) {
        super(roleId);
        if (roleMode.ordinal() == 1) {
            params = new ParamsSchema5(roleData);
        }
    }

    @Override
    public RoleType getRoleTypeFromParticipantId(String participantId) {
        if (roleMode == RoleBase.RoleMode.FACE_TO_FACE) {
            return RoleType.FACE_TO_FACE;
        }

        // TextUtils.equals treats two nulls as equal, so a null id matches a null helper id.
        if (TextUtils.equals(participantId, params.getHelperId())) {
            return RoleType.HELPER;
        } else if (TextUtils.equals(participantId, params.getReceiverId())) {
            return RoleType.RECEIVER;
        } else {
            return RoleType.OBSERVER;
        }
    }

    @Override
    public String toString() {
        return (params != null) ? params.toString() : super.toString();
    }
}
