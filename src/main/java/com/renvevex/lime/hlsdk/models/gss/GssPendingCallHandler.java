/*
 * Decides whether a user's Galdr session has a pending call. nextPendingCall skips sessions until
 * one has video active. fetchGssSession then gets GSS auth for that session's token, and
 * onGssSessionAuthenticated connects and authenticates with the GSS token, the user's auth token
 * and the device id. continueAfterConnect then runs checkPendingCall, whose Boolean becomes either
 * the session or FALSE; shutdown() runs on success and on check errors.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;

import java.util.ArrayList;

import timber.log.Timber;

public class GssPendingCallHandler extends GssSession
{
    private HLGaldrClient galdrClient;

    public GssPendingCallHandler(HLGaldrClient galdrClient)
    {
        this.galdrClient = galdrClient;
    }

    private Deferred fetchGssSession(final GaldrSession session)
    {
        Deferred getSessionDeferred = galdrClient.getGssSessionAuth(session.getToken());

        getSessionDeferred.addCallback(this::onGssSessionAuthenticated);

        return getSessionDeferred;
    }

    private Object onGssSessionAuthenticated(GssSessionAuth auth) throws Exception
    {
        // Stored on the inherited field first, because authenticate below reads the GSS token from
        // it.
        this.sessionAuth = auth;

        connectToGss();

        Deferred connectDeferred = authenticate(sessionAuth.getGssToken(), galdrClient.getCurrentUser().getAuthToken(), Util.getDeviceId(galdrClient.getContext()));

        connectDeferred.addBlocks(this::continueAfterConnect, GssPendingCallHandler::onAuthError);

        return connectDeferred;
    }

    private Object continueAfterConnect(Object p) throws Exception {
        return checkPendingCall();
    }

    Object onPendingCallError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error checking for pending call");

        throwable.printStackTrace();

        // Ends the GSS session before rethrowing, just as the success path does, whereas
        // onAuthError only logs and rethrows.
        shutdown();

        throw (Exception) throwable;
    }

    static Object onAuthError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error authenticating with GSS");

        throwable.printStackTrace();

        throw (Exception) throwable;
    }

    private static Object noPendingCall() throws Exception {
        return Boolean.FALSE;
    }

    public Deferred nextPendingCall(final GaldrSession session, final ArrayList<GaldrSession> sessions)
    {
        Timber.d("nextPendingCall and video is active: %s", session.isVideoActive());

        // Only the first video-active session is checked; if it has no pending call, the result is
        // FALSE. Example: with A inactive and the list [B active, C active], A is skipped, B is
        // removed and checked, and C stays in the list.
        if(session.isVideoActive())
        {
            //check with gss to see if there is a pending call
            Deferred checkPendingCallDeferred = fetchGssSession(session);

            checkPendingCallDeferred.addBlocks(new Callback<Boolean>() {
                @Override
                public Object cb(Boolean r) throws Exception
                {
                    shutdown();

                    if(r)
                    {
                        Timber.d("got a pending call with id: %s", session.getId());

                        //if there is a pending call, return the galdr session
                        return session;
                    }

                    return Boolean.FALSE;
                }
            }, this::onPendingCallError);

            return checkPendingCallDeferred;
        }
        else
        {
            // Removes entries from the caller's list. An empty list ends in noPendingCall, which
            // yields FALSE.
            if(sessions.size() > 0)
            {
                //pop the first result and try again
                return nextPendingCall(sessions.remove(0), sessions);
            }

            return galdrClient.runBlock(GssPendingCallHandler::noPendingCall);
        }
    }

    @Override
    public void onScreenCaptured(Bitmap bitmap) {

    }
}
