/*
 * Maps the rejection codes 1000 through 1005 to enum constants. fromId looks a constant up by its
 * code, and toString turns each code into a readable message.
 */
package com.renvevex.libballyhooj.gss.models;

public enum RejectedReason {
    REJECTED_BY_GSS(1000),
    REJECTED_BY_RECEPTION(1001),
    REJECTED_BY_OWNER(1002),
    REJECTED_BY_OTHER_DEVICE(1003),
    REJECTED_BY_GSS_SCHEMA_INVALID(1004),
    REJECTED_BY_HOST_OR_COHOST(1005);

    public final int reasonId;

    /**
     * Scans the constants in declaration order and returns the one whose code matches, or null
     * when none does, as for 999. The Integer argument is unboxed for the == comparison, so a null
     * id throws NullPointerException.
     */
    public static RejectedReason fromId(Integer value) {
        for (RejectedReason reason : values()){
            if (value == reason.getReasonId()){
                return reason;
            }
        }

        return null;
    }

    RejectedReason(Integer value) {
        this.reasonId = value;
    }

    public int getReasonId() {
        return reasonId;
    }
    @Override
    public String toString() {
        switch (this.reasonId) {
            case 1000:
                return "Participant rejected by Gss server";
            case 1001:
                return "Participant rejected by reception room";
            case 1002:
                return "Guest rejected by owner";
            case 1003:
                return "Participant has answered on other device";
            case 1004:
                return "Participant schema is invalid";
            case 1005:
                return "Participant was removed by a host or a co-host";
            default:
                return "Unknown";
        }
    }
}
