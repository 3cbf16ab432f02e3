/*
 * Holds shared SDK constants: notification ids, intent action and preference-file names,
 * connection timeouts in milliseconds, retry limits, call state codes, and activity request and
 * result codes.
 */
package com.renvevex.lime.hlsdk;

public class HLConstants {
    public static final int NOTIFICATION_ID_CALL = 4;
    public static final int NOTIFICATION_ID_SCREEN = 5;
    public static final String HANGUP_ACTION = "com.renvevex.lime.HANGUP";
    public static final String REQUEST_AUDIO_ACTION = "com.renvevex.lime.hlsdk.REQUEST_AUDIO";
    public static final String PREFERENCE_FILE_KEY_NAME = "com.renvevex.lime.PREFERENCE_FILE_KEY";
    public static final String ACCOUNT_REFRESH_ALARM_ACTION = "com.renvevex.lime.hlsdk.ACCOUNT_REFRESH_ALARM";
    public static final int CONNECT_TIMEOUT_MS = 40000;
    public static final int RECONNECT_TIMEOUT_MS = 60000;
    public static final int MAX_RETRY_COUNT = 7;
    /**
     * Call states are the distinct ints 0 to 6, and callers compare these exact values, so each
     * state must keep a unique number.
     */
    public static final int STATE_IDLE=0, STATE_ACTIVE = 1, STATE_PAUSED = 2, STATE_ENDED = 3, STATE_FAILED = 4,
            STATE_CONNECTING = 5, STATE_RECONNECTING = 6;

    public static final int REQUEST_CODE_PERMISSION = 100;
    public static final int REQUEST_CODE_OVERLAY = 101;
    public static final int RESULT_CODE_DONE = 200;
    public static final int RESULT_CODE_FAILED = 300;
    public static final int MAX_ATTEMPTS = 8;

}
