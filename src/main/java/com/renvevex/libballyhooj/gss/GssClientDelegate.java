/*
 * Callback contract through which the GSS client reports events to the application. It covers
 * single and batched state changes, chat, custom session commands, connection progress, alerts,
 * session readiness, host and participant changes, direct-stream traffic, state refresh, reception
 * requests and screen captures. An implementation is registered through
 * GssClientInterface.setGssClientDelegate. Most callbacks return a boolean;
 * gssClientSessionCommand returns an Object and onScreenCaptured returns nothing.
 */
package com.renvevex.libballyhooj.gss;

import android.graphics.Bitmap;

import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public interface GssClientDelegate {
    boolean gssClientStateChanged(String stateSignal, String sessionId, String userId, GssStateCommand stateCommand, int modifiedCount);
    /**
     * Batched form of the callback above: it hands over the whole list of commands together with a
     * revisionId, instead of one command at a time.
     */
    boolean gssClientStateBatchChanged(String stateSignal, String sessionId, String userId, ArrayList<GssStateCommand> stateCommands, String revisionId, int modifiedCount);
    boolean gssClientSessionChat(String stateSignal, String sessionId, String userId, String text);
    /**
     * The only callback returning an Object rather than a boolean, so an implementation can hand a
     * value back for the named command and its params map.
     */
    Object gssClientSessionCommand(String stateSignal, String sessionId, String userId, String command, HashMap<String, Object> params);
    boolean gssSessionVideoEnded(String stateSignal, String sessionId, String userId);
    boolean onGssClientProtocolError(String errorMessage);

    boolean onGssClientConnecting();
    boolean onGssClientConnected();

    boolean gssSessionAlertMessage(String stateSignal, String sessionId, String message, int level);
    /**
     * openTokInfo bundles the OpenTok session id and token with the schema, the session state and
     * the revision (see GssSessionReadyInfo).
     */
    boolean gssSessionReady(String stateSignal, String id, String user, GssSessionReadyInfo openTokInfo, String userId);
    boolean gssHostChanged(String stateSignal, String sessionId, String userId);
    boolean gssParticipantRejected(String stateSignal, String id, String participantId, RejectedReason reason, String rejectedBy, String sessionId);
    boolean gssParticipantMuted(String sessionId, String id, String participantId, String mutedBy);


    boolean gssStreamRequested(String id, String oldDirectId, String sessionId, String streamId);
    /**
     * The payload comes as an InputStream alongside the decoded parameters array, and messageType
     * is a boxed Integer.
     */
    boolean gssStreamMessage(String id, String directId, Integer messageType, Object[] parameters, final InputStream stream);
    boolean gssStreamClosed(String id, String directId, String sessionId, String requestId);


    boolean gssStateRefreshed(String id, String uuid, GssSessionState state, Integer schema);

    boolean gssReceptionRequested(String id, String sessionId, ReceptionUser user);
    boolean gssReceptionCancelled(String id, String sessionId, String requestId);

    void onScreenCaptured(Bitmap bitmap);
}
