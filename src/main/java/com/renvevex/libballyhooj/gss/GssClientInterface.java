/*
 * Asynchronous operations offered by a GSS client: authentication, joining and leaving sessions,
 * reading and updating state, document paging and upload, participant moderation, direct streams,
 * telestration, recording settings, reception handling, resources and generic commands. Nearly
 * every method returns a Deferred that later carries the result or the error. Only
 * setGssClientDelegate, stop and closeAllStreams return void. Events flowing the other way go to
 * the GssClientDelegate registered here.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface GssClientInterface {
    Deferred authenticate(String identityUrl, String authToken, String refreshToken);
    /**
     * roles is an array of boxed Integers and joinParams is an open map of extra values. The
     * joinToken is passed separately from the key that read-only calls such as info and getState
     * use.
     */
    Deferred join(String key, String id, Integer[] roles, String userId, Map<String, Object> joinParams, String displayName, String avatarUrl, String joinToken);
    Deferred leave(String token);
    Deferred info(String key);
    Deferred getState(String key);
    Deferred updateState(String token, GssStateCommand stateCommand);
    /**
     * Batch form of updateState, sending a List of commands under one token. Batched changes come
     * back through the delegate's gssClientStateBatchChanged together with a revisionId.
     */
    Deferred updateBatchState(String token, List<GssStateCommand> stateCommands);
    Deferred documentPageReady(String key, String token, Integer pageNumber);
    Deferred documentUploadPage(String key, String token, Integer pageNumber, InputStream inputStream);

    Deferred participantMute(String key, String participantId);
    Deferred participantRemove(String key, String participantId);
    Deferred participantEndCall(String participantId);

    /**
     * Sets the receiver for every callback declared in GssClientDelegate.
     */
    void setGssClientDelegate(GssClientDelegate gssClientDelegate);

    Deferred joinDirectStream(String key, String streamId);

    Deferred leaveDirectStream(String key, String streamId);

    Deferred telestrationClearAll(String key);

    Deferred telestrationUndo(String key);
    Deferred documentSetNavigationMode(String key, String navMode);
    Deferred documentSetMarkupMode(String key, String resourceId, Integer authorId);

    Deferred getSessionHostId(String key);

    Deferred getSessionOrganizerId(String key);

    Deferred getRecordingSettings(String key);

    Deferred setRecordingSettings(String key, Boolean enabled);

    void stop();

    /**
     * Takes a BasicBlock and returns a Deferred, so arbitrary local work can be chained in the
     * same way as the network operations.
     */
    Deferred runBlock(BasicBlock block);
    /**
     * Wraps an Exception in a Deferred, giving code a way to return a failure through the same
     * Deferred type as a success.
     */
    Deferred raiseError(Exception ex);

    Deferred participantSetCoHost(String token, String participantId, Boolean isCohost);

    Deferred participantSetHost(String token, String participantId);

    void closeAllStreams();

    Deferred receptionList(String sessionId);

    Deferred receptionJoin(String sessionId, String requestId, String userAgent);

    Deferred receptionAccept(String sessionId, String requestId);

    Deferred receptionReject(String sessionId, String requestId);

    Deferred getResource(String sessionId, String resourceId);

    Deferred getResources(String sessionId);

    Deferred documentEnter(String sessionId, Integer userId);

    Deferred documentExit(String sessionId, String resourceId);

    Deferred uploadResource(String sessionId, String name, String mimeType, InputStream data);

    Deferred castCommand(String sessionId, String path, Object[] command);

    Deferred requestDirectStream(String sessionId, String streamId);

    /**
     * Sends parameters, plus a byte stream, over a direct stream; timeoutSeconds is a boxed
     * Integer like the other numeric arguments.
     */
    Deferred sendDirectStream(String sessionId, String streamId, Object[] parameters, InputStream byteStream, Integer timeoutSeconds);

    Deferred sendCommand(String sessionId, String path, Object[] command);

    Deferred sendVideoStreamId(String sessionId, String streamId);

    Deferred checkPendingCall(String callId);
}
