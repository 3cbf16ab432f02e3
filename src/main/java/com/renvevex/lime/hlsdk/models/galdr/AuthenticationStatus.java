/*
 * Login-flow states that the authentication manager advances through, top to bottom.
 */
package com.renvevex.lime.hlsdk.models.galdr;

public enum AuthenticationStatus {
    NOT_AUTHENTICATED,
    AUTHENTICATING,
    AUTHENTICATED,
    PASSED_DISCLAIMER_CHECK
}
