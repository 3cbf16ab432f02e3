package com.renvevex.lime.hlsdk.models.gss;

/**
 * An enum for the various reasons calls may finish.
 */
public enum CallEndReason {
    /**
     * Reordering these constants changes their ordinal() values and the order of values().
     */
    UNKNOWN,
    SESSION_ENDED,
    CLIENT_DISCONNECTED,
    REMOTE_HUNGUP,
    LOCAL_HUNGUP,
    DIALER_ABORTED,
    RECEIVER_DECLINED,
    ANSWERED_ON_ANOTHER_DEVICE,
    REMOVED_BY_HOST,
    OT_SESSION_DISCONNECTED,
    OT_CONNECTION_DESTROYED,
    OT_ERROR,
}
