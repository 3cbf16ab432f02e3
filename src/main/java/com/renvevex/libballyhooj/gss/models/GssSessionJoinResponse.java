/*
 * Result of joining a session: its id, a call id, the waiting guests and a set of extra permission
 * names that can be checked with hasExtraPermission.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GssSessionJoinResponse {

    /**
     * Names of extra permissions that can be passed to hasExtraPermission.
     */
    public static final String CAN_INVITE_CONTACT = "can_invite_contact";
    public static final String CAN_INVITE_LINK = "can_invite_link";
    public static final String FACE_TO_FACE_MODE_DISABLED = "face_to_face_mode_disabled";
    public static final String CAMERA_DISABLED = "camera_disabled";

    private final String id;
    private final String callId;
    private final List<ReceptionUser> guests;
    private final Set<String> extraPermissions;

    public GssSessionJoinResponse(String id, String callId, List<ReceptionUser> guests, String[] permissions) {
        this.id = id;
        this.callId = callId;
        this.guests = guests;
        // Putting the array into a set makes lookups by name and merges duplicates; for example,
        // two "camera_disabled" entries become one.
        this.extraPermissions = new HashSet<>(Arrays.asList(permissions));
    }

    public String getCallId() {
        return callId;
    }

    public List<ReceptionUser> getGuests() {
        return guests;
    }

    public String getId() {
        return id;
    }

    public boolean hasExtraPermission(String extraPermission) {
        return extraPermissions.contains(extraPermission);
    }
}
