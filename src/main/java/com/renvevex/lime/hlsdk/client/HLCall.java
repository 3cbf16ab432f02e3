/*
 * Immutable settings for one call: session identifiers and tokens, the Galdr service URL and API
 * key, the local user's display data, and whether camera and microphone start enabled. HLClient
 * reads the key and user token when starting the call. The delegate passes the same object back to
 * HLClientDelegate callbacks.
 */
package com.renvevex.lime.hlsdk.client;

public class HLCall {

    private final boolean autoEnableCamera;
    private final boolean autoEnableMicrophone;
    private final String gssUrl;
    private final String torvatorAPIKey;
    private final String localUserAvatarUrl;
    private final String localUserDisplayName;
    private final String requestId;
    private final String sessionId;
    private final String sessionToken;
    private final String userToken;

    /**
     * Arguments are assigned by name, so their order here is not the field order; avatar URL comes
     * after display name.
     */
    public HLCall(String sessionId, String sessionToken, String userToken, String gssUrl, String torvaTorAPIKey, String localUserDisplayName, String localUserAvatarUrl, boolean autoEnableCamera, boolean autoEnableMicrophone) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.userToken = userToken;
        this.gssUrl = gssUrl;
        this.localUserAvatarUrl = localUserAvatarUrl;
        this.localUserDisplayName = localUserDisplayName;
        this.torvatorAPIKey = torvaTorAPIKey;
        this.autoEnableCamera = autoEnableCamera;
        this.autoEnableMicrophone = autoEnableMicrophone;
        // requestId is not a parameter, so getRequestId returns this same value for every
        // instance.
        this.requestId = "";
    }

    public boolean getAutoEnableCamera() {
        return autoEnableCamera;
    }

    public boolean getAutoEnableMicrophone() {
        return autoEnableMicrophone;
    }

    public String getGssUrl() {
        return gssUrl;
    }

    public String getTorvatorAPIKey() {
        return torvatorAPIKey;
    }

    public String getLocalUserAvatarUrl() {
        return localUserAvatarUrl;
    }

    public String getLocalUserDisplayName() {
        return localUserDisplayName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserToken() {
        return userToken;
    }
}
