/*
 * An organizer's user id, display name, enabled flag and recording policy, all set once in the
 * constructor. The recording policy arrives as a string and is turned into the nested enum.
 */
package com.renvevex.libballyhooj.gss.models;

public class Organizer {

    /**
     * Recording policies identified by wire string; toString returns that string.
     */
    public static enum RecordingPolicy {
        ALWAYS_ON("always_on"),
        ALWAYS_OFF("always_off"),
        OPT_IN("opt_in"),
        OPT_OUT("opt_out");

        private final String recordingPolicy;
        RecordingPolicy(String recordingPolicy) {
            this.recordingPolicy = recordingPolicy;
        }

        public String getRecordingPolicy() {
            return recordingPolicy;
        }

        /**
         * Matches case-insensitively and falls back to ALWAYS_OFF for unknown or null input.
         */
        public static RecordingPolicy fromString(String policy) {
            for(RecordingPolicy p: values()) {
                if(p.getRecordingPolicy().equalsIgnoreCase(policy)) {
                    return p;
                }
            }
            return ALWAYS_OFF;
        }

        @Override
        public String toString() {
            return getRecordingPolicy();
        }

    }

    /**
     * Typed as Object, so the id can be of any type and callers must check its type themselves.
     */
    private final Object userId;
    private final boolean enabled;
    private final String displayName;
    private final RecordingPolicy recordingPolicy;

    public Organizer(Object userId, String displayName, String recordingPolicy, boolean enabled) {
        this.userId = userId;
        this.displayName = displayName;
        // An unrecognized string such as "sometimes" becomes ALWAYS_OFF.
        this.recordingPolicy = RecordingPolicy.fromString(recordingPolicy);
        this.enabled = enabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public RecordingPolicy getRecordingPolicy() {
        return recordingPolicy;
    }

    public Object getUserId() {
        return userId;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
