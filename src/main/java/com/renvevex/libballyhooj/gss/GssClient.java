/*
 * Implements the client side of a session protocol. Outgoing calls build a named Request, send it,
 * and return a Deferred whose callback turns the response body into a model object or plain value.
 * Incoming requests are handled by the remote* methods, which decode their arguments and pass them
 * to the GssClientDelegate, so that delegate must be set before any arrive. Direct streams use a
 * second layer: relayingConfigs holds each stream's tokens and relayingConnections holds a
 * separate connection per stream, both keyed by stream id and each guarded by its own lock. A
 * Timer pings every relaying connection every 30 seconds. The usual order is to register a config
 * (requestDirectStream or an incoming stream request), then joinDirectStream to get the message
 * token, then sendDirectStream, and finally a leave, closeAllStreams or stop to tear it down.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.RelayingStreamConfig;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class GssClient extends Client implements GssClientInterface {
    /**
     * The same method name is used both for outgoing pings and, in
     * RelayingCallBack.processRequest, to recognise an incoming ping that is answered locally
     * rather than dispatched.
     */
    public static final String RELAYING_PING_METHOD_NAME = "conn_pong";
    /**
     * Used both as the delay before the first ping and as the interval between later pings.
     */
    public static final long RELAYING_PING_PERIOD_IN_MILLISECONDS = 30000; //ms
    public static final int RELAYING_PING_TIMEOUT_IN_SECONDS = 10; //s
    public static final int RELAYING_PING_PRIORITY = 15;
    public static final boolean DIRECT_STREAM_USE_MAIN_CONNECTION = false;
    public static final String DIRECT_STREAM_METHOD_NAME = "direct_stream_message";
    /**
     * Per-stream connections keyed by stream id. The timer thread reads this map while caller
     * threads change it, so every access locks on the map itself.
     */
    private final Map<String, RclMiddleMan> relayingConnections;
    /**
     * Per-stream tokens keyed by stream id, guarded by locking on the map. Entries can exist
     * without a connection, for example between requestDirectStream and joinDirectStream.
     */
    private final Map<String, RelayingStreamConfig> relayingConfigs;
    /**
     * Runs on its own background thread. It is cancelled only in stop(), and a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private final Timer relayingPingTimer;
    /**
     * Receives every incoming notification and connection event. It has no default value, so a
     * handler that runs before setGssClientDelegate throws a NullPointerException.
     */
    private GssClientDelegate mGssClientDelegate;

    public GssClient(ConnectionConfiguration configuration) {
        super(configuration);
        relayingConnections = new HashMap<>();
        relayingConfigs = new HashMap<>();
        relayingPingTimer = new Timer();
        // Pinging starts as soon as the client is built. Its first run is 30000 ms after
        // construction and it repeats every 30000 ms, even while no relaying connection exists, in
        // which case a run sends nothing.
        relayingPingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GssClient.this.sendRelayingPings();
            }
        }, RELAYING_PING_PERIOD_IN_MILLISECONDS, RELAYING_PING_PERIOD_IN_MILLISECONDS);
    }

    /**
     * Closes and forgets the stream's connection under one lock, so the timer snapshot never sees
     * an entry that is half removed. If no connection exists, closeRcl is passed the null that the
     * map returns.
     */
    private void closeRelayingConnection(String streamId) {
        synchronized (relayingConnections) {
            closeRcl(relayingConnections.get(streamId));
            relayingConnections.remove(streamId);
        }
    }

    /**
     * Tears down both halves of a stream. The two maps are locked one after the other rather than
     * together, so another thread may briefly see the config without its connection.
     */
    private void closeRelayingStream(String streamId) {
        closeRelayingConnection(streamId);
        // Removing the config also makes later incoming pings and direct-stream messages for this
        // id be answered as not relaying.
        synchronized (relayingConfigs) {
            relayingConfigs.remove(streamId);
        }
    }

    /**
     * Looks up the stream's connection and, when autoCreate is true, creates it lazily. Doing the
     * check and the insert under the same lock ensures that two threads asking for a new stream at
     * once share one connection. With autoCreate false, the result is null for an unknown id.
     */
    private RclMiddleMan getRelayingConnection(String streamId, boolean autoCreate) {
        RclMiddleMan connection;
        synchronized (relayingConnections) {
            connection = relayingConnections.get(streamId);
            // Each new connection gets its own RelayingCallBack, bound to this client and stream
            // id, so requests arriving on it are routed back here.
            if (connection == null && autoCreate) {
                connection = new RclMiddleMan(
                        new RelayingCallBack(this, streamId),
                        connectionConfiguration);
                relayingConnections.put(streamId, connection);
            }
        }
        return connection;
    }

    /**
     * Acknowledges an incoming ping by returning true, without touching relaying state.
     */
    private boolean remoteConnPong(Request request) {
        Timber.d("remoteConnPong");
        return true;
    }

    /**
     * Drops the local connection and config before informing the delegate, so the delegate never
     * sees a stream that still looks open.
     */
    private boolean remoteDirectStreamClosed(Request request, String sessionId, String channelName, String username, String streamId) {
        closeRelayingStream(streamId);
        return mGssClientDelegate.gssStreamClosed(sessionId, channelName, username, streamId);
    }

    /**
     * Handles a message arriving on a direct stream. The result is either a bare Boolean or, when
     * the stream is relayed, a Response carrying the relay token, which is why the return type is
     * Object.
     */
    private Object remoteDirectStreamMessage(
            Request request,
            String sessionId, Integer orderKey,
            Object[] message) {
        // The stream id comes from the request's metadata, not from the positional arguments.
        String streamId = (String) request.getValue("stream-id");
        boolean success = false;
        // Only the first attached stream reaches the delegate. A message with no streams is never
        // delivered and is reported as failed (false).
        if (request.hasStreams()) {
            success = mGssClientDelegate.gssStreamMessage(
                    streamId,
                    sessionId,
                    orderKey,
                    message,
                    request.getStreams()[0]);
        }

        RelayingStreamConfig relayingStreamConfig;
        synchronized (relayingConfigs) {
            relayingStreamConfig = relayingConfigs.get(streamId);
        }
        // Whether a config exists for the stream id decides the reply shape. Without one, the
        // plain Boolean is sent back. With one, the reply is tagged so it can be routed.
        if (relayingStreamConfig == null) {
            //Not relaying
            return success;
        } else {
            //Relaying. We should send the response to the original channel.
            Response<Boolean> res = new Response<>(success);
            // The message token obtained in joinDirectStream is attached, so the success flag
            // travels back through the relay to the sender's channel. It is null if the join has
            // not completed yet.
            res.putValue("relay", relayingStreamConfig.msgToken);
            return res;
        }
    }

    /**
     * Stores the config for an incoming stream before asking the delegate. A later
     * joinDirectStream or sendDirectStream for this id then finds the tokens, even if the delegate
     * calls them straight away.
     */
    private boolean remoteDirectStreamRequest(Request request, String sessionId, String participantId, String channelName, String streamId, String streamToken) {
        RelayingStreamConfig relayingStreamConfig = new RelayingStreamConfig(streamId, streamToken, channelName);
        synchronized (relayingConfigs) {
            // An existing config for the same stream id is replaced, which drops any message token
            // it already held.
            relayingConfigs.put(streamId, relayingStreamConfig);
        }
        return mGssClientDelegate.gssStreamRequested(sessionId, participantId, channelName, streamId);
    }

    private boolean remoteGssHostChanged(Request request, String sessionId, String hostId, String token) {

        return mGssClientDelegate.gssHostChanged(sessionId, hostId, token);
    }

    /**
     * Acknowledges the change with true without informing the delegate, so organizer changes
     * produce no callback.
     */
    private boolean remoteGssOrganizerChanged(Request request, String sessionId, String hostId, String token) {
        return true;
    }

    private boolean remoteParticipantMuted(Request request, String channelName, String token, String sessionId, String isMuted) {
        return mGssClientDelegate.gssParticipantMuted(channelName, token, sessionId, isMuted);
    }

    /**
     * The rejection reason arrives as an integer id and is mapped to a RejectedReason before the
     * delegate sees it. What fromId returns for an unknown id depends on that enum.
     */
    private boolean remoteParticipantRejected(
            Request request,
            String userId, String avatarId, String channelName,
            Integer rejectionReason, String message, String args) {
        RejectedReason rejectedReason = RejectedReason.fromId(rejectionReason);
        return mGssClientDelegate.gssParticipantRejected(userId, avatarId, channelName, rejectedReason, message, args);
    }

    private boolean remoteReceptionCancelled(Request request, String token, String participantId, String sessionId) {
        return mGssClientDelegate.gssReceptionCancelled(token, participantId, sessionId);
    }

    /**
     * The waiting participant's properties arrive as a raw map and are turned into a ReceptionUser
     * before reaching the delegate.
     */
    private boolean remoteReceptionRequested(Request request, String channelId, String participantId, Map<String, Object> properties) {
        ReceptionUser user = Deserializer.deserializeReceptionUser(properties);
        return mGssClientDelegate.gssReceptionRequested(channelId, participantId, user);
    }

    private boolean remoteSessionAlertMessage(Request request, String sessionId, String participantId, String type, Integer severity) {
        Timber.d("session alert message received");
        return mGssClientDelegate.gssSessionAlertMessage(sessionId, participantId, type, severity);
    }

    private boolean remoteSessionChat(Request request, String sessionId, String participantId, String message, String stampMs) {
        Timber.d("Received session chat");

        return mGssClientDelegate.gssClientSessionChat(sessionId, participantId, message, stampMs);
    }

    private Object remoteSessionCommand(Request request, String sessionId, String participantId, String name, String path, HashMap<String, Object> options) {
        Timber.d("Incoming session command");
        return mGssClientDelegate.gssClientSessionCommand(sessionId, participantId, name, path, options);
    }

    /**
     * Turns the raw session-state map into a GssSessionState and bundles it with the video session
     * id, the token, the server time and the hmac version. The token is passed to the delegate
     * both on its own and inside that bundle.
     */
    private boolean remoteSessionReady(
            Request request,
            String channelName, String hostParticipantId,
            String openTokToken, String openTokSessionId,
            String apiKey,
            Integer serverTime,
            Map<String, Object> sessionStateMap,
            String hmac,
            Integer hmacVersion) {
        // A null or malformed map fails inside the Deserializer before the delegate is reached.
        GssSessionState sessionState = Deserializer.deserializeGssSessionState(sessionStateMap);
        GssSessionReadyInfo gssSessionReadyInfo =
                new GssSessionReadyInfo(openTokSessionId, openTokToken, serverTime, sessionState, hmacVersion);
        return mGssClientDelegate.gssSessionReady(channelName, hostParticipantId, openTokToken, gssSessionReadyInfo, hmac);
    }

    private boolean remoteSessionVideoEnded(Request request, String channelId, String participantId, String sessionId) {
        return mGssClientDelegate.gssSessionVideoEnded(channelId, participantId, sessionId);
    }

    /**
     * Each element of commands must be an Object[] laid out as path, operation, params and
     * fromHost. For example, {"a/b", "set", 5, true} becomes one GssStateCommand with fromHost
     * true. A wrong type throws ClassCastException, and fewer than four elements throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean remoteStateBatchChanged(
            Request request,
            String channelId,
            String userId,
            String sessionId,
            Object[] commands, String hmac, Integer version) {
        Timber.d("State had a batch change");
        ArrayList<GssStateCommand> gssStateCommands = new ArrayList<>();
        // Commands are added in the order received, so the delegate applies them in the sender's
        // order. An empty array gives an empty list, while a null array throws a
        // NullPointerException.
        for (Object obj : commands) {
            Object[] objA = (Object[]) obj;
            String path = (String) objA[0];
            String operation = (String) objA[1];
            Object params = objA[2];
            Boolean fromHost = (Boolean) objA[3];
            GssStateCommand stateCommand = Deserializer.deserializeGssStateCommand(path, operation, params, fromHost);
            gssStateCommands.add(stateCommand);
        }

        return mGssClientDelegate.gssClientStateBatchChanged(channelId, userId, sessionId, gssStateCommands, hmac, version);
    }

    private boolean remoteStateChanged(
            Request request,
            String sessionId,
            String participantId,
            String token,
            String path,
            String operation,
            Object params,
            String hmac, Integer version) {
        Timber.d("State has changed");
        // A single-change notification has no fromHost field, so it is always decoded as coming
        // from the host (true).
        GssStateCommand sCmd = Deserializer.deserializeGssStateCommand(path, operation, params, true);
        return mGssClientDelegate.gssClientStateChanged(sessionId, participantId, token, sCmd, version);
    }

    /**
     * Replaces the whole session state. The raw map is deserialized first, so the delegate gets a
     * typed snapshot together with its version.
     */
    private boolean remoteStateRefreshed(Request request, String sessionId, String token, HashMap<String, Object> state, Integer version) {
        Timber.d("We have been requested to refresh session state");
        GssSessionState gssSessionState = Deserializer.deserializeGssSessionState(state);
        return mGssClientDelegate.gssStateRefreshed(sessionId, token, gssSessionState, version);
    }

    /**
     * The success callback discards the response, so on success the Deferred ends up holding null.
     */
    private Deferred sendChat(String channelName, String message) {
        Request request = new Request("send_chat", new Object[]{channelName, message});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Object result = null;
                return result;
            }
        }, getDefaultErrback("Error sending chat"));
        return deferred;
    }

    /**
     * Builds one ping for one stream. A missing connection or config gives an already-failed
     * Deferred, so the caller still gets an errback instead of an exception.
     */
    private Deferred sendRelayingPing(RclMiddleMan rcl, RelayingStreamConfig relayingStreamConfig, int priority, int timeoutInSeconds) {

        if (rcl == null) {
            return raiseError(new Exception("No connection for relaying"));
        }
        if (relayingStreamConfig == null) {
            return raiseError(new Exception("No relaying config"));
        }
        // A ping has no arguments and no streams. It is recognised by its method name and its
        // metadata alone.
        Request request = new Request(RELAYING_PING_METHOD_NAME, new Object[]{}, new InputStream[]{});
        // The relay token and stream id let the far side route the ping and its answer, the same
        // way as direct-stream messages.
        request.putValue("relay", relayingStreamConfig.msgToken);
        request.putValue("stream-id", relayingStreamConfig.streamId);
        request.setPriority(priority);
        // Sent on the stream's own connection rather than the main one, with the given priority
        // and a timeout in seconds.
        return mRemoteCommand.build(rcl, request, timeoutInSeconds);
    }

    /**
     * Runs on the Timer thread. Both maps are copied under their locks and the copies are then
     * iterated without locks, so sending pings never blocks stream setup or teardown, and changes
     * made meanwhile affect only the next run.
     */
    private void sendRelayingPings() {
        Map<String, RclMiddleMan> rcls;
        synchronized (relayingConnections) {
            rcls = new HashMap<>(relayingConnections);
        }

        Map<String, RelayingStreamConfig> configs;
        synchronized (relayingConfigs) {
            configs = new HashMap<>(relayingConfigs);
        }

        // Only streams that have a connection are pinged. A stream with a connection but no config
        // gets a failed Deferred that its errback only logs.
        for (final String streamId : rcls.keySet()) {
            final RclMiddleMan rcl = rcls.get(streamId);
            RelayingStreamConfig relayingStreamConfig = configs.get(streamId);
            Timber.d("Sending a relaying ping: %s", streamId);
            // Each ping uses priority 15 and a timeout of 10 seconds. The stream id is captured as
            // final so both callbacks can log it.
            Deferred deferred = sendRelayingPing(rcl, relayingStreamConfig, RELAYING_PING_PRIORITY, RELAYING_PING_TIMEOUT_IN_SECONDS);
            deferred.addBlocks(new Callback() {
                @Override
                public Object cb(Object o) throws Exception {
                    Timber.d("The relaying ping completed: %s", streamId);
                    return o;
                }
            }, new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    // Failures go through onRelayingPingError, which neither closes the stream nor
                    // retries. The next ping comes with the next timer run.
                    return onRelayingPingError(streamId, throwable);
                }
            });
        }
    }

    /**
     * Logs the failure and returns true instead of the throwable. A failed ping leaves the
     * stream's connection and config in place.
     */
    static Object onRelayingPingError(final String streamId, Throwable throwable) throws Exception {
        Timber.w(throwable, "The relaying ping failed: %s", streamId);
        return true;
    }

    /**
     * Authenticates the participant with an hmac. The response body must be a HashMap, which
     * Deserializer turns into an access-info object.
     */
    @Override
    public Deferred authenticate(String participantId, String avatarId, String hmac) {
        Request request = new Request("authenticate", new Object[]{participantId, avatarId, hmac});
        Deferred deferred = doRemoteMethod(request, 100);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                return Deserializer.deserializeGssAccessInfo((HashMap) response.getBody());
            }

        }, getDefaultErrback("Error authenticating"));
        return deferred;
    }

    /**
     * Sends buh, the command name and the data array in that order. The callback drops the
     * response, so on success the Deferred holds null.
     */
    @Override
    public Deferred castCommand(String buh, String command, Object[] data) {
        Request request = new Request("cast_command", new Object[]{buh, command, data});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                return null;
            }
        }, getDefaultErrback("Error casting command"));
        return deferred;
    }

    /**
     * Returns the server's Boolean answer for the given token unchanged.
     */
    @Override
    public Deferred checkPendingCall(String token) {
        Request request = new Request("check_pending_call", new Object[]{token});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                Boolean pending = response.getBody();
                return pending;
            }
        }, getDefaultErrback("Error checking pending call"));
        return deferred;
    }

    /**
     * Closes every relaying connection and then forgets all configs. It does what stop() does
     * except for cancelling the ping timer, so pinging continues once new streams are set up.
     */
    @Override
    public void closeAllStreams() {
        // The lock is held while each connection closes, so a stream created during the loop
        // cannot slip in between the close and the clear.
        synchronized (relayingConnections) {
            for (RclMiddleMan rcl : relayingConnections.values()) {
                closeRcl(rcl);
            }
            relayingConnections.clear();
        }
        synchronized (relayingConfigs) {
            relayingConfigs.clear();
        }
    }

    /**
     * The document_* calls follow one pattern. Positional arguments are sent over the main
     * connection, and the body is cast to a String or Boolean, so a body of another type fails the
     * callback with a ClassCastException.
     */
    @Override
    public Deferred documentEnter(String sessionId, Integer initialPage) {
        Request request = new Request("document_enter", new Object[]{sessionId, initialPage});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<String>>() {
            public String cb(Response response) throws Exception {
                return (String) response.getBody();
            }
        }, getDefaultErrback("Error entering doc share mode"));
        return deferred;
    }

    @Override
    public Deferred documentExit(String sessionId, String documentId) {
        Request request = new Request("document_exit", new Object[]{sessionId, documentId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            public Boolean cb(Response response) throws Exception {
                return (Boolean) response.getBody();
            }
        }, getDefaultErrback("Error exiting document"));
        return deferred;
    }

    @Override
    public Deferred documentPageReady(String sessionId, String documentId, Integer pageNum){
        Request request = new Request("document_page_ready", new Object[]{sessionId, documentId, pageNum});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            public Boolean cb(Response response) throws Exception {
                return (Boolean) response.getBody();
            }
        }, getDefaultErrback("Error setting page ready"));
        return deferred;
    }

    @Override
    public Deferred documentSetMarkupMode(String sessionId, String documentId, Integer pageNum){
        Request request = new Request("document_set_markup_mode", new Object[]{sessionId, documentId, pageNum});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            public Boolean cb(Response response) throws Exception {
                return (Boolean) response.getBody();
            }
        }, getDefaultErrback("Error entering markup mode"));
        return deferred;
    }

    @Override
    public Deferred documentSetNavigationMode(String sessionId, String documentId){
        Request request = new Request("document_set_navigation_mode", new Object[]{sessionId, documentId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            public Boolean cb(Response response) throws Exception {
                return (Boolean) response.getBody();
            }
        }, getDefaultErrback("Error entering navigation mode"));
        return deferred;
    }

    /**
     * The page image travels as an attached stream beside the positional arguments. The callback
     * returns the String body.
     */
    @Override
    public Deferred documentUploadPage(String sessionId, String documentId, Integer pageNum, InputStream image){
        Request request = new Request("document_upload_page", new Object[]{sessionId, documentId,
                pageNum}, new InputStream[]{image});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<String>>() {
            public String cb(Response response) throws Exception {
                return (String) response.getBody();
            }
        }, getDefaultErrback("Error uploading document page"));
        return deferred;
    }

    /**
     * Fails the callback with a NullPointerException whose message is "Organizer is null" when the
     * body cannot be turned into an Organizer, so a success always carries a non-null Organizer.
     */
    @Override
    public Deferred getRecordingSettings(String participantId) {
        Request request = new Request("get_recording_settings", new Object[]{participantId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Organizer res =  Objects.requireNonNull(Deserializer.deserializeOrganizer((Map) response.getBody()),
                        "Organizer is null");
                return res;
            }
        }, getDefaultErrback("Error getting recording settings"));
        return deferred;
    }

    /**
     * The resource comes back as an attached stream rather than in the body. The result is the
     * first stream, or null when the response has none.
     */
    @Override
    public Deferred getResource(String resourceId, String participantId) {
        Request request = new Request("get_resource", new Object[]{resourceId, participantId});
        Deferred deferred = doRemoteMethod(request, 100);
        deferred.addBlocks(new Callback<Response>() {

            @Override
            public Object cb(Response response) throws Exception {

                Object res = null;
                if (response.hasStreams()) {
                    res = response.getStreams()[0];
                }
                return res;
            }

        }, getDefaultErrback("Error getting resource"));
        return deferred;
    }

    /**
     * The body must be an array of attribute maps, and each map becomes one deserialized resource.
     * An empty array gives an empty list, while a null body throws a NullPointerException in the
     * callback.
     */
    @Override
    public Deferred getResources(String channelName) {
        Request request = new Request("get_resources", new Object[]{channelName});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Object[] resourceObjs = (Object[]) response.getBody();
                List<Object> res = new ArrayList<>(resourceObjs.length);
                for (Object obj : resourceObjs) {
                    Map<String, Object> resourceAttrs = (Map) obj;
                    res.add(Deserializer.deserializeResource(resourceAttrs));
                }

                return res;
            }
        }, getDefaultErrback("Error listing resources"));
        return deferred;
    }


    /**
     * The body is expected to be a String host id and is cast and returned unchanged.
     */
    @Override
    public Deferred getSessionHostId(String sessionId) {
        Request request = new Request("get_session_host_id", new Object[]{sessionId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                String hostId = (String) response.getBody();
                return hostId;
            }
        },getDefaultErrback("Error in get_session_host_id"));
        return deferred;
    }

    @Override
    public Deferred getSessionOrganizerId(String sessionId) {
        Request request = new Request("get_session_organizer_id", new Object[]{sessionId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<String>>() {
            @Override
            public String cb(Response<String> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error getting organizer id"));

        return deferred;
    }

    /**
     * Returns the raw body without deserializing it, unlike the session-state notifications, which
     * decode it.
     */
    @Override
    public Deferred getState(String sessionId) {
        Request request = new Request("get_state", new Object[]{sessionId});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Object res = response.getBody();
                return res;
            }
        }, getDefaultErrback("Error getting state"));
        return deferred;
    }

    /**
     * The body must be a HashMap, which the Deserializer turns into an info object.
     */
    @Override
    public Deferred info(String sessionId) {
        Request request = new Request("info", new Object[]{sessionId});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            public Object cb(Response response) throws Exception {
                return Deserializer.deserializeGssInfo((HashMap) response.getBody());
            }
        }, getDefaultErrback("Error getting GSS info"));
        return deferred;
    }

    /**
     * Joins a session. The eight arguments go in the order listed, including the array of hmac
     * versions and the chat-info map, and the HashMap body is decoded into a join response.
     */
    @Override
    public Deferred join(
            String sessionId,
            String participantId,
            Integer[] hmacVersions,
            String token,
            Map<String, Object> chatInfo,
            String globalToken, String globalTokenHmac, String clientInfo) {
        Request request = new Request("join", new Object[]{sessionId, participantId, hmacVersions, token, chatInfo, globalToken, globalTokenHmac, clientInfo});
        Deferred deferred = doRemoteMethod(request, 100);
        deferred.addBlocks(new Callback<Response>() {

            @Override
            public Object cb(Response response) throws Exception {
                return Deserializer.deserializeGssSessionJoinResponse((HashMap) response.getBody());
            }

        }, getDefaultErrback("Error joining GssSession"));
        return deferred;
    }

    /**
     * Joins a direct stream that already has a config. It creates the stream's relaying connection
     * if needed and sends the join on that connection instead of the main one.
     */
    @Override
    public Deferred joinDirectStream(String channelId, final String streamId) {
        // The connection is created before the config is checked, so it exists in the map even
        // when the call then fails for a missing config.
        final RclMiddleMan rcl = getRelayingConnection(streamId, true);
        if (rcl == null) {
            return raiseError(new Exception("No relaying connection"));
        }

        // The config must already have been stored by requestDirectStream or by an incoming direct
        // stream request. Otherwise the call fails without sending anything.
        RelayingStreamConfig relayingStreamConfig;
        synchronized (relayingConfigs) {
            relayingStreamConfig = relayingConfigs.get(streamId);
        }
        if (relayingStreamConfig == null) {
            return raiseError(new Exception("No relaying config"));
        }
        // The connection token from the config authorises this connection for the stream.
        Request request = new Request(
                "join_direct_stream",
                new Object[]{
                        channelId,
                        relayingStreamConfig.streamId,
                        relayingStreamConfig.connToken});
        Deferred deferred = mRemoteCommand.build(rcl, request, 100);
        deferred.addBlocks(new Callback() {
            @Override
            public Object cb(Object o) throws Exception {
                Response response = (Response) o;
                // The body is the message token. It is stored on the shared config object so that
                // later pings, sends and relayed replies for this stream carry it as "relay". On
                // success the Deferred holds the stream id.
                relayingStreamConfig.msgToken = (String) response.getBody();
                return relayingStreamConfig.streamId;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                // A failed join removes both the connection and the config, so a retry must first
                // register the stream again.
                return onJoinDirectStreamError(streamId, throwable);
            }
        });
        return deferred;
    }

    /**
     * Tears down the stream's local state and returns the throwable as the errback's result.
     */
    public Object onJoinDirectStreamError(final String streamId, Throwable throwable) throws Exception {
        closeRelayingStream(streamId);
        return throwable;
    }

    /**
     * Same teardown as onJoinDirectStreamError. A failed leave still removes the stream locally,
     * so the client never keeps a stream the server may already have dropped.
     */
    public Object onLeaveDirectStreamError(final String streamId, Throwable throwable) throws Exception {
        closeRelayingStream(streamId);
        return throwable;
    }

    @Override
    public Deferred leave(String sessionId) {
        Request request = new Request("leave", new Object[]{sessionId});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Timber.d("Successfully left GssSession");
                return response.getBody();
            }
        }, getDefaultErrback("Error leaving GssSession"));
        return deferred;
    }

    /**
     * Unlike joining, leaving is sent on the main connection and needs only the config. Success
     * and failure both end with the stream's connection and config removed.
     */
    @Override
    public Deferred leaveDirectStream(String channelId, final String streamId) {
        RelayingStreamConfig relayingStreamConfig;
        synchronized (relayingConfigs) {
            relayingStreamConfig = relayingConfigs.get(streamId);
        }
        if (relayingStreamConfig == null) {
            return raiseError(new Exception("No relaying config"));
        }

        Request request = new Request(
                "leave_direct_stream",
                new Object[]{
                        channelId,
                        relayingStreamConfig.streamId,
                        relayingStreamConfig.connToken});
        // Waiting on the main connection lets the leave complete even if the stream's own
        // connection is already broken.
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                // Local teardown happens only after the server has answered, so the stream can
                // still be used while the leave is in flight.
                closeRelayingStream(streamId);
                return response.getBody();
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                return onLeaveDirectStreamError(streamId, throwable);
            }
        });
        return deferred;
    }

    /**
     * The base class runs first and the delegate is informed afterwards. These three connection
     * events all follow that order and all require a delegate.
     */
    @Override
    public void onConnectedToServer() {
        super.onConnectedToServer();
        mGssClientDelegate.onGssClientConnected();
    }

    @Override
    public void onConnectingToServer() {
        super.onConnectingToServer();
        mGssClientDelegate.onGssClientConnecting();
    }

    @Override
    public void onProtocolError(String reason) {
        super.onProtocolError(reason);
        mGssClientDelegate.onGssClientProtocolError(reason);
    }

    /**
     * Moderation calls send their arguments on the main connection and return the response body
     * unchanged, whatever its type.
     */
    @Override
    public Deferred participantEndCall(String participantId) {
        Request request = new Request("participant_end_call", new Object[]{participantId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<?>>() {
            @Override
            public Object cb(Response<?> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error ending call"));

        return deferred;
    }

    @Override
    public Deferred participantMute(String participantId, String mute) {
        Request request = new Request("participant_mute", new Object[]{participantId, mute});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<?>>() {
            @Override
            public Object cb(Response<?> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error muting participant"));

        return deferred;
    }

    @Override
    public Deferred participantRemove(String participantId, String remove) {
        Request request = new Request("participant_remove", new Object[]{participantId, remove});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<?>>() {
            @Override
            public Object cb(Response<?> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error removing participant"));

        return deferred;
    }

    @Override
    public Deferred participantSetCoHost(String participantId, String participantIdToModerate, Boolean add) {
        Request request = new Request("participant_set_co_host", new Object[]{participantId, participantIdToModerate, add});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<?>>() {
            @Override
            public Object cb(Response<?> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error setting co-host"));

        return deferred;
    }

    @Override
    public Deferred participantSetHost(String participantId, String participantIdToModerate) {
        Request request = new Request("participant_set_host", new Object[]{participantId, participantIdToModerate});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<?>>() {
            @Override
            public Object cb(Response<?> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error setting host"));

        return deferred;
    }

    /**
     * Admits a waiting participant and returns the server's Boolean body.
     */
    @Override
    public Deferred receptionAccept(String participantId, String waitingRoomParticipantId) {
        Request request = new Request("reception_accept", new Object[]{participantId, waitingRoomParticipantId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error accepting reception"));

        return deferred;
    }

    @Override
    public Deferred receptionJoin(String participantId, String privateToken, String globalToken) {
        Request request = new Request("reception_join", new Object[]{participantId, privateToken, globalToken});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error requesting reception"));

        return deferred;
    }

    /**
     * The body must be an array of maps. Each map becomes a ReceptionUser at the same index, so
     * the result has the same length and order, and an empty array gives an empty result.
     */
    @Override
    public Deferred receptionList(String participantId) {
        Request request = new Request("reception_list", new Object[]{participantId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Object[]>>() {
            @Override
            public ReceptionUser[] cb(Response<Object[]> response) throws Exception {
                Object[] resourceObjs = response.getBody();
                ReceptionUser[] resources = new ReceptionUser[resourceObjs.length];
                for (int index = 0; index < resourceObjs.length; index++) {
                    resources[index] = Deserializer.deserializeReceptionUser((Map<String, Object>) resourceObjs[index]);
                }
                return resources;
            }
        }, getDefaultErrback("Error getting reception list"));

        return deferred;
    }

    @Override
    public Deferred receptionReject(String participantId, String waitingRoomParticipantId) {
        Request request = new Request("reception_reject", new Object[]{participantId, waitingRoomParticipantId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error rejecting reception"));

        return deferred;
    }

    /**
     * Asks the server to open a direct stream. The body must be a map holding "stream_id" and
     * "stream_token", from which the config is built. No connection is opened here, since
     * joinDirectStream or sendDirectStream creates it.
     */
    @Override
    public Deferred requestDirectStream(String channelId, String options) {
        Request request = new Request("request_direct_stream", new Object[]{channelId, options});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Map<String, Object> bodyMap = (HashMap<String, Object>) response.getBody();
                String streamId = (String) bodyMap.get("stream_id");
                // The config is built from the returned id and token together with the caller's
                // options string, in that order.
                RelayingStreamConfig relayingStreamConfig = new RelayingStreamConfig(
                        streamId,
                        (String) bodyMap.get("stream_token"),
                        options);
                synchronized (relayingConfigs) {
                    relayingConfigs.put(streamId, relayingStreamConfig);
                }
                // The stream id is the Deferred's result, and it is the key later stream calls
                // must use.
                return streamId;
            }

        }, getDefaultErrback("Error requesting direct stream"));

        return deferred;
    }

    /**
     * Sends the stream id, command name and arguments. The response is discarded, so on success
     * the Deferred holds null.
     */
    @Override
    public Deferred sendCommand(String streamId, String commandName, Object[] args) {
        Request request = new Request("send_command", new Object[]{streamId, commandName, args});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                return null;
            }
        }, getDefaultErrback("Error sending command"));
        return deferred;
    }

    /**
     * Sends a message over the stream's relaying connection, creating that connection if needed.
     * The config must exist, but a join is not checked first, so before joinDirectStream succeeds
     * the "relay" value is whatever msgToken holds.
     */
    @Override
    public Deferred sendDirectStream(String streamId, String fieldName, Object[] args, InputStream input, Integer timeoutSeconds) {
        /*Default: send through relaying connection */
        RclMiddleMan rcl = getRelayingConnection(streamId, true);
        if (rcl == null) {
            return raiseError(new Exception("No connection for relaying"));
        }
        RelayingStreamConfig relayingStreamConfig;
        synchronized (relayingConfigs) {
            relayingStreamConfig = relayingConfigs.get(streamId);
        }
        if (relayingStreamConfig == null) {
            return raiseError(new Exception("No relaying config"));
        }
        // Positional arguments are the field name, the constant 1 and the caller's args. The
        // caller's input is the single attached stream.
        Request request = new Request(
                DIRECT_STREAM_METHOD_NAME,
                new Object[]{fieldName, 1, args},
                new InputStream[]{input});
        // The same relay token and stream id metadata as pings. The receiving side reads
        // "stream-id" from the metadata in remoteDirectStreamMessage.
        request.putValue("relay", relayingStreamConfig.msgToken);
        request.putValue("stream-id", relayingStreamConfig.streamId);
        // The caller chooses the timeout. No callback is added, so the caller gets the raw
        // response.
        return mRemoteCommand.build(rcl, request, timeoutSeconds);
    }

    @Override
    public Deferred sendVideoStreamId(String sessionId, String streamId) {
        Request request = new Request("set_video_stream_id", new Object[]{sessionId, streamId});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Timber.d("Successfully set video stream id");
                return response.getBody();
            }
        }, getDefaultErrback("Failed to set video stream id"));

        return deferred;
    }

    /**
     * Must be called before connecting or receiving requests, because every handler and connection
     * event calls the delegate without a null check.
     */
    @Override
    public void setGssClientDelegate(GssClientDelegate delegate) {
        mGssClientDelegate = delegate;
    }

    /**
     * Same non-null Organizer rule as getRecordingSettings. A missing or undecodable body fails
     * the Deferred.
     */
    @Override
    public Deferred setRecordingSettings(String participantId, Boolean enabled) {
        Request request = new Request("set_recording_settings", new Object[]{participantId, enabled});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response>() {
            @Override
            public Object cb(Response response) throws Exception {
                Organizer res =  Objects.requireNonNull(Deserializer.deserializeOrganizer((Map) response.getBody()),
                        "Organizer is null");
                return res;
            }
        }, getDefaultErrback("Error setting recording settings"));
        return deferred;
    }

    /**
     * Shuts down in order: relaying connections, then configs, then the ping timer, and finally
     * the base client. Because a cancelled Timer cannot be restarted, a stopped client never pings
     * again.
     */
    @Override
    public void stop() {
        synchronized (relayingConnections) {
            for (RclMiddleMan rcl : relayingConnections.values()) {
                closeRcl(rcl);
            }
            relayingConnections.clear();
        }

        synchronized (relayingConfigs) {
            relayingConfigs.clear();
        }
        // Cancelling stops future ping runs. A run already in progress may still finish against
        // the emptied maps, in which case it sends nothing.
        relayingPingTimer.cancel();
        super.stop();
    }

    /**
     * The telestration calls send only buh and return the response body unchanged.
     */
    @Override
    public Deferred telestrationClearAll(String buh) {
        Request request = new Request("telestration_clear_all", new Object[]{buh});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Object cb(Response<Boolean> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error clearing all telestrations"));

        return deferred;
    }

    @Override
    public Deferred telestrationUndo(String buh) {
        Request request = new Request("telestration_undo", new Object[]{buh});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Object cb(Response<Boolean> response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error undoing telestration"));

        return deferred;
    }

    /**
     * Each command becomes a three-element array of path, operation and parameters. For example,
     * two commands give an Object[] of two such arrays, sent after the session id. An empty list
     * sends an empty array.
     */
    @Override
    public Deferred updateBatchState(String sessionId, List<GssStateCommand> stateCommands) {

        // The operation is written with toString() here, whereas updateState writes
        // getStateOperation(), so both paths depend on how the operation type renders itself.
        List<Object> dList = StreamSupport.stream(stateCommands).map(c ->
                new Object[]{
                c.getPath(),
                c.getStateOperation().toString(),
                c.getParameters()}).collect(Collectors.toList());

        Request request = new Request("update_batch_state", new Object[]{sessionId, dList.toArray()});
        Deferred deferred = doRemoteMethod(request, 100);
        deferred.addBlocks(new Callback<Response>() {
            public Object cb(Response response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error updating batch state"));
        return deferred;
    }

    /**
     * Sends a single change as four flat arguments: session id, path, operation name and
     * parameters, in that order.
     */
    @Override
    public Deferred updateState(String sessionId, GssStateCommand stateCommand) {

        Request request = new Request(
                "update_state",
                new Object[]{
                        sessionId,
                        stateCommand.getPath(),
                        stateCommand.getStateOperation().getStateOperation(),
                        stateCommand.getParameters()});
        Deferred deferred = doRemoteMethod(request, 10);
        deferred.addBlocks(new Callback<Response>() {
            public Object cb(Response response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error updating state"));
        return deferred;
    }

    /**
     * Sends buh, who and what as positional arguments and the content as the single attached
     * stream. The body is returned as the result.
     */
    @Override
    public Deferred uploadResource(String buh, String who, String what, InputStream inputStream) {
        Request request = new Request("upload_resource", new Object[]{buh, who, what}, new InputStream[]{inputStream});

        Deferred deferred = doRemoteMethod(request, 100);
        deferred.addBlocks(new Callback<Response>() {
            public Object cb(Response response) throws Exception {
                return response.getBody();
            }
        }, getDefaultErrback("Error uploading resource"));

        return deferred;
    }

    /**
     * Per-stream handler given to each relaying connection. It answers pings itself from the outer
     * client's configs and hands every other request to the client's normal request handling, so
     * remote calls arriving over a relay go to the same handlers as those on the main connection.
     */
    public static class RelayingCallBack implements RclMiddleMan.RequestCallback {
        private final String streamId;
        private final GssClient client;
        /**
         * Starts true and becomes false after the first successful connection.
         */
        private boolean connectable;

        public RelayingCallBack(GssClient client, String streamId) {
            this.client = client;
            this.streamId = streamId;
            this.connectable = true;
        }

        /**
         * Returns false once this stream's connection has connected.
         */
        @Override
        public boolean canConnect() {
            return this.connectable;
        }

        @Override
        public void onConnectedToServer() {
            Timber.d("Relaying RCL Connected ");
            // Cleared here so that canConnect reports false from now on.
            this.connectable = false;
        }

        @Override
        public void onConnectingToServer() {
            Timber.d("Connecting Relaying RCL");
        }

        @Override
        public void onProtocolError(String message) {
            Timber.e("Relaying Protocol Error: %s", message);
        }

        /**
         * Every request ends with exactly one object put on deliveryQueue: a ping answer, an
         * exception, or whatever client.processRequest delivers.
         */
        @Override
        public void processRequest(Request request, BlockingQueue<Object> deliveryQueue) {
            // A ping is answered locally, without reaching the delegate, so it keeps working even
            // for streams the delegate knows nothing about.
            if (request.getUrl() != null && request.getUrl().equals(RELAYING_PING_METHOD_NAME)) {
                Timber.d("Received a relaying ping: %s", streamId);
                try {
                    RelayingStreamConfig relayingStreamConfig;

                    synchronized (client.relayingConfigs) {
                        relayingStreamConfig = client.relayingConfigs.get(streamId);
                    }
                    // As in remoteDirectStreamMessage, the absence of a config means the stream is
                    // not relaying, and the ping is answered with false.
                    if (relayingStreamConfig == null) {
                        //Not relaying
                        deliveryQueue.put(false);
                    } else {
                        //Relaying. We should send the response to the original channel.
                        Response<Boolean> res = new Response<>(true);
                        // Tagged with the message token so the answer is routed back through the
                        // relay to the side that pinged.
                        res.putValue("relay", relayingStreamConfig.msgToken);
                        deliveryQueue.put(res);
                    }
                } catch (Exception e) {
                    // A failed put (for example an interrupted wait on the blocking queue) is
                    // reported by putting the exception itself, so the waiting side still gets an
                    // answer.
                    Timber.d("Cannot send the response for a relaying ping: %s", streamId);
                    try {
                        // If this second put also fails, only the first exception is logged, and
                        // the ping goes unanswered.
                        deliveryQueue.put(e);
                    } catch (Exception ex) {
                        Timber.w(e);
                    }
                }

            } else {
                // Any other request, including a ping whose URL is null, goes to the client's
                // inherited processRequest and so reaches the same remote handlers as requests on
                // the main connection.
                client.processRequest(request, deliveryQueue);
            }
        }
    }
}
