/*
 * Drives login for email/password, refresh-token, OAuth and anonymous users, and tracks progress
 * in a shared AuthenticationStatus. Credential paths feed a token pair into authenticatedCallback,
 * which stores it, loads user info and workspaces, marks AUTHENTICATED, then runs checkDisclaimer.
 * checkDisclaimer reloads the current user and either posts DisclaimerRequiredEvent or calls
 * resumeAuthentication, which moves the status to PASSED_DISCLAIMER_CHECK. Declining a disclaimer
 * switches workspace, and switching workspace runs the disclaimer check again. authErrback resets
 * status and the current user on failure.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.NoWorkspacesException;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class GaldrAuthenticationManager implements IAuthenticationManager {
    /**
     * Shared failure handler for the login paths that attach it. It puts the status back to
     * NOT_AUTHENTICATED and replaces the current user with the NULL_USER sentinel so no
     * half-logged-in user remains.
     */
    private Errback authErrback = new Errback() {
        @Override
        public Object eb(Throwable failure) throws Exception {
            Timber.e(failure, "error authenticating");
            setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
            client.setCurrentUser(HLUser.NULL_USER);
            return failure;
        }
    };
    /**
     * Written through the synchronized setter by every path except resetStatus; isAuthenticated
     * and resumeAuthentication read it to decide what is allowed.
     */
    private AuthenticationStatus status = AuthenticationStatus.NOT_AUTHENTICATED;
    public WorkspaceManager workspaceManager;
    public HLGaldrClient client;

    public GaldrAuthenticationManager(HLGaldrClient client) {
        this.client = client;
        this.workspaceManager = new WorkspaceManager(client);
    }

    /**
     * Do all requests after authentication
     */
    private Callback<Object> authenticatedCallback() {
        // Expects its input to be an Object[] of {authToken, refreshToken}. The steps after it run
        // only once the user info request completes: fetch workspaces, choose one, set
        // AUTHENTICATED, then check the disclaimer.
        return new Callback<Object>() {
            @Override
            public Object cb(Object tokens) throws Exception {
                Timber.d("andr-1893 Authenticated. Getting info");
                Object[] tokensArr = (Object[]) tokens;
                storeLoginUserTokens(tokensArr);

                // User info is loaded for the login user, while checkDisclaimer later reloads the
                // current user.
                Deferred deferredUserData = client.updateUserInfo(client.loginUser);
                deferredUserData.addCallback(new Callback<Object>() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        return client.getUserWorkspaces();
                    }
                });
                deferredUserData.addCallback(new Callback<List<Workspace>>() {
                    @Override
                    public Object cb(List<Workspace> wsList) throws Exception {
                        // An empty list fails the chain with NoWorkspacesException before any
                        // status change, so the status stays AUTHENTICATING unless an errback
                        // handles it.
                        if (wsList.size() == 0) {
                            throw new NoWorkspacesException("User must belong to at least 1 workspace to login.");
                        } else {
                            // The saved workspace id from the context is passed as the preferred
                            // choice among the fetched list.
                            int workspaceId = workspaceManager.getSavedWorkspaceId(client.getContext());
                            return workspaceManager.initWorkspaces(wsList, workspaceId);
                        }
                    }
                });
                deferredUserData.addCallback(new Callback<Object>() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);

                        // Passing false means that, once the disclaimer passes,
                        // resumeAuthentication also refreshes the current user.
                        return checkDisclaimer(false);
                    }
                });

                return deferredUserData;
            }
        };
    }

    /**
     * Anonymous login yields a single String token, not a pair, so the user is built from it
     * alone. Passing true to checkDisclaimer skips the user refresh in resumeAuthentication.
     */
    private Object onAnonymousAuthenticated(Object tokens) throws Exception {
        Timber.d("andr-1893 Authenticated anonymously.");
        client.setCurrentUser(new HLUser((String) tokens));
        return checkDisclaimer(true);
    }

    private void storeCurrentUserTokens(Object [] tokens) {
        // Compared by reference to the sentinel: only the NULL_USER instance is replaced; any
        // other user keeps its object and gets tokens[0] as auth and tokens[1] as refresh token.
        if (client.currentUser == HLUser.NULL_USER) {
            client.setCurrentUser(new HLUser((String) tokens[0], (String) tokens[1]));
        } else {
            client.currentUser.setAuthToken((String) tokens[0]);
            client.currentUser.setRefreshToken((String) tokens[1]);
        }
    }

    private Object registerConnectionStep(Object tokens) throws Exception {
        return client.registerConnection();
    }

    private void storeLoginUserTokens(Object [] tokens) {

        if (client.loginUser == HLUser.NULL_USER) {
            client.setLoginUser(new HLUser((String) tokens[0], (String) tokens[1]));
        } else {
            client.loginUser.setAuthToken((String) tokens[0]);
            client.loginUser.setRefreshToken((String) tokens[1]);
        }

    }

    /**
     * Anonymous users skip the permissions request and pass true down the chain instead.
     */
    private Object updatePermissionsIfNotAnonymous(Object result) throws Exception {
        if (!client.currentUser
                .isAnonymous()) {
            return client.updateUserPermissions();
        } else {
            return true;
        }
    }

    private Object updateEnterprisesIfNotAnonymous(Object result) throws Exception {
        if (!client.currentUser
                .isAnonymous()) {
            return client.updateUserEnterprises();
        } else {
            return true;
        }
    }

    /**
     * Persists the flag that later stops authenticateWithRefreshToken from exchanging tokens
     * again; the tokens pass through unchanged so the next step still receives the pair.
     */
    private Object markTokenExchanged(Object tokens) throws Exception {
        SharedPrefsUtil.Companion.saveSharedSetting(client.getContext(), "has_user_exchanged_token", true);
        return tokens;
    }

    private Object registerConnectionAfterOauth(Object tokens) throws Exception {
        return client.registerConnection();
    }

    /**
     * Only AUTHENTICATING or AUTHENTICATED advance to PASSED_DISCLAIMER_CHECK; the switch history
     * is cleared so earlier declined workspaces no longer count. With continueLogin false the
     * caller gets the user refresh Deferred instead.
     */
    public Deferred resumeAuthentication(boolean continueLogin) {
        if (status == AuthenticationStatus.AUTHENTICATING || status == AuthenticationStatus.AUTHENTICATED) {
            setAuthenticationStatus(AuthenticationStatus.PASSED_DISCLAIMER_CHECK);

            workspaceManager.clearSwitchHistory();

            if (!continueLogin) {
                return client.refreshUser(client.currentUser);
            }
        }
        // In every other case, including a status already past the check, nothing changes and a
        // Deferred that resolves to true is returned.
        return client.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return true;
            }
        });
    }

    @Override
    public Deferred anonymousAuthenticate() {
        Timber.d("andr-1893 anonymousAuthenticate");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        // The device id is the only credential sent for anonymous login.
        Deferred deferred = client.galdrClient
                .anonymousAuthenticate(Util.getDeviceId(client.getContext()));
        deferred.addBlocks(this::onAnonymousAuthenticated, authErrback);
        return deferred;
    }

    @Override
    public Deferred authenticate(String email, String password) {
        Timber.d("andr-1893 authenticate");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        Deferred tokens = client.galdrClient
                .userAuthenticate(Util.getDeviceId(client.getContext()), email, password);

        // Sets the exchanged-token flag once a password login succeeds, then passes the tokens
        // through unchanged to authenticatedCallback.
        tokens.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                if (!SharedPrefsUtil.Companion.readSharedSetting(client.getContext(), "has_user_exchanged_token", false)) {
                    SharedPrefsUtil.Companion.saveSharedSetting(client.getContext(), "has_user_exchanged_token", true);
                }
                return o;
            }
        });

        tokens.addBlocks(authenticatedCallback(), authErrback);

        return tokens;
    }

    @Override
    public Deferred authenticateWithRefreshToken(String refreshToken) {
        Timber.d("andr-1893 refreshUserToken");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        // No current auth token is sent here; only the refresh token is passed.
        Deferred deferredTokens = refreshUserToken("", refreshToken);

        // The flag is read once, when this method runs. If it is still false, the fresh pair is
        // exchanged first, and the exchange result flows into authenticatedCallback.
        if (!SharedPrefsUtil.Companion.readSharedSetting(client.getContext(), "has_user_exchanged_token", false)) {
            deferredTokens.addCallback(new Callback<Object>() {
                @Override
                public Object cb(Object tokens) throws Exception {
                    final Object[] tokensArr = (Object[]) tokens;
                    return exchangeToken((String) tokensArr[0], (String) tokensArr[1]);
                }
            });
        }

        deferredTokens.addBlocks(authenticatedCallback(), authErrback);

        // Added after the auth blocks, so the connection is registered only after user info,
        // workspaces and the disclaimer step are chained.
        deferredTokens.addCallback(this::registerConnectionStep);

        return deferredTokens;
    }

    public WorkspaceManager getWorkspaceManager() {
        return workspaceManager;
    }

    public void resetStatus() {
        this.status = AuthenticationStatus.NOT_AUTHENTICATED;
    }

    @Override
    public Deferred checkDisclaimer(boolean continueLogin) {
        // Each callback here runs after the previous one: user info, then permissions and
        // enterprises (both skipped for anonymous users), then the disclaimer flag.
        Deferred req = client.updateUserInfo(client.getCurrentUser());
        req.addCallback(this::updatePermissionsIfNotAnonymous);
        req.addCallback(this::updateEnterprisesIfNotAnonymous);
        req.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                return client.getCurrentUser().needsToAcceptDisclaimer();
            }
        });
        // Logs and rethrows so the failure still reaches whatever the caller attaches. The later
        // callback does not run with a flag.
        req.addErrback(new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                Timber.e(failure, "error getting basic user info");
                throw (Exception) failure;
            }
        });
        req.addCallback(new Callback<Boolean>() {
            @Override
            public Object cb(Boolean needsToAcceptDisclaimer) throws Exception {
                // When a disclaimer is needed, the status stays where it was until something later
                // calls resumeAuthentication; onDisclaimerDeclined moves to the next workspace
                // instead.
                if (needsToAcceptDisclaimer) {
                    EventBus.getDefault().post(new DisclaimerRequiredEvent());
                } else {
                    resumeAuthentication(continueLogin);
                }
                return true;
            }
        });
        return req;
    }

    @Override
    public void clearDeclinedDisclaimers() {
        workspaceManager.clearSwitchHistory();
    }

    @Override
    public Deferred exchangeToken(String authToken, String refreshToken) {
        Timber.d("andrsdk-522 exchange token");
        Deferred exchangeTokenReq = client.galdrClient
                .userExchangeToken(authToken, refreshToken);
        exchangeTokenReq.addBlocks(this::markTokenExchanged, authErrback);

        return exchangeTokenReq;
    }

    @Override
    public synchronized AuthenticationStatus getAuthenticationStatus() {
        return status;
    }

    @Override
    public String getPreferredWorkspaceName(Context context) {
        return workspaceManager.getSavedWorkspaceName(context);
    }

    @Override
    public List<Workspace> getWorkspaces() {
        return workspaceManager.getWorkspaces();
    }

    @Override
    public boolean hasToChangeWorkspace(Context context) {
        return workspaceManager.getSwitcher()
                .shouldSwitch(context);
    }

    @Override
    public boolean isAuthenticated() {
        // All three must hold: a non-empty token, a live connection, and a status of AUTHENTICATED
        // or PASSED_DISCLAIMER_CHECK. AUTHENTICATING alone is not enough.
        return !TextUtils.isEmpty(client.getCurrentUser()
                .getAuthToken()) && client.isConnected()
                && (status == AuthenticationStatus.PASSED_DISCLAIMER_CHECK || status == AuthenticationStatus.AUTHENTICATED);
    }

    @Override
    public boolean isPassedDisclaimerCheck() {
        // Stricter than isAuthenticated: AUTHENTICATED without a passed disclaimer returns false.
        return !TextUtils.isEmpty(client.getCurrentUser()
                .getAuthToken()) && client.isConnected()
                && status == AuthenticationStatus.PASSED_DISCLAIMER_CHECK;
    }

    @Override
    public void onDisclaimerDeclined() {
        workspaceManager.switchToNextWorkspace();
    }

    @Override
    public Deferred onSuccessfulOauthAuthentication(final String authToken, final String refreshToken) {

        Timber.d("onSuccessfulOauthAuthentication");

        if (!SharedPrefsUtil.Companion.readSharedSetting(client.getContext(), "has_user_exchanged_token", false)) {
            SharedPrefsUtil.Companion.saveSharedSetting(client.getContext(), "has_user_exchanged_token", true);
        }

        // The tokens are stored here right away. authenticatedCallback stores them again, and that
        // second write updates the same login user in place.
        storeLoginUserTokens(new Object[] { authToken, refreshToken });

        // Wraps the pair in a Deferred so the same authenticatedCallback chain used by other
        // logins can consume it.
        Deferred free = client.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return new Object[]{authToken, refreshToken};
            }
        });

        free.addCallback(authenticatedCallback());
        free.addCallback(this::registerConnectionAfterOauth);

        return free;
    }

    @Override
    public Deferred refreshUserToken(String token, String refreshToken) {
        Timber.d("andr-1893 refreshUserToken");
        return client.galdrClient.userRefreshToken(token, refreshToken);
    }

    @Override
    public synchronized void setAuthenticationStatus(AuthenticationStatus status) {
        Timber.d("setAuthenticationStatus: %s", status);
        this.status = status;
    }

    @Override
    public Deferred switchToInCallWorkspace() {
        return workspaceManager.getSwitcher()
                .switchToInCall();
    }

    @Override
    public Deferred switchToPreferredWorkspace() {
        // Reads the saved id on each call, so it follows whatever workspace choice was stored most
        // recently.
        int workspaceId = workspaceManager.getSavedWorkspaceId(client.getContext());
        return switchToWorkspace(workspaceId);
    }

    @Override
    public Deferred switchToWorkspace(int workspaceId) {
        // After the switch, the disclaimer is checked again for the new workspace, with
        // continueLogin false.
        Deferred req = workspaceManager.switchWorkspace(workspaceId, true);
        req.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                return checkDisclaimer(false);
            }
        });
        return req;
    }
}
