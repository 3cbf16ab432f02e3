package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * An {@link GssSession} represents a generic GSS session.
 * It wraps the calls of a {@link GssClientInterface} and acts as its delegate.
 * Generic commands can be sent with {@link #castCommand(String, String, Object[])} and
 * {@link #sendCommand(String, String, Object[])}.
 */
public abstract class GssSession implements GssClientDelegate {

    public static final String PARTICIPANT_TYPE_OWNER = "owner";
    public static final String PARTICIPANT_TYPE_GUEST = "guest";

    /**
     * Only the video channel is sent in joinSession below.
     */
    public static final String AR_CHANNEL_OPENTOK = "opentok";
    public static final String AR_CHANNEL_VIDEO = "video";

    private static final String SCHEME = "gss";
    /**
     * Only this scheme gives a secure connection; "gss" or any other scheme does not.
     */
    private static final String SCHEME_SSL = "gss+ssl";
    /**
     * Used when the server URI has no port, where URI.getPort() returns -1.
     */
    private static final int DEFAULT_PORT = 443;


    /**
     * Passed as is in every join request.
     */
    private static final Integer[] KNOWN_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * Never null within this class: it starts and, after shutdown, ends as the NullClient
     * placeholder.
     */
    public GssClientInterface gssClient;
    public GssSessionAuth sessionAuth;
    public GssSessionJoinResponse joinResponse;
    public GssSessionReadyInfo readyInfo;
    /**
     * Null until an authenticate call succeeds; the requests below pass it as is.
     */
    public String token; // Access token to allow communication with GSS
    public String callId;
    public String participantId;
    public String participantRole;
    public SessionType sessionType;
    public GssSessionState sessionState;
    public int pendingCount;

    /**
     * Starts inactive with the NullClient placeholder and as a guest until authenticate reports
     * otherwise.
     */
    public GssSession() {
        this.gssClient = NullClient.getInstance();
        this.participantRole = PARTICIPANT_TYPE_GUEST;
    }

    /**
     * Sets the participant role.
     * @param role
     */
    private void setParticipantRole(String role) {
        // Private, so only the authenticate callback changes the role.
        this.participantRole = role;
    }

    /**
     * Returns the participant role.
     * @return
     */
    public String getParticipantRole() {
        return this.participantRole;
    }

    public void setSessionAuth(GssSessionAuth sessionAuth) {
        this.sessionAuth = sessionAuth;
    }

    /**
     * Checks whether a call is already pending
     *
     * @return a {@link Deferred} representing the request
     */
    public Deferred checkPendingCall() {
        return this.gssClient.checkPendingCall(this.token);
    }

    /**
     * Sends an authentication request to GSS.
     *
     * @param email     The user's email
     * @param signature The user's signature
     * @param nonce     The user's nonce
     * @return A {@link Deferred}.
     */
    public Deferred authenticate(String email, String signature, String nonce) {
        // On success stores the token and session type and picks owner only if the permissions
        // list contains "owner", else guest. The list must not be null or the callback throws.
        Deferred authenticationDeferred = this.gssClient.authenticate(email, signature, nonce);
        authenticationDeferred.addCallback(new Callback<Access>() {
            @Override
            public Object cb(Access access) throws Exception {
                GssSession.this.token = access.getToken();
                GssSession.this.sessionType = access.getSessionType();
                List<String> permissions = access.getPermissions();
                if (permissions.contains(PARTICIPANT_TYPE_OWNER)) {
                    GssSession.this.setParticipantRole("owner");
                } else {
                    GssSession.this.setParticipantRole(PARTICIPANT_TYPE_GUEST);
                }

                return true;
            }
        });
        return authenticationDeferred;
    }

    /**
     * Joins an active session.
     *
     * @param organizerUserId the event organizer's ID.
     * @param scheduledEventId    the event's ID.
     * @param sessionId        the caller session id.
     * @return A {@link Deferred} from the successful or failed join
     */
    public Deferred joinSession(String organizerUserId, String scheduledEventId, String sessionId) {
        // Advertises only the video AR channel and no AR capability. HLClient must have a current
        // user, whose title and location are read at call time.
        HashMap<String, Object> props = new HashMap<>();
        props.put("ar_channel", new Object[]{GssSession.AR_CHANNEL_VIDEO});
        props.put("ar_capable", false);
        String callerTitle = HLClient.getInstance().getCurrentUser().getTitle();
        String callerLocation = HLClient.getInstance().getCurrentUser().getLocation();

        return this.gssClient.join(this.token, organizerUserId, KNOWN_IDS, scheduledEventId, props, sessionId, callerTitle, callerLocation);
    }

    /**
     * Fetches information about the current session
     *
     * @return a {@link Deferred} representing the request
     */
    public Deferred fetchInfo() {
        return this.gssClient.info(this.token);
    }

    /**
     * Leaves a currently active session.
     *
     * @return A {@link Deferred} representing the leave operation
     */
    public Deferred leaveSession() {
        return this.gssClient.leave(this.token);
    }

    /**
     * Sends a command to a currently active session.
     *
     * @param command    a unique string identifying the type of command being sent
     * @param commandObj an command object containing the details of the command
     * @return a {@link Deferred} wrapping around the command result
     */
    public Deferred sendCommand(String sessionId, String command, Object[] commandObj) {
        Deferred sendCommandDeferred = this.gssClient.sendCommand(sessionId, command, commandObj);
        // Result and failure are both passed on to the caller
        sendCommandDeferred.addBlocks(result -> result, failure -> failure);

        return sendCommandDeferred;
    }

    /**
     * Casts a command to the current session
     *
     * @param command    a unique string identifying the type of command being sent
     * @param commandObj an command object containing the details of the command
     * @return a {@link Deferred} wrapping the command result
     */
    public Deferred castCommand(String sessionId, String command, Object[] commandObj) {
        Deferred castGssCommand = this.gssClient.castCommand(sessionId, command, commandObj);
        // Result and failure are both passed on to the caller
        castGssCommand.addBlocks(result -> result, failure -> failure);

        return castGssCommand;
    }

    /**
     * Establishes a persistent connection with a GSS server.
     */
    public void connectToGss() {
        // Does nothing without sessionAuth, and creates a client only while none is active, so
        // repeated calls keep the existing one.
        Timber.d(">>>>>>> connecting to GSS on: %s", this);
        if (this.sessionAuth == null) {
            Timber.w("failed to connect to GSS: session auth is null");
            return;
        }

        ConnectionConfiguration configuration = this.createConnectionConfiguration();
        if (!this.isActive()) {
            this.gssClient = new GssClient(configuration);
            Timber.d(">>>>>>> new GssClient: %s", this.gssClient);
            this.gssClient.setGssClientDelegate(this);
        }
    }

    /**
     * Returns null when sessionAuth is missing or the server URL cannot be parsed.
     */
    public ConnectionConfiguration createConnectionConfiguration() {
        if (this.sessionAuth == null) {
            Timber.w("failed to create connection configuration: session auth is null");
            return null;
        }

        ConnectionConfiguration configuration = null;
        String uriString = this.sessionAuth.getGssServer();
        try {
            URI uri = new URI(uriString);
            boolean isSecure = GssSession.SCHEME_SSL.equals(uri.getScheme());
            int port = uri.getPort() > 0 ? uri.getPort() : GssSession.DEFAULT_PORT;
            String userId = "401";
            String userName = "111";
            String serverToken = HLClient.getInstance().getTorvaTorApiKey();
            configuration = new ConnectionConfiguration(uri.getHost(), port, isSecure, userId, userName, serverToken);
        } catch (Exception e) {
            Timber.e(e, "failed to parse GSS URL: %s", uriString);
        }

        return configuration;
    }

    /**
     * Returns whether the communication with a GSS server is currently up.
     *
     * @return Whether the current session has an active GSS connection.
     */
    public boolean isActive() {
        // Only checks the client type: true from connectToGss until shutdown, whatever the socket
        // state.
        return !(this.gssClient instanceof NullClient);
    }

    /**
     * Shuts down the communication with a GSS server and clears any state stored.
     */
    public void shutdown() {
        // stop() is called only on a real client. Token, sessionAuth, callId and sessionState
        // survive; only readyInfo and joinResponse are cleared.
        Timber.d(">>>>>>> shutdownGssClient");
        if (!(this.gssClient instanceof NullClient)) {
            Timber.d(">>>>>>> shutdownGssClient:: stop was called on: %s", this.gssClient);
            this.gssClient.stop();
        }

        this.gssClient = NullClient.getInstance();
        this.readyInfo = null;
        this.joinResponse = null;
        Timber.d(">>>>>>> shutdownGssClient finished");
    }

    /**
     * Fetches the call id for this session
     *
     * @return a String containing the call ID
     */
    public String getCallId() {
        // The join response wins whenever it exists, even if its call ID is null; an empty callId
        // field gives null.
        return this.joinResponse != null ? this.joinResponse.getCallId() : (!TextUtils.isEmpty(callId) ? callId : null);
    }

    /**
     * Helper for fetch the attached GssSessionState object.
     *
     * @return The GssSessionState object if one is set. Otherwise, null.
     */
    public GssSessionState getGssSessionState() {
        return sessionState;
    }

    /**
     * Determine the GSS schema version to use.
     *
     * @return The GSS schema version
     */
    public int getSchema() {
        // Defaults to schema 1 while no session state is attached.
        return this.sessionState != null ? this.sessionState.getVersion() : 1;
    }

    /**
     * These delegate defaults do nothing and return false; gssHostChanged returns true and
     * gssClientSessionCommand returns null. Subclasses override what they handle.
     */
    @Override
    public boolean onGssClientConnected() {
        return false;
    }

    @Override
    public boolean onGssClientConnecting() {
        return false;
    }

    @Override
    public boolean onGssClientProtocolError(String message) {
        return false;
    }

    @Override
    public boolean gssSessionReady(String sessionId, String callId, String streamId, GssSessionReadyInfo readyInfo, String sessionToken) {
        return false;
    }

    @Override
    public boolean gssStateRefreshed(String sessionId, String callId, GssSessionState sessionState, Integer revision) {
        return false;
    }

    @Override
    public boolean gssClientStateChanged(String sessionId, String callId, String sourceId, GssStateCommand command, int revision) {
        return false;
    }

    @Override
    public boolean gssClientStateBatchChanged(String sessionId, String callId, String sourceId, ArrayList<GssStateCommand> commands, String errorMessage, int revision) {
        return false;
    }

    @Override
    public boolean gssReceptionCancelled(String sessionId, String callId, String streamId) {
        return false;
    }

    @Override
    public boolean gssParticipantMuted(String sessionId, String callId, String sourceId, String targetId) {
        return false;
    }

    @Override
    public boolean gssSessionAlertMessage(String sessionId, String callId, String sourceId, int response) {
        return false;
    }

    @Override
    public Object gssClientSessionCommand(String sessionId, String callId, String sourceId, String command, HashMap<String, Object> params) {
        Timber.d("gssClientSessionCommand");
        return null;
    }

    @Override
    public boolean gssClientSessionChat(String sessionId, String callId, String sourceId, String from) {
        Timber.d("gssClientSessionChat");
        return false;
    }

    @Override
    public boolean gssSessionVideoEnded(String unusedSessionId, String sessionId, String token) {
        return false;
    }

    @Override
    public boolean gssStreamMessage(String sessionId, String callId, Integer streamId, Object[] params, InputStream inbound) {
        return false;
    }

    @Override
    public boolean gssParticipantRejected(String sessionId, String callId, String sourceId, RejectedReason reason, String upgradeUrl, String authToken) {
        return false;
    }

    @Override
    public boolean gssStreamRequested(String sessionId, String callId, String stream, String token) {
        return false;
    }

    @Override
    public boolean gssStreamClosed(String unusedSessionId, String callId, String stream, String error) {
        return false;
    }

    @Override
    public boolean gssReceptionRequested(String sessionId, String callId, ReceptionUser user) {
        Timber.d("gssClientReceptionRequested for user %s", user.getDisplayName());
        return false;
    }

    @Override
    public boolean gssHostChanged(String callId, String streamId, String newHost) {
        return true;
    }

    /**
     * Source retention: the marker is discarded at compile time and has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GssSessionMarker {
    }
}
