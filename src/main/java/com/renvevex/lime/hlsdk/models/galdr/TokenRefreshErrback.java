/*
 * Errback that recovers from an expired auth token by refreshing the user's tokens once and
 * re-running a stored call. Any other failure is rethrown unchanged. On a successful refresh, the
 * new tokens are written through the client before the retry runs, and the caller receives the
 * refresh Deferred with the retry chained after it.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class TokenRefreshErrback implements Errback {

    private final HLGaldrClient client;
    /**
     * Supplied by the caller. In AuthenticatedCall it runs the delegate directly, so a second
     * expiry on the retry is not refreshed again.
     */
    private final Callable<Deferred> retryCall;
    private final UserInterface user;

    public TokenRefreshErrback(HLGaldrClient client, Callable<Deferred> retryCall, UserInterface user) {
        this.client = client;
        this.retryCall = retryCall;
        this.user = user;
    }

    @Override
    public Object eb(Throwable failure) throws Exception {
        // Only failures matching the expired-token check start a refresh.
        if (BallyhooExceptionDB.isAuthTokenExpiredException(failure)) {
            Timber.d("Token needs to be refreshed.");
            Deferred tokenRefresh = client.getAuthenticationManager().refreshUserToken(
                    this.user.getAuthToken(),
                    this.user.getRefreshToken()
            );
            tokenRefresh.addCallback(new Callback<Object[]>() {
                @Override
                public Object cb(Object[] tokens) throws Exception {
                    Timber.d("Trying again with a fresh token.");
                    // The tokens are written before the retry so that the retried call runs after
                    // the stored tokens have changed.
                    client.updateTokens(
                            tokens,
                            user.getRefreshToken()
                    );
                    return retryCall.call();
                }
            });
            tokenRefresh.addErrback(new Errback() {
                @Override
                public Object eb(Throwable failure) throws Exception {
                    Timber.e(failure, "refreshing token failed");
                    // A refresh failure is logged and propagated, and the original call is not
                    // retried.
                    throw (Exception) failure;
                }
            });
            return tokenRefresh;
        } else {
            throw (Exception) failure;
        }
    }
}
