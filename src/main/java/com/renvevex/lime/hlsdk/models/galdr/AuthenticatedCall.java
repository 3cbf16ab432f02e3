/*
 * Guards a deferred-returning call with checks on the user before running it and adds
 * token-refresh retry on failure. call() first rejects a user without an auth token, and an
 * anonymous user when rejectAnonymous is set, with a raised-error Deferred. Otherwise it runs the
 * delegate and attaches a TokenRefreshErrback that can re-run the same delegate.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class AuthenticatedCall implements Callable<Deferred> {
    public Callable<Deferred> delegate;
    private final HLGaldrClient client;
    private final UserInterface user;
    /**
     * When true, an anonymous user gets a raised error instead of the delegate running; the
     * three-argument constructor leaves it false.
     */
    public boolean rejectAnonymous;

    public AuthenticatedCall(HLGaldrClient client, Callable<Deferred> delegate, UserInterface user) {
        this(client, delegate, user, false);
    }

    public AuthenticatedCall(HLGaldrClient client, Callable<Deferred> delegate, UserInterface user, boolean rejectAnonymous) {
        this.client = client;
        this.delegate = delegate;
        this.rejectAnonymous = rejectAnonymous;
        this.user = user;
    }

    @Override
    public Deferred call() {
        // This check needs both an empty token and a non-null galdr client. If the client is null,
        // control moves on to the anonymous check.
        if(TextUtils.isEmpty(this.user.getAuthToken()) && this.client.getGaldrClient() != null) {
            Timber.d("andr-1336 no auth token!");
            return client.getGaldrClient().raiseError(new Exception("user doesn't exist"));
        } else if (this.rejectAnonymous && this.user.isAnonymous()) {
            Timber.d("Anonymous can't use this");
            return client.getGaldrClient().raiseError(new Exception("Anonymous can't use this"));
        } else {
            try {
                Deferred deferredCall = this.delegate.call();
                TokenRefreshErrback errback = new TokenRefreshErrback(
                        client,
                        new Callable<Deferred>() {
                            @Override
                            public Deferred call() throws Exception {
                                return delegate.call();
                            }
                        },
                        user
                );
                deferredCall.addErrback(errback);

                return deferredCall;
            } catch (Exception e) {
                e.printStackTrace();
                return client.getGaldrClient().raiseError(new Exception("user doesn't exist"));
            }
        }
    }
}
