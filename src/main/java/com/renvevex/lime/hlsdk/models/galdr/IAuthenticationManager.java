/*
 * Declares user authentication and workspace handling. Actions such as signing in, token refresh
 * and exchange, disclaimer checks and workspace switches return a Deferred and do not give their
 * result at once. Status, workspace list and flag queries answer straight away.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.List;

public interface IAuthenticationManager {
    Deferred anonymousAuthenticate();
    Deferred authenticate(String email, String password);
    Deferred authenticateWithRefreshToken(String refreshToken);
    Deferred checkDisclaimer(boolean isUserExpert);
    void clearDeclinedDisclaimers();
    Deferred exchangeToken(String provider, String code);
    AuthenticationStatus getAuthenticationStatus();
    String getPreferredWorkspaceName(Context appCtxt);
    List<Workspace> getWorkspaces();
    boolean hasToChangeWorkspace(Context contextToUse);
    boolean isAuthenticated();
    boolean isPassedDisclaimerCheck();
    /**
     * It must be called if the user declined the disclaimer.
     */
    void onDisclaimerDeclined();
    Deferred onSuccessfulOauthAuthentication(String email, String token);
    Deferred refreshUserToken(String userId, String refreshToken);
    void setAuthenticationStatus(AuthenticationStatus authenticationStatus);
    Deferred switchToInCallWorkspace();
    Deferred switchToPreferredWorkspace();
    /**
     * Picks the workspace by int id, while getPreferredWorkspaceName works with a name.
     */
    Deferred switchToWorkspace(int id);
}
