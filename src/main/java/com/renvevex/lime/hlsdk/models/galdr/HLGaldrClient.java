/*
 * Connects the app to a remote Galdr service through a GaldrClientInterface, which stays a
 * NullClient placeholder until startUp builds a real client. The class offers Deferred-returning
 * methods for remote operations and also receives the client's server pushes as its delegate. Most
 * public methods wrap a private fetch or ...Remote helper in an AuthenticatedCall bound to
 * currentUser or loginUser. They then add a success handler that copies the result into
 * currentUser and posts an EventBus event, and an error handler that logs, posts an error event,
 * rethrows or swallows the failure. Video session work goes to GaldrSessionController, and
 * setClientState moves a state object along and runs any pending CallAction. Diagnostic analytics
 * and log archives pass through a bounded queue, drained on a single-thread scheduler that startUp
 * starts and shutdown or logout stops.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.GaldrClientInterface;
import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.LocationChangedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshFinishedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshStartedEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.TitleChangedEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.LogArchiver;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.lime.hlsdk.models.galdr.state.NoActiveSession;
import com.renvevex.lime.hlsdk.models.gss.GssPendingCallHandler;
import com.renvevex.lime.hlsdk.models.gss.GssSession;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

/**
 * Implements GaldrClientDelegate, so the GaldrClient built in startUp reports connection changes
 * and server pushes through the on... and client... overrides below. Most push handlers return
 * false when the authentication manager's disclaimer check fails, and many also ignore pushes
 * whose account id is not the current user's.
 */
public class HLGaldrClient implements GaldrClientDelegate {

    /**
     * Only CONNECTING, CONNECTED and NO_CONNECTION are ever stored here. setConnectionStatus
     * ignores the two network values, and shutdown writes NO_CONNECTION directly; isConnected and
     * isConnecting read it.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.NO_CONNECTION;
    private boolean connected;
    /**
     * Built in the constructor with a back reference to this client. Its disclaimer check gates
     * most push handlers; shutdown resets it, and a lost connection or logout marks the user
     * NOT_AUTHENTICATED.
     */
    private GaldrAuthenticationManager authManager;
    /**
     * A pending action set by setCallIntent. It is consumed by the next setClientState call that
     * really changes state, which then clears it; storing it runs nothing.
     */
    private CallAction callIntent;
    /**
     * The current call state object, written only through setClientState, which binds it back to
     * this client. The call timers and refreshUser decide what to do by checking its type.
     */
    private HLGaldrClientState clientState;
    /**
     * Held weakly, so getContext returns null once the context has been garbage collected. It is
     * set by the first startUp or by setContext.
     */
    private WeakReference<Context> contextRef;
    /**
     * Single-thread pool that runs DiagnosticQueueDrainer. shutdownExecutors sets it to null, and
     * startUp builds a new one whenever it is null or shut down.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Non-null only while a user refresh is waiting for the app to come back to the foreground.
     * This keeps repeated background pushes down to one listener.
     */
    private Foreground.Listener foregroundListener = null;
    /**
     * Bounded to 128 events. The enqueue methods catch the IllegalStateException that addLast and
     * addFirst throw when the queue is full, so further events are dropped instead of blocking the
     * caller.
     */
    private final LinkedBlockingDeque<DiagnosticEvent> diagnosticQueue = new LinkedBlockingDeque<>(128);

    //actual reference to the galdr client
    public GaldrClientInterface galdrClient = NullClient.getInstance();

    /**
     * Never null when set through setCurrentUser, which maps null to NULL_USER; shutdown and
     * onLogout also reset it to NULL_USER. Most remote helpers read its auth token at the moment
     * their request runs.
     */
    public UserInterface currentUser = HLUser.NULL_USER;
    /**
     * The account used for device, connection, workspace and runBlock requests, which read its
     * token instead of currentUser's. Unlike setCurrentUser, setLoginUser stores null as given.
     */
    public UserInterface loginUser = HLUser.NULL_USER;

    /**
     * Receives every session and video-request operation and the session push callbacks. It is
     * built in the constructor, so it exists before startUp runs.
     */
    private final GaldrSessionController sessionService;
    /**
     * Entry info of the call being handled. setClientState clears it when a NoActiveSession state
     * is entered, and the call timers and isActiveSessionMyHelpSpace compare session ids against
     * it.
     */
    private HLVideoEntryInfo activeCallEntryInfo = null;
    /**
     * Created lazily by scheduleCallTimer. The no-argument Handler binds to the Looper of the
     * thread that first schedules a timer, so that thread must have one.
     */
    private Handler handler;

    /**
     * Connection phases as seen by this client. GAINED_NETWORK and LOST_NETWORK are accepted by
     * setConnectionStatus but never stored.
     */
    public enum ConnectionStatus {
        CONNECTING,
        GAINED_NETWORK,
        LOST_NETWORK,
        NO_CONNECTION,
        CONNECTED
    }

    /**
     * Outgoing call timeout in milliseconds (40 s), passed to Handler.postDelayed. onCallTimer
     * also compares against this value to tell an outgoing timer from an incoming one.
     */
    private static final int TIMEOUT_CALLER = 40000;
    /**
     * Incoming call timeout in milliseconds (60 s). It must differ from TIMEOUT_CALLER, because
     * onCallTimer identifies which kind of timer fired only by its delay.
     */
    private static final int TIMEOUT_CALLEE = 60000;
    /**
     * Seconds between the end of one drain pass and the start of the next.
     */
    private static final int DRAIN_DELAY = 5;

    /**
     * One queued diagnostic item: either an analytics attribute map, or a zipped log with its
     * session id, never both. userId records who was logged in when it was queued, so the drainer
     * can drop events that belong to a different user.
     */
    static final class DiagnosticEvent {
        private final Serializable userId;
        private final Map<String, Object> attributes;
        private final byte[] payload;
        private final String sessionId;

        /**
         * Analytics form: attributes set, sessionId and payload null. The drainer routes this form
         * to diagnosticAnalyticsRemote.
         */
        private DiagnosticEvent(final Serializable userId, final Map<String, Object> entry) {
            this.userId = userId;
            this.attributes = entry;
            this.sessionId = null;
            this.payload = null;
        }

        /**
         * Log upload form: attributes null. The drainer sends it only when both payload and
         * sessionId are non-null.
         */
        private DiagnosticEvent(final Serializable userId, final String sessionId, final byte [] blob) {
            this.userId = userId;
            this.attributes = null;
            this.payload = blob;
            this.sessionId = sessionId;
        }
    }

    /**
     * Each run is one drain pass: it empties the queue, then reschedules itself while the
     * scheduler is live. A pass ends when no event arrives for a minute, when there is no token or
     * client, or when it is interrupted. Because poll blocks, a pass can hold the pool's only
     * thread through a minute of idle waiting, and longer while events keep arriving.
     */
    private final class DiagnosticQueueDrainer implements Runnable {

        @Override
        public void run() {

            try
            {
                // Holds the one event taken but not sent when the pass bails out, so that event
                // can go back to the head of the queue and keep its place.
                DiagnosticEvent requeue = null;
                // poll waits up to one minute for the next event. A null means the queue stayed
                // empty that long, and the pass ends.
                for(DiagnosticEvent event; (event = diagnosticQueue.poll(1, TimeUnit.MINUTES)) != null; ) {
                    // Without a token nothing can be sent. The event is kept for requeueing and
                    // the pass stops; sending is tried again DRAIN_DELAY seconds after the pass
                    // ends.
                    if (TextUtils.isEmpty(currentUser.getAuthToken()) || galdrClient == null) {
                        requeue = event;
                        break; //bail until we're called again later
                    }
                    // Events queued for a different user are consumed and discarded here. For
                    // example, an event queued under user 7 is never sent once the current user is
                    // user 9.
                    if (Util.userIdsAreEqual(event.userId, currentUser.getId())) {
                        if (event.attributes != null) {
                            diagnosticAnalyticsRemote(event.attributes);
                        } else if (event.payload != null && event.sessionId != null) {
                            diagnosticUploadLogRemote(event.sessionId, event.payload);
                        }
                    }
                }
                if (requeue != null)
                {
                    try
                    {
                        // addFirst puts the held event back at the head, so the order is kept. If
                        // other threads filled the queue in the meantime, the event is dropped.
                        diagnosticQueue.addFirst(requeue);
                    }
                    catch(IllegalStateException ise)
                    {
                        // queue is full, the event is dropped
                    }
                }
            }
            catch(InterruptedException ite)
            {
                // interrupted while waiting; reschedule below
            }

            // Reschedules this same drainer. The cycle stops only when shutdownExecutors nulls or
            // shuts down the scheduler. An interruption also reaches this point, so an interrupted
            // pass still reschedules.
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.schedule(this, DRAIN_DELAY, TimeUnit.SECONDS);

            }
        }
    }

    /**
     * setClientState runs first, so clientState is non-null after construction. Because
     * authManager and sessionService are not yet assigned, the side effects of that first call
     * (the user log event and the recent-calls update) run before those fields are set.
     */
    public HLGaldrClient() {
        setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        authManager = new GaldrAuthenticationManager(this);
        sessionService = new GaldrSessionController(this);
    }
    /**
     * credentials[0] is the auth token and credentials[1] the refresh token. With no user yet, a
     * new HLUser is built from them and installed through setCurrentUser; otherwise the existing
     * user's tokens are overwritten in place.
     */
    private void applyTokens(Object[] credentials) {
        UserInterface user = currentUser;
        if (user == HLUser.NULL_USER) {
            setCurrentUser(new HLUser((String) credentials[0], (String) credentials[1]));
        } else {
            user.setAuthToken((String) credentials[0]);
            currentUser.setRefreshToken((String) credentials[1]);
        }
    }
    public GaldrClientInterface getGaldrClient() {
        return galdrClient;
    }
    /**
     * Must run before any remote call, because until then galdrClient is the placeholder and
     * contextRef is unset. Repeated calls keep the first client and context, but each call still
     * ensures a live scheduler and submits another drainer.
     */
    public void startUp(final Context context, final String url, final int port, final String appName) {
        // Requires a context whose application context is an Application, because it is cast to
        // one.
        Foreground.init((Application) context.getApplicationContext());

        // Only the placeholder is replaced, so a second startUp with a different url or port keeps
        // the existing client. After shutdown restores the placeholder, the next call builds a
        // fresh client.
        if (this.galdrClient instanceof NullClient) {
            // replace the null client with a real one

            ConnectionConfiguration config = new ConnectionConfiguration(url,
                    port,
                    true,
                    "401",
                    "423",
                    appName);

            galdrClient = new GaldrClient(config);
            // Registers this object as the delegate, so connection and push callbacks reach the
            // overrides below.
            galdrClient.setDelegate(this);
            this.contextRef = new WeakReference<>(context);
        }

        // After logout or shutdown the scheduler is null or shut down. A new pool lets queued
        // diagnostic events, which survive both of those calls, be sent again.
        if (this.scheduler == null || this.scheduler.isShutdown()) {
            this.scheduler = Executors.newScheduledThreadPool(1);
        }
        // submit runs the first pass right away; each later pass is scheduled by the drainer
        // itself.
        scheduler.submit(new DiagnosticQueueDrainer());
    }

    /**
     * The id is forwarded to the client only when it is non-null, so a user without an id changes
     * currentUser but leaves the client's user id as it was.
     */
    public void setCurrentUser(UserInterface user) {
        if (null == user) {
            this.currentUser = HLUser.NULL_USER;
        } else {
            this.currentUser = user;
            if (user.getId() != null) {
                galdrClient.setUserId(user.getId());
            }
        }
    }
    public void setLoginUser(UserInterface loginUser) {
        this.loginUser = loginUser;
    }
    /**
     * tokens is passed unchanged to the chosen user's updateTokens. The login user is chosen only
     * when the refresh token that was used matches its own, and TextUtils.equals treats two nulls
     * as equal. Otherwise currentUser receives the new tokens.
     */
    public void updateTokens(final Object[] tokens, final String refreshTokenUsed) {
        final UserInterface user;
        if (loginUser != null && TextUtils.equals(refreshTokenUsed, loginUser.getRefreshToken()))
        {
            user = loginUser;
        }
        else if (currentUser != null)
        {
            user = currentUser;
        }
        else
        {
            return;
        }
        user.updateTokens(tokens);
    }
    public UserInterface getLoginUser() {
        return loginUser;
    }
    public UserInterface getCurrentUser() {
        return currentUser;
    }
    public Deferred resetUserPassword(String emailOrUsername) {
        return galdrClient.userResetPassword(emailOrUsername);
    }
    public Deferred resendUserConfirmation(String emailOrUsername) {
        return galdrClient.userResendConfirmation(emailOrUsername);
    }
    /**
     * Requires startUp or setContext to have set contextRef. It returns null after the context has
     * been collected, and several callers pass the result on to Util and LogArchiver.
     */
    public Context getContext() {
        return contextRef.get();
    }
    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }
    /**
     * The result is treated as an array of permission names. HLPermissions is reset and then each
     * name is enabled; failures are rethrown to the caller.
     */
    public Deferred updateUserPermissions() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.fetchUserPermissions(), currentUser).call();
        accumulator.addBlocks(o -> applyPermissions((Object[]) o), HLGaldrClient::rethrowError);
        return accumulator;
    }
    /**
     * handleEnterprises treats a Boolean.FALSE result as no enterprise and otherwise casts the
     * result to a single Enterprise. Either way, the user's whole enterprise set is replaced.
     */
    public Deferred updateUserEnterprises() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.fetchUserEnterprises(), currentUser, true).call();
        accumulator.addBlocks(this::handleEnterprises, HLGaldrClient::rethrowEnterpriseError);
        return accumulator;
    }
    /**
     * suppressError turns any failure into false, so a failed recent-calls fetch does not
     * propagate. setClientState and the tag methods call this without waiting on it.
     */
    public Deferred updateRecentCalls() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.fetchRecentCalls(), currentUser, true).call();
        accumulator.addBlocks(this::handleRecentCalls, HLGaldrClient::suppressError);
        return accumulator;
    }
    /**
     * Replaces the user's incoming request map with the fetched array, keyed by request id; when
     * an id repeats, the later request overwrites the earlier one.
     */
    public Deferred updateIncomingContactRequests() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.fetchIncomingContactRequests(), currentUser, true).call();
        accumulator.addBlocks(this::handleContactRequests, HLGaldrClient::rethrowError);
        return accumulator;
    }
    /**
     * Same as the incoming version, but fills the outgoing map. Failures are logged and rethrown.
     */
    public Deferred updateOutgoingContactRequests() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.fetchOutgoingContactRequests(), currentUser, true).call();
        accumulator.addBlocks(this::handleOutgoingRequests, HLGaldrClient::logOutgoingRequestsError);
        return accumulator;
    }
    /**
     * The session and video-request methods from here on pass their arguments to
     * GaldrSessionController and return its Deferred without adding any handlers.
     */
    public Deferred cancelVideoSessionRequest(String sessionId, String requester) {
        return this.sessionService.cancelVideoRequest(sessionId, requester);
    }
    public Deferred acceptSessionVideoRequest(final String sessionId, final String requester) {
        return sessionService.acceptVideoRequest(sessionId, requester);
    }
    public Deferred declineSessionVideoRequest(String sessionId, String reason, NoAnswerReason reasonType, String messages) {
        return this.sessionService.declineVideoRequest(sessionId, reason, reasonType, messages);
    }
    public Deferred sendSessionVideoRequest(String sessionId) {
        return this.sessionService.sendVideoRequest(sessionId);
    }
    /**
     * Also called by handlePendingCall, which replays a pending session as if a request had just
     * arrived.
     */
    public void forcedClientSessionVideoRequested(final Serializable accountId,
                                                  final String sessionId,
                                                  final String remoteUserId,
                                                  final String profileJson,
                                                  final String title,
                                                  final String sessionToken,
                                                  final String topic) {

        this.sessionService.notifyForcedVideoRequest(accountId, sessionId, remoteUserId, profileJson, title, sessionToken, topic);
    }
    public Deferred getGssSessionAuth(final String sessionId) {
        return this.sessionService.getGssSessionAuth(sessionId);
    }
    public Deferred leaveSession(final String sessionId) {
        return this.sessionService.leaveSession(sessionId);
    }
    public Deferred createSessionWithContact(final int contactId)
    {
        return this.sessionService.createSessionWithContact(contactId);
    }
    public Deferred createSession(final String sessionId)
    {
        return this.sessionService.createSession(sessionId);
    }
    public Deferred createSession(final String [] sessionIds) { return this.sessionService.createGroupSession(sessionIds); }
    public Deferred sendThirdPartyInvite(final String first, final String second, final String third, final String fourth, final String fifth) {
        return this.sessionService.sendThirdPartyInvite(first, second, third, fourth, fifth);
    }
    public Deferred sessionAddUser(final String sessionId, final String userId) {
        return this.sessionService.addUser(sessionId, userId);
    }
    public Deferred sessionGetHelp(final int first, final int second) {
        return this.sessionService.getHelp(first, second);
    }
    public Deferred sessionSendGroupInvite(final String sessionId, final int first, final int second) {
        return this.sessionService.sendGroupInviteResult(sessionId, first, second);
    }
    public Deferred sessionVideoInviteWitchContact(final String sessionId, final String token, final int contactId, final String message) {
        return this.sessionService.inviteToGroup(sessionId, token, contactId, message);
    }
    /**
     * Sends an arbitrary block through the client, authenticated as the login user instead of the
     * current one.
     */
    public Deferred runBlock(final BasicBlock block) {
        return new AuthenticatedCall(this, () -> this.runBlockRequest(block), loginUser, false)
        .call();
    }
    /**
     * The remote helper sends contactRequest before message. Success posts FriendInvitedEvent;
     * failure posts the same event carrying the error and then rethrows.
     */
    public Deferred createContactRequest(final String message,
                                         final String contactRequest) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> createContactRequestRemote(message, contactRequest), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::onFriendInvited, HLGaldrClient::onFriendInviteError);
        return accumulator;
    }
    /**
     * Only a CANCEL action changes local state, removing the request from the outgoing map. Other
     * actions leave local maps as they are until a refresh or push.
     */
    public Deferred updateContactRequest(final Serializable contactRequestId,
                                         final ContactRequestAction action) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> updateContactRequestRemote(contactRequestId, action), currentUser, true).call();
        accumulator.addBlocks(o -> applyContactRequestUpdate(action, contactRequestId, o), HLGaldrClient::rethrowAsIs);
        return accumulator;
    }
    public Deferred getSessionById(final String sessionId) {
        return this.sessionService.getSessionById(sessionId);
    }
    public  Deferred createSessionForHelpSpace(final String token) {
        return this.sessionService.getPersonalRoom(token);
    }
    /**
     * Sent directly through the client with the current token; no AuthenticatedCall wraps this
     * request.
     */
    public Deferred getLinkDataCenter(String dataCenter) {
        String sessionToken = currentUser.getAuthToken();
        return galdrClient.getLinkDataCenter(sessionToken, dataCenter);
    }
    public Deferred getLinkInfo(final String link) {
        return new AuthenticatedCall(this, () -> this.getLinkInfoRemote(link), currentUser, false)
        .call();
    }
    /**
     * Uses the three-argument AuthenticatedCall form, whereas most methods here pass an explicit
     * flag.
     */
    public Deferred createLink(final LinkType linkType, final String linkString) {
        return new AuthenticatedCall(this, () -> this.createLinkRequest(linkType, linkString), currentUser)
        .call();
    }
    /**
     * Both outcomes are reported by event and both handlers return null. Success posts the invite
     * result; failure posts a null result together with an error code.
     */
    public Deferred sendLink(final String first,
                             final String second,
                             final String third,
                             final String fourth,
                             final String fifth,
                             final String sixth) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> this.sendLinkRemote(first, second, third, fourth, fifth, sixth), currentUser, true).call();
        accumulator.addBlocks(o -> onLinkSent((OneTimeUseLinkInviteResult) o), HLGaldrClient::onLinkError);
        return accumulator;
    }
    /**
     * Success is reduced to true, and the server's response is not kept. Failures are rethrown.
     */
    public Deferred favoriteContact(final Serializable contactId, final boolean favorite) {
        final Deferred accumulator = new AuthenticatedCall(this, () ->
                favoriteContactRemote(contactId, favorite), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::acknowledge, HLGaldrClient::rethrowGeneric);
        return accumulator;
    }
    public Deferred favoriteGroup(final Serializable groupId, final boolean favorite) {
        final Deferred accumulator = new AuthenticatedCall(this, () ->
                favoriteGroupRemote(groupId, favorite), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::acknowledge, HLGaldrClient::rethrowPlain);
        return accumulator;
    }
    /**
     * On success the chain carries the deleted contact's id instead of the server response.
     */
    public Deferred deleteContact(final Integer contactId) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.deleteContactRemote(contactId), currentUser, true).call();
        accumulator.addBlocks(o -> passInteger(contactId, o), HLGaldrClient::rethrowFailure);
        return accumulator;
    }
    /**
     * Runs as the login user. The error handler logs the failure and rethrows it wrapped in a new
     * Exception, so callers see the original failure as the cause.
     */
    public Deferred getUserWorkspaces() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getUserWorkspacesRemote(), loginUser, true).call();
        accumulator.addCallback(new Callback<List<Workspace>>() {
            @Override
            public List<Workspace> cb(List<Workspace> result) throws Exception {
                return result;
            }
        });
        accumulator.addErrback(new Errback() {
            @Override
            public Object eb(Throwable e) throws Exception {
                Timber.e(e, "error getting workspaces");
                throw new Exception(e);
            }
        });
        return accumulator;
    }

    /**
     * Also authenticated as the login user. No local state changes here.
     */
    public Deferred switchWorkspace(final int workspaceId) {
        return new AuthenticatedCall(this, () -> this.switchWorkspaceRemote(workspaceId), loginUser, true)
        .call();
    }

    /**
     * Refreshes the token, then adds the rest of the reload as callbacks in a fixed order: user
     * info, permissions, enterprises, help space, on-call groups, recent sessions, recent calls,
     * incoming and outgoing requests, and a pending-call search. Permissions and enterprises come
     * before help space and rollover, because those later steps read HLPermissions and the user's
     * enterprise membership. Success posts a sticky RefreshUserEvent; failure posts
     * RefreshUserEvent with the error and rethrows.
     */
    public Deferred refreshUser(final UserInterface user) {
        Timber.d("refreshUser");
        final Deferred accumulator = authManager
        .refreshUserToken(user.getAuthToken(), user.getRefreshToken());
        // The token refresh result is an auth and refresh token pair, applied to currentUser first
        // so that the user info request which follows uses the new token.
        accumulator.addCallback(newTokens -> {
            applyTokens((Object[]) newTokens);

            return updateUserInfo(user);
        });
        accumulator.addCallback(this::refreshPermissions);
        accumulator.addCallback(this::refreshEnterprises);
        accumulator.addCallback(o -> refreshHelpSpace(user, o));
        accumulator.addCallback(o -> handleRollover(user, o));
        accumulator.addCallback(this::refreshUserState);
        accumulator.addCallback(this::refreshCalls);
        accumulator.addCallback(this::refreshIncomingRequests);
        accumulator.addCallback(this::refreshOutgoing);
        // The state is checked once, when refreshUser is called. A refresh started during a call
        // does not add the pending-call search, even if the call ends before that step would have
        // run.
        if (this.getClientState() instanceof NoActiveSession) {
            accumulator.addCallback(o -> searchPendingCall(user, o));
        }
        accumulator.addBlocks(HLGaldrClient::refreshUserSessionResult, HLGaldrClient::onUserRefreshFailed);

        // Runs immediately, outside the chain, so the color comes from the enterprise known before
        // this refresh. A change the refresh brings in is applied only by a later refresh.
        if (getCurrentUser().getDefaultEnterprise() != null && getCurrentUser().getDefaultEnterprise().getBranding().isEnabled()) {
            ThemeManager.getInstance().setMainColor(getContext(), getEnterpriseColor(), true);
        }

        return accumulator;
    }
    private Object refreshPermissions(final Object newAccount) throws Exception {
        return updateUserPermissions();
    }
    private Object refreshEnterprises(final Object newAccount) throws Exception {
        return updateUserEnterprises();
    }
    /**
     * Only enterprise users with the has_personal_room permission fetch a help space URL. Everyone
     * else has their help space removed, and the step yields true.
     */
    private Object refreshHelpSpace(final UserInterface user, final Object ignored) throws Exception {
        if (user.inEnterprise() && HLPermissions.check("has_personal_room")) {
            return getUserHelpSpaceUrl();
        }
        user.removeHelpSpace();
        return true;
    }
    /**
     * With the call_rollover permission, loads the first page of on-call groups (page 1, 100 per
     * page, empty search). Otherwise it yields true without making a request.
     */
    private Object handleRollover(final UserInterface user, final Object newAccount) throws Exception {
        if (user.inEnterprise() && HLPermissions.check("call_rollover")) {
            return updateUserOnCallGroups("", 1, 100);
        }
        return true;
    }
    /**
     * Copies the account onto both the refreshed user and currentUser, which may be different
     * objects. It then pushes the id to the client again and posts UpdateUserInfoEvent.
     */
    private Object applyAccount(final UserInterface user, final Object newAccount) throws Exception {
        final Account account = (Account) newAccount;

        user.setFromAccount(account);
        currentUser.setFromAccount(account);

        if (currentUser.getId() != null) {
            galdrClient.setUserId(currentUser.getId());
        }

        clearSessionState();

        EventBus.getDefault().post(new UpdateUserInfoEvent());
        return true;
    }
    private Object refreshUserState(final Object ignored) throws Exception {
        return refreshUserSession();
    }
    private Object refreshCalls(final Object ignored) throws Exception {
        return updateRecentCalls();
    }
    private Object refreshIncomingRequests(final Object ignored) throws Exception {
        return updateIncomingContactRequests();
    }
    private Object refreshOutgoing(final Object ignored) throws Exception {
        return updateOutgoingContactRequests();
    }
    /**
     * Copies the recent sessions into a list, takes the first one and hands it, with the rest, to
     * GssPendingCallHandler. With three sessions, for example, one is passed as current and two as
     * remaining. HashMap iteration order decides which comes first. The method returns true at
     * once, without waiting for the handler.
     */
    private Object searchPendingCall(final UserInterface user, final Object ignored) throws Exception {
        Timber.d("^^^ searching for pending call");

        final GssPendingCallHandler pendingCallHandler = new GssPendingCallHandler(this);
        final ArrayList<GaldrSession> sessions = new ArrayList<>(getRecentGaldrSessions().values());

        if (sessions.size() > 0) {
            final GaldrSession session = sessions.remove(0);

            pendingCallHandler.nextPendingCall(session, sessions).addBlocks(
                    o -> handlePendingCall(user, o),
                    HLGaldrClient::logPendingCallError
            );
        }

        return true;
    }
    /**
     * Enterprise users get their enterprise's policy through an authenticated call; other users
     * get the general policy without authentication. Both paths post PasswordPolicyRetrievedEvent
     * on success. An enterprise user with no default enterprise gets a failed Deferred returned
     * before the handlers are added, so that case posts and logs nothing.
     */
    public Deferred getPasswordPolicy() {
        final Deferred accumulator;
        if (getCurrentUser().inEnterprise()) {
            if (getDefaultEnterprise() == null)
            {
                return galdrClient.raiseError(new Exception("no enterprise"));
            }
            accumulator = new AuthenticatedCall(this, () -> this.getPasswordPolicyRemote(), currentUser, true).call();
        }
        else
        {
            accumulator = galdrClient.userPasswordPolicy();
        }
        accumulator.addBlocks(HLGaldrClient::onPasswordPolicyLoaded, HLGaldrClient::logPasswordPolicyError);

        return accumulator;
    }
    public Deferred disclaimerGet() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getDisclaimerRemote(), currentUser, true).call();
        accumulator.addBlocks(o -> passThroughDisclaimer((Disclaimer) o), HLGaldrClient::logDisclaimerFetchError);
        return accumulator;
    }
    /**
     * Accepting (true) resumes the paused authentication with false once the server confirms.
     * Declining only returns the result.
     */
    public Deferred disclaimerAccept(final boolean enabled) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.disclaimerAcceptRemote(enabled), currentUser, true).call();
        accumulator.addBlocks(o -> onDisclaimerAccepted(enabled, o), HLGaldrClient::logDisclaimerAcceptError);
        return accumulator;
    }
    /**
     * The meeting-room variants pass the outcome through unchanged and only log failures before
     * rethrowing them.
     */
    public Deferred disclaimerGetForMeetingRoom(final String url) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> getDisclaimerMeetingRoomRemote(url), currentUser, false).call();
        accumulator.addBlocks(HLGaldrClient::passThroughResult ,HLGaldrClient::logMeetingDisclaimerError);
        return accumulator;
    }
    public Deferred disclaimerAcceptForMeetingRoom(final String url, final boolean enabled) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> disclaimerAcceptMeetingRoomRemote(url, enabled), currentUser, false).call();
        accumulator.addBlocks(HLGaldrClient::passThroughObject, HLGaldrClient::logMeetingRoomDisclaimerError);
        return accumulator;
    }
    /**
     * Sorts the returned tags in place with the default locale's Collator, so the order follows
     * language rules instead of raw char codes.
     */
    public Deferred getCallTags(final String callId) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getCallTagsRemote(callId), currentUser, true).call();
        accumulator.addCallback(new Callback<String[]>() {
            @Override
            public String[] cb(String[] tags) throws Exception {
                Arrays.sort(tags, Collator.getInstance());
                return tags;
            }
        });
        return accumulator;
    }
    /**
     * Fails without sending a request when the user has no default enterprise, because the remote
     * helper needs that enterprise's token.
     */
    public Deferred getEnterpriseCallTags() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getEnterpriseCallTagsRemote(), currentUser, true).call();
        accumulator.addBlocks(new Callback<String[]>() {
            @Override
            public Object cb(final String[] result) throws Exception {
                return result;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable e) throws Exception {
                throw (Exception) e;
            }
        });
        return accumulator;
    }
    /**
     * After a successful set, recent calls are reloaded without waiting for the reload, so the tag
     * change shows up in the call list.
     */
    public Deferred setCallTags(final String sessionId, String [] tags) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setCallTagsRemote(sessionId, tags), currentUser, true).call();
        accumulator.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean result) throws Exception {
                Timber.d("setCallTags success: %s", Arrays.toString(tags));
                HLGaldrClient.this.updateRecentCalls();
                return result;
            }
        });
        return accumulator;
    }
    public Deferred setCallRating(final String sessionId, final int stars) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setCallRatingRemote(sessionId,stars), currentUser, false).call();
        accumulator.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean result) throws Exception {
                Timber.d("setCallRating success");
                return result;
            }
        });
        return accumulator;
    }
    /**
     * Arrays.sort uses the comments' natural order, so CallComment must be Comparable or the sort
     * throws ClassCastException.
     */
    public Deferred getCallComments(final String sessionId) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getCallCommentsRemote(sessionId), currentUser, true).call();
        accumulator.addCallback(new Callback<CallComment[]>() {
            @Override
            public CallComment[] cb(CallComment[] callComments) throws Exception {
                Arrays.sort(callComments);
                return callComments;
            }
        });
        return accumulator;
    }
    public Deferred addCallComment(final String sessionId, final String comment) {
        return new AuthenticatedCall(this, () -> this.addCallCommentRemote(sessionId, comment), currentUser, true)
        .call();
    }
    public Deferred addCallAttachment(final String sessionId,
                                      final String filename,
                                      final String name,
                                      final String contentType,
                                      final int length,
                                      final byte[] hunk) {

        return new AuthenticatedCall(this, () -> this.addCallAttachmentRemote(sessionId,
                                                                                filename,
                                                                                name,
                                                                                contentType,
                                                                                length,
                                                                                hunk), currentUser)
        .call();
    }
    /**
     * A failure to fetch the survey URL ends in an empty string instead of an error, so callers
     * can treat an empty URL as no survey.
     */
    public Deferred getCallSurvey(final String sessionId) {
        Timber.d("getCallSurvey");
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getCallSurveyRemote(sessionId), currentUser, false).call();
        accumulator.addBlocks(new Callback<String>() {
            @Override
            public String cb(String result) throws Exception {
                Timber.d("gotCallSurvey");
                return result;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable e) throws Exception {
                Timber.e(e, "error getting survey url");
                return ""; //ignore if we're having trouble getting the survey url
            }
        });
        return accumulator;
    }
    /**
     * The favorite group and favorite contact queries pass the PaginatedResult through unchanged;
     * search, page and page size are forwarded as given.
     */
    public Deferred updateFavoriteOnCallGroups(final String search, final int page, final int perPage) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.updateFavoriteOnCallGroupsRemote(search, page, perPage), currentUser, true).call();
        accumulator.addCallback(new Callback<PaginatedResult>() {
            @Override
            public Object cb(PaginatedResult result) throws Exception {
                return result;
            }
        });
        return accumulator;
    }
    public Deferred updateFavoriteContacts(final String search, final int page, final int perPage) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.updateFavoriteContactsRemote(search, page, perPage), currentUser, true).call();
        accumulator.addCallback(new Callback<PaginatedResult>() {
            @Override
            public Object cb(PaginatedResult result) throws Exception {
                return result;
            }
        });
        return accumulator;
    }

    public Deferred updateUserContacts(final String search, final int page, final int perPage) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.updateUserContactsRemote(search, page, perPage), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::passThroughObject, HLGaldrClient::rethrowPlain);
        return accumulator;
    }

    /**
     * Default query: empty search, page 1, 100 per page. clientContactRefresh uses this form.
     */
    public Deferred updateUserContacts() {
        return updateUserContacts("", 1, 100);
    }

    /**
     * The success handler casts the result to PaginatedResult, so a result of any other type fails
     * with ClassCastException.
     */
    public Deferred updateUserOnCallGroups(final String search, final int page, final int perPage) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.updateUserOnCallGroupsRemote(search, page, perPage), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::castPaginatedResult, HLGaldrClient::rethrowError);
        return accumulator;
    }

    public Deferred searchAllContacts(final String search, final int page, final int perPage) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> searchAllContactsRemote(search, page, perPage), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::passResult, HLGaldrClient::logSearchContactsError);
        return accumulator;
    }
    /**
     * The server's response is stored as the new Avatar and AvatarChangedEvent is posted. On
     * failure the event carries the error and the handler returns false.
     */
    public Deferred setUserAvatar(final byte[] hunk) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserAvatarRemote(hunk), currentUser, true).call();
        accumulator.addBlocks(this::applyAvatar, HLGaldrClient::onAvatarError);
        return accumulator;
    }
    /**
     * The profile setters update currentUser only after the server accepts the change, and they
     * store the argument, not the response. Email, status and username failures are rethrown;
     * name, location, phone, title and password failures post their event with the error and
     * return false.
     */
    public Deferred setUserEmail(final String email) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserEmailRemote(email), currentUser, true).call();
        accumulator.addBlocks(o -> applyEmail(email, o), HLGaldrClient::rethrowError);
        return accumulator;
    }
    public Deferred setUserLocation(final String location) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserLocationRemote(location), currentUser, true).call();
        accumulator.addBlocks(o -> applyLocation(location, o), HLGaldrClient::logLocationError);
        return accumulator;
    }
    public Deferred setUserName(final String name) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserNameRemote(name), currentUser, true).call();
        accumulator.addBlocks(o -> applyName(name, o), HLGaldrClient::logNameError);
        return accumulator;
    }
    /**
     * No local field is updated and no handlers are added, so the caller gets the raw result.
     */
    public Deferred setUserOnCall(final boolean onCall) {
        return new AuthenticatedCall(this, () -> this.setUserOnCallRemote(onCall), currentUser, true)
        .call();
    }
    public Deferred setUserPassword(final String oldPassword, final String newPassword) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserPasswordRemote(oldPassword, newPassword), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::onPasswordChanged, HLGaldrClient::logPasswordError);
        return accumulator;
    }
    public Deferred setUserPhone(final String phone) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserPhoneRemote(phone), currentUser, true).call();
        accumulator.addBlocks(o -> applyMobilePhone(phone, o), HLGaldrClient::logPhoneError);
        return accumulator;
    }
    public Deferred setUserStatus(final String status) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserStatusRemote(status), currentUser, true).call();
        accumulator.addBlocks(o -> applyStatus(status, o), HLGaldrClient::rethrowError);
        return accumulator;
    }
    public Deferred setUserTitle(final String title) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserTitleRemote(title), currentUser, true).call();
        accumulator.addBlocks(o -> applyTitle(title, o), HLGaldrClient::logTitleError);
        return accumulator;
    }
    public Deferred setUserUsername(final String username) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setUserUsernameRemote(username), currentUser, true).call();
        accumulator.addBlocks(o -> applyUsername(username, o), HLGaldrClient::rethrowError);
        return accumulator;
    }
    /**
     * The second argument is forwarded as the search helper's page value. The result passes
     * through unchanged.
     */
    public Deferred searchUsers(final String nameQuery, final int perQuery) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> this.searchUsersRemote(nameQuery, perQuery), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::passEnterpriseResult, HLGaldrClient::rethrowError);
        return accumulator;
    }
    /**
     * Each page of results replaces the default enterprise's contact list, so after page 2 is
     * loaded only page 2's entries remain. Without a default enterprise the remote call fails with
     * IllegalStateException.
     */
    public Deferred searchEnterpriseUsers(final String nameQuery, final int page, final int perPage) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> searchEnterpriseUsersRemote(nameQuery, page, perPage), currentUser, true).call();
        accumulator.addBlocks(o -> handleEnterpriseSearchResult(nameQuery, o), HLGaldrClient::logSearchEnterpriseUsersError);
        return accumulator;
    }
    /**
     * Success returns only true; the fetched user list is discarded.
     */
    public Deferred getEnterpriseUsers(final String query) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getEnterpriseUsersRemote(query), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::acknowledge, HLGaldrClient::rethrowError);
        return accumulator;
    }
    /**
     * Sent straight to the client, without authentication wrapping.
     */
    public Deferred setDeviceState(final String state) {
        return this.galdrClient.deviceSetState(state);
    }
    /**
     * Runs as the login user and also sends this device's id from Util.getDeviceId. Success is
     * only logged; failures are logged and rethrown.
     */
    public Deferred setDevicePushId(final String pushId) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.setDevicePushIdRemote(pushId), loginUser, true).call();
        accumulator.addBlocks(o -> logDevicePushIdSet(pushId, o), HLGaldrClient::logPushIdError);
        return accumulator;
    }
    public Deferred deleteDevicePushId(final String pushId) {
        Timber.d("andr-1274 deleteDevicePushId");
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.deleteDevicePushIdRemote(pushId), loginUser, true).call();
        accumulator.addBlocks(HLGaldrClient::onDevicePushDeleted, HLGaldrClient::logDevicePushDeleteError);
        return accumulator;
    }
    /**
     * Like setCallTags, reloads recent calls after success without waiting for the reload.
     */
    public Deferred addCallTags(final String sessionId, final String[] tags) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.addCallTagsRemote(sessionId, tags), currentUser, true).call();
        accumulator.addBlocks(new Callback<Boolean>() {
            @Override
            public Object cb(final Boolean result) throws Exception {
                HLGaldrClient.this.updateRecentCalls();
                return result;
            }
        }, new Errback() {
            @Override
            public Object eb(final Throwable e) throws Exception {
                throw (Exception) e; //straight pass this along
            }
        });
        return accumulator;
    }
    /**
     * Used only by logout. The remote request carries the login user's token and this device's id.
     */
    private Deferred unregisterDevice() {

        return new AuthenticatedCall(this, () -> this.unregisterConnectionRemote(), currentUser)
        .call();
    }
    public Deferred cancelUserUnavailable() {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.cancelUserUnavailableRemote(), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::onUnavailableCanceled, HLGaldrClient::logCancelUnavailableError);
        return accumulator;
    }
    /**
     * Failures are swallowed and become false, as in updateRecentCalls.
     */
    public Deferred setUserUnavailable(final int sessionId, final String message) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.requestUserUnavailable(sessionId, message), currentUser, true).call();
        accumulator.addBlocks(HLGaldrClient::acknowledge, HLGaldrClient::suppressError);
        return accumulator;
    }
    public Deferred sendContactInvite(final int contactId) {
        return new AuthenticatedCall(this, () -> this.sendContactInviteRemote(contactId), currentUser, true)
        .call();
    }
    /**
     * Adds the fetched enterprise to the user's enterprise map, or replaces one with the same id,
     * without posting an event.
     */
    public Deferred updateEnterpriseInfo(final String token) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getEnterpriseInfoRemote(token), currentUser, true).call();
        accumulator.addBlocks(this::addEnterprise, HLGaldrClient::rethrowError);
        return accumulator;
    }
    /**
     * The remote request sends only the enterprise id, without a user token.
     */
    public Deferred getUserBranding(final int enterpriseId) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getUserBrandingRemote(enterpriseId), currentUser, false).call();
        accumulator.addBlocks(new Callback<BrandingV421>() {
            @Override
            public BrandingV421 cb(final BrandingV421 result) throws Exception {
                return result;
            }
        }, HLGaldrClient::rethrowError);
        return accumulator;
    }
    public Deferred registerConnection() {

        return new AuthenticatedCall(this, () -> this.registerConnectionRemote(), currentUser)
        .call();
    }

    /**
     * Default query: empty token, page 1, 50 per page.
     */
    public Deferred updateEnterpriseContacts() {
        return updateEnterpriseContacts("", 1, 50);
    }

    /**
     * Stores the page's entries as the default enterprise's contacts and returns the whole
     * PaginatedResult. Failures are logged and rethrown.
     */
    public Deferred updateEnterpriseContacts(final String token, final int currentPage, final int perPage) {

        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getEnterpriseContactsRemote(token, currentPage, perPage), currentUser, true).call();
        accumulator.addBlocks(o -> handleEnterpriseContacts(token, o), HLGaldrClient::logEnterpriseContactsError);
        return accumulator;
    }
    /**
     * On success it stores the URL and starts a help space session whose id is then saved. On
     * failure it clears the URL and posts RefreshUserHelpSpaceUrlEvent with the error. The
     * callback added last posts a plain RefreshUserHelpSpaceUrlEvent.
     */
    public Deferred getUserHelpSpaceUrl() {

        final Deferred accumulator = new AuthenticatedCall(this, () -> this.getUserHelpSpaceUrlRemote(), currentUser, true).call();
        accumulator.addBlocks(this::handleHelpSpaceUrl, this::handleHelpSpaceUrlError);
        accumulator.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object ignore) throws Exception {
                EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent());
                return true;
            }
        });
        return accumulator;
    }
    /**
     * Success becomes true whatever the response contains.
     */
    public Deferred recommendSyncAddressBook(final ArrayList<String> numbers) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> recommendSyncAddressBookRemote(numbers), currentUser).call();
        accumulator.addBlocks(HLGaldrClient::acceptRecommendation, HLGaldrClient::rethrowError);
        return accumulator;
    }

    /**
     * The request uses the given user's token, which refreshUser has just updated. The account in
     * the result is then applied to both that user and currentUser.
     */
    public Deferred updateUserInfo(final UserInterface user) {
        final Deferred accumulator = new AuthenticatedCall(this, new Callable<Deferred>() {
            @Override
            public Deferred call() throws Exception {
                Timber.d("updateUserInfo");
                return HLGaldrClient.this.galdrClient.userGetInfo(user.getAuthToken());
            }
        }, user).call();
        accumulator.addBlocks(o -> applyAccount(user, o), HLGaldrClient::onUserInfoError);
        return accumulator;
    }

    /**
     * Permissions are cleared at once, before the network unregister. With no user, the result is
     * an already resolved FALSE and nothing else happens. Otherwise the device is unregistered, a
     * failure is logged and turned into FALSE, and onLogout then resets local state.
     */
    public Deferred logout() {
        HLPermissions.reset();
        Deferred accumulator = new Deferred();
        accumulator.resolve(Boolean.FALSE);
        if (currentUser != HLUser.NULL_USER) {
            accumulator = unregisterDevice();
            accumulator.addErrback(new Errback() {
                @Override
                public Object eb(Throwable e) {
                    Timber.e(e, "couldn't unregister");
                    return Boolean.FALSE;
                }
            });
            accumulator.addCallback(this::onLogout);
        }
        return accumulator;
    }

    /**
     * Archives and uploads logs only when the disclaimer check passes. The upload runs in the
     * background, so true means the upload was started, not that it finished.
     */
    @Override
    public boolean clientDiagnosticGetLogs(String sessionId) {

        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        uploadLogs(sessionId);

        return true;
    }

    @Override
    public HashMap<String, Object> clientDiagnosticGetSummary() {
        authManager.isPassedDisclaimerCheck();
        return null;
    }

    @Override
    public byte[] clientDiagnosticScreenshot() {
        if (!authManager.isPassedDisclaimerCheck()) {
            return new byte[0];
        }
        return new byte[0];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        throw (T) error;
    }
    /**
     * Only CONNECTED counts: CONNECTING returns false here and true from isConnecting.
     */
    public boolean isConnected() {
        Timber.d("andr-2080 mConnectionStatus: %s", connectionStatus);
        return connectionStatus == ConnectionStatus.CONNECTED;
    }
    /**
     * A protocol error reports ERROR to HLClient and then tears everything down through shutdown,
     * which puts the placeholder client back. The error text itself is not used.
     */
    @Override
    public void onGaldrClientProtocolError(final String error) {

        Timber.e("onGaldrClientProtocolError");
        HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.ERROR);
        shutdown();
    }
    /**
     * HLClient is told CONNECTING in every case, but the local status changes only from
     * NO_CONNECTION, as setConnectionStatus enforces.
     */
    @Override
    public void onGaldrClientConnecting() {

        Timber.d("onGaldrClientConnecting");
        HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.CONNECTING);
        setConnectionStatus(ConnectionStatus.CONNECTING);
    }
    @Override
    public void onGaldrClientConnected() {
        Timber.d("onGaldrClientConnected");
        setConnectionStatus(ConnectionStatus.CONNECTED);
        HLClient.getInstance().setHLConnectionStatus(HLConnectionStatus.CONNECTED);
        connected = true;
    }
    /**
     * Transitions: CONNECTING is taken only from NO_CONNECTION; NO_CONNECTION runs
     * onLostConnection first; CONNECTED is always taken; GAINED_NETWORK and LOST_NETWORK return
     * with no change. For example, a CONNECTING request while CONNECTED leaves CONNECTED in place.
     */
    public synchronized void setConnectionStatus(final ConnectionStatus status) {
        Timber.d("andr-2080 setConnectionStatus: %s", status.toString());
        switch (status) {
            case CONNECTING:
                // only move to connecting from a disconnected state
                if (connectionStatus != ConnectionStatus.NO_CONNECTION) {
                    return;
                }
                break;
            case NO_CONNECTION:
                onLostConnection();
                break;
            case CONNECTED:
                break;
            default:
                return;
        }
        connectionStatus = status;
    }
    /**
     * Null when the user has no default enterprise; the public getters below turn that null into
     * default values.
     */
    private Enterprise getDefaultEnterprise() {
        return currentUser.getDefaultEnterprise();
    }

    public boolean isConnecting() {
        return connectionStatus == ConnectionStatus.CONNECTING;
    }

    public IAuthenticationManager getAuthenticationManager() {
        return authManager;
    }

    /**
     * Reads straight from currentUser, so after logout it reads NULL_USER.
     */
    public ArrayList<RecentCall> getRecentCalls() {
        return currentUser.getRecentCalls();
    }
    /**
     * Passes the BriefContact through unchanged; failures are rethrown.
     */
    public Deferred getContact(final int contactId) {
        final Deferred accumulator = new AuthenticatedCall(this, () -> this.fetchContact(contactId), currentUser, true).call();
        accumulator.addBlocks(new Callback<BriefContact>() {
            @Override
            public Object cb(final BriefContact result) throws Exception {
                return result;
            }
        }, HLGaldrClient::rethrowFailure);
        return accumulator;
    }

    public Serializable getId() {
        return currentUser.getId();
    }
    public String getName() {
        return currentUser.getName();
    }
    public String getUserName() {
        return currentUser.getUsername();
    }
    public String getEmail() {
        return currentUser.getEmail();
    }
    public String getAvatarUrl() {
        return currentUser.getAvatar().getUrl();
    }
    public Avatar getAvatar() {
        return currentUser.getAvatar();
    }
    /**
     * The current user's recent sessions map; searchPendingCall copies its values.
     */
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return currentUser.getRecentGaldrSessions();
    }
    /**
     * Without a default enterprise the name is empty, the product name, color and default avatar
     * URL are null, and the id is -1.
     */
    public String getEnterpriseName() {
        return getDefaultEnterprise() != null ? getDefaultEnterprise().getName() : "";
    }
    public String getProductName() {
        return getDefaultEnterprise() != null ? getDefaultEnterprise().getProductName() : null;
    }
    public Integer getEnterpriseColor() {
        return getDefaultEnterprise() != null ? getDefaultEnterprise().getColor() : null;
    }
    public Integer getEnterpriseId() {
        return getDefaultEnterprise() != null ? getDefaultEnterprise().getId() : -1;
    }
    public String getEnterpriseDefaultAvatarUrl() {
        return getDefaultEnterprise() != null ? getDefaultEnterprise().getDefaultAvatarUrl() : null;
    }
    public Map<Serializable, ContactRequest> getIncomingContactRequests() {
        return currentUser.getIncomingContactRequests();
    }
    /**
     * Only stores the action; it takes effect on the next real state change in setClientState.
     */
    public synchronized void setCallIntent(CallAction callIntent) {
        this.callIntent = callIntent;
    }
    public HLGaldrClientState getClientState() {
        return clientState;
    }
    public HLVideoEntryInfo getActiveGaldrCallEntryInfo() {
        return activeCallEntryInfo;
    }
    public void setActiveGaldrCallEntryInfo(HLVideoEntryInfo activeCallEntryInfo) {
        this.activeCallEntryInfo = activeCallEntryInfo;
    }
    /**
     * Order matters here. Entry info is cleared for NoActiveSession before the same-state check,
     * so it is cleared even when the state does not change. Only a real change queues the
     * diagnostic event, binds the new state and consumes callIntent.
     */
    public synchronized void setClientState(HLGaldrClientState clientState) {

        if (clientState instanceof NoActiveSession) {
            setActiveGaldrCallEntryInfo(null);
        }

        // Uses the state's equals. A repeated state returns here and leaves any callIntent
        // pending.
        if ((this.clientState != null) && this.clientState.equals(clientState)) {
            Timber.d(">>>>>>> trying to change to the same state");
            return;
        }

        Timber.d(">>>>>> changing state from: %s to %s", this.clientState != null ? this.clientState.getClass().getSimpleName() : "null", clientState.getClass().getSimpleName());

        // Queues a user.log diagnostic event for every real transition.
        sendUserLogEvent(LogLevel.DEBUG, "Setting GaldrClient state: " + clientState.toString());

        // Entering NO_ACTIVE_SESSION refreshes recent calls, so a finished call shows up in the
        // list.
        if (HLGaldrClientState.States.NO_ACTIVE_SESSION.isEqualTo(clientState)) {
            updateRecentCalls();
        }

        this.clientState = clientState;
        // The state object gets its back reference to this client before any intent is dispatched
        // to it.
        this.clientState.setHlGaldrClient(this);

        // The intent is dispatched to the new state. For JOIN_CONTACT and JOIN_HELP_SPACE, an
        // existing call is left first and then the new one is started. LEAVE leaves with whatever
        // entry info is current, which may be null. In every case the intent is cleared
        // afterwards.
        if (callIntent != null) {
            switch (callIntent.getType()) {
                case JOIN_CONTACT:
                    BriefContact contact = callIntent.getContact();
                    if (activeCallEntryInfo != null) {
                        getClientState().leaveVideoSession(new LeaveVideoSessionEvent(activeCallEntryInfo, callIntent.getEndReason()));
                    }
                    getClientState().startVideoSession(new StartVideoSessionEvent(contact));
                    break;
                case JOIN_HELP_SPACE:
                    String id = callIntent.getHelpSpaceId();
                    if (activeCallEntryInfo != null) {
                        getClientState().leaveVideoSession(new LeaveVideoSessionEvent(activeCallEntryInfo, callIntent.getEndReason()));
                    }
                    getClientState().connectToHelpSpace(new ConnectToHelpSpaceEvent(id));
                    break;
                case LEAVE:
                    getClientState().leaveVideoSession(new LeaveVideoSessionEvent(activeCallEntryInfo, callIntent.getEndReason()));
            }
            callIntent = null;
        }
    }
    /**
     * Asks the GSS video manager singleton, not clientState.
     */
    public boolean isInCall() {
        return HLGssVideoManager.getInstance().isInCall();
    }

    /**
     * Forwards the id to the client without changing currentUser.
     */
    public void setGaldrClientUserId(final Serializable userId) {
        galdrClient.setUserId(userId);
    }

    /**
     * Authentication is marked NOT_AUTHENTICATED only when the disclaimer check had passed.
     * Otherwise a lost connection leaves the auth status alone.
     */
    private void onLostConnection() {

        boolean authStatus = authManager.isPassedDisclaimerCheck();
        if (authStatus) {

            Timber.d("onLostConnection");
            authManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
        }
    }

    /**
     * Stops the drainer, the client and all user and connection state, while queued diagnostic
     * events stay in the queue. A later startUp builds a new client, because the placeholder is
     * back in place.
     */
    public void shutdown() {
        shutdownExecutors();

        if (this.galdrClient != null) {
            this.galdrClient.stop();
            this.galdrClient = NullClient.getInstance();
        }

        this.currentUser = HLUser.NULL_USER;

        this.connected = false;
        connectionStatus = ConnectionStatus.NO_CONNECTION;
        // Resets the auth manager last, after the client has been stopped.
        authManager.resetStatus();
    }

    /**
     * Shuts down the diagnostic thread pool.
     */
    private void shutdownExecutors() {
        if (scheduler != null) {

            // shutdown blocks new tasks but does not interrupt a running pass. The drainer checks
            // isShutdown before rescheduling, so it stops after its current pass.
            scheduler.shutdown();
            //wait for any pending jobs.
            try {
                // A pass blocked in its one-minute poll does not end within two seconds, so this
                // wait can time out and only log a warning. That pass then finishes on its own and
                // does not reschedule.
                boolean terminated = scheduler.awaitTermination(2, TimeUnit.SECONDS);
                if (!terminated) {
                    Timber.w("^^^^ diagnostic thread pool not done shutting down after 2 seconds");
                }
            } catch (final InterruptedException ie) {
                // interrupted while waiting; continue shutting down
            }
            // Nulling the field makes startUp build a fresh pool, and the drainer's null check
            // then stops it from rescheduling.
            scheduler = null;
        }

        // Leftover events are only logged; they stay queued for the next startUp.
        if ((diagnosticQueue != null) && !diagnosticQueue.isEmpty()) {
            Timber.d("^^^^ diagnostic event queue contains %s events after thread pool shutdown", diagnosticQueue.size());
        }
    }

    /**
     * Archiving runs in an AsyncTask off the calling thread. A null archive is skipped and an
     * IOException is only logged, so the caller never learns the outcome.
     */
    private void uploadLogs(final String sessionId) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            public String doInBackground(Void ... params) {
                try {
                    // The archive is queued, not sent; the drainer uploads it later, once a token
                    // is available.
                    final byte [] zipped = LogArchiver.archiveLogs(getContext());
                    if (null != zipped) {
                        queueDiagnosticFileEvent(sessionId, zipped);
                    }
                } catch (IOException ioe) {
                    Timber.e(ioe, "failed to upload file");
                }
                return "done";
            }
        }.execute();
    }

    /**
     * Starting either timer cancels any timer already pending, because scheduleCallTimer clears
     * the handler first.
     */
    public synchronized void startCallTimerOutgoing(final String sessionId) {
        scheduleCallTimer(sessionId, TIMEOUT_CALLER);
    }

    public synchronized void startCallTimerIncoming(final String sessionId) {
        Timber.d("andr-2078 startCallTimerIncoming");
        scheduleCallTimer(sessionId, TIMEOUT_CALLEE);
    }

    /**
     * Only one call timer exists at a time: removeCallbacksAndMessages(null) drops every pending
     * callback on this handler before the new one is posted. delay is both the wait in
     * milliseconds and the tag that onCallTimer checks.
     */
    private void scheduleCallTimer(final String sessionId, final int delay) {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(() -> onCallTimer(sessionId, delay), delay);
    }

    /**
     * Acts only if the timed session is still the active one. For example, an outgoing timer for
     * session A that fires after the user has moved to session B does nothing.
     */
    private void onCallTimer(final String sessionId, final int delay) {

        Timber.d("timer went off");

        if ((activeCallEntryInfo == null) || (!TextUtils.equals(sessionId, activeCallEntryInfo.getSessionId()))) {
            return;
        }

        // An outgoing (40 s) timer cancels the request when no call has started and the state is
        // still sending the request or has an active session. An incoming (60 s) timer declines
        // with CALL_NO_ANSWER_TIMEOUT while the request is still received and unanswered. Any
        // other state means the call has moved on, and the timer does nothing.
        if ((TIMEOUT_CALLER == delay) &&
                !isInCall() &&
                (HLGaldrClientState.States.SENT_VIDEO_REQUEST.isEqualTo(getClientState()) ||
                        HLGaldrClientState.States.HAS_ACTIVE_SESSION.isEqualTo(getClientState()))) {
            Timber.d("cancelling from our call timer");
            getClientState().cancelVideoRequest(new CancelVideoRequestEvent(activeCallEntryInfo, true));
        } else if ((TIMEOUT_CALLEE == delay) &&
                HLGaldrClientState.States.RECEIVED_VIDEO_REQUEST.isEqualTo(getClientState())) {
            Timber.d("declining from our call timer");
            getClientState().declineVideoRequest(new DeclineVideoRequestEvent(activeCallEntryInfo, NoAnswerReason.CALL_NO_ANSWER_TIMEOUT));
        }
    }

    /**
     * Records the current user's id at enqueue time. addLast does not block and throws
     * IllegalStateException once all 128 slots are taken.
     */
    private void queueDiagnosticEvent(final Map<String, Object> attributes) {

        Timber.d("sendDiagnosticAnalytics");
        try
        {
            diagnosticQueue.addLast(new DiagnosticEvent(currentUser.getId(), attributes));
        }
        catch(IllegalStateException ise)
        {
            // queue is full, the event is dropped
        }
    }

    /**
     * Same capacity rule for log archives; the session id and the zipped bytes travel together.
     */
    private void queueDiagnosticFileEvent(final String sessionId, final byte [] zipped) {
        Timber.d("sendDiagnosticAnalytics");
        try
        {
            diagnosticQueue.addLast(new DiagnosticEvent(currentUser.getId(), sessionId, zipped));
        }
        catch(IllegalStateException ise)
        {
            // queue is full, the event is dropped
        }
    }

    /**
     * True only when a call is active and its session id equals the help space session id stored
     * by applyHelpSpaceSession. When no id is stored, equals(null) gives false.
     */
    public boolean isActiveSessionMyHelpSpace() {

        return getActiveGaldrCallEntryInfo()!= null && getActiveGaldrCallEntryInfo().getSessionId().equals(currentUser.getHelpSpaceSessionId());
    }

    private void clearSessionState() {
    }

    /**
     * Adds the device brand, manufacturer and model as one space-joined string, the SDK level as a
     * string, a fixed app version and the current network type. The network type needs a live
     * context.
     */
    private void addDeviceInfo(final HashMap<String, Object> entry)
    {
        entry.put("DeviceType", Build.BRAND + ' ' + Build.MANUFACTURER + ' ' + Build.MODEL);
        entry.put("DeviceVersion", Integer.toString(Build.VERSION.SDK_INT));
        entry.put("AppVersion", "1.10.1");
        entry.put("NetworkType", Util.getNetworkType(getContext()));
    }

    /**
     * Fills the fields common to every diagnostic event. Timestamp is epoch seconds with six
     * decimals: 1234567 ms gives 1234.567000. Locale.ROOT keeps the decimal separator a period in
     * every locale. Retry starts at 0.
     */
    private HashMap<String, Object> newDiagnosticEvent(String eventType) {

        final HashMap<String, Object> entry = new HashMap<>();
        final String timestamp = String.format(Locale.ROOT, "%.6f", System.currentTimeMillis()/1000.0);
        entry.put("Timestamp", timestamp);
        entry.put("Type", eventType);
        entry.put("Source", "mobile");
        entry.put("Retry", 0);
        return entry;
    }

    /**
     * call.entered events carry the log message and level, plus device info.
     */
    public void sendCallEnteredEvent(final String sessionId, final LogLevel logLevel, final String logMessage) {
        Timber.d("ANDR-889 sendCallEnteredEvent");
        final HashMap<String, Object> entry = newDiagnosticEvent("call.entered");
        entry.put("UserId", currentUser.getId());
        entry.put("SessionId", sessionId);
        entry.put("Log", logMessage);
        entry.put("LogLevel", logLevel.toString());
        addDeviceInfo(entry);
        queueDiagnosticEvent(entry);
    }

    /**
     * call.exited events carry the exit reason, plus device info.
     */
    public void sendCallExitedEvent(final String sessionId, final String reason) {

        final HashMap<String, Object> entry = newDiagnosticEvent("call.exited");
        entry.put("UserId", currentUser.getId());
        entry.put("SessionId", sessionId);
        entry.put("Reason", reason);
        addDeviceInfo(entry);
        queueDiagnosticEvent(entry);
    }

    /**
     * call.log events are skipped unless the video manager has a call id and a client state is
     * set. The session id comes from the video manager, not from the caller.
     */
    public void sendCallLogEvent(final LogLevel logLevel, final String logMessage) {

        final GssSession currentSession = HLGssVideoManager.getInstance();

        if (currentSession.getCallId() == null) {
            //don't log if we're not connected to a session/call
            return;
        }

        if (clientState == null) {
            //if our client state somehow hasn't been set yet

            return;
        }

        final HashMap<String, Object> entry = newDiagnosticEvent("call.log");
        entry.put("UserId", currentUser.getId());
        entry.put("SessionId", currentSession.getCallId());
        entry.put("GaldrClientState", clientState.toString());
        entry.put("Log", logMessage);
        entry.put("LogLevel", logLevel.toString());
        queueDiagnosticEvent(entry);
    }

    /**
     * user.log events carry no session, so they are queued whether or not a call is running;
     * setClientState sends one for every transition.
     */
    public void sendUserLogEvent(final LogLevel logLevel, final String logMessage) {

        final HashMap<String, Object> entry = newDiagnosticEvent("user.log");
        entry.put("UserId", currentUser.getId());
        entry.put("Log", logMessage);
        entry.put("LogLevel", logLevel.toString());
        queueDiagnosticEvent(entry);
    }

    /**
     * call.network events carry the packet loss and bandwidth lists as given, plus the network
     * type.
     */
    public void sendNetworkEvent(final List packetLoss, final List bandwidth, final String sessionId) {

        final HashMap<String, Object> entry = newDiagnosticEvent("call.network");
        entry.put("UserId", currentUser.getId());
        entry.put("NetworkType", Util.getNetworkType(getContext()));
        entry.put("PacketLoss", packetLoss);
        entry.put("Bandwidth", bandwidth);
        entry.put("SessionId", sessionId);
        queueDiagnosticEvent(entry);
    }

    /**
     * For the current user, reloads the enterprises and posts RefreshEnterpriseEvent at once,
     * before the reload completes.
     */
    @Override
    public boolean clientEnterpriseRefresh(final Serializable userId) {

        Timber.d("clientEnterpriseRefresh");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), userId)) {
            updateUserEnterprises();
            EventBus.getDefault().post(new RefreshEnterpriseEvent());
        }

        return true;
    }

    /**
     * Posts only when the push names both the current user and the id of that user's default
     * enterprise.
     */
    @Override
    public boolean clientEnterpriseContactRefresh(final Serializable userId, final Integer enterpriseId) {

        Timber.d("clientEnterpriseContactRefresh");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), userId) && (getDefaultEnterprise() != null) &&
                getDefaultEnterprise().getId().equals(enterpriseId)) {
            EventBus.getDefault().post(new EnterpriseContactRefreshEvent());
        }

        return true;
    }

    /**
     * Stores the pushed enterprise in the user's map, replacing one with the same id, and posts a
     * sticky RefreshEnterpriseEvent so that later subscribers still receive it.
     */
    @Override
    public boolean clientEnterpriseChanged(final Serializable userId, final Enterprise enterprise) {

        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), userId)) {
            currentUser.getEnterprises().put(enterprise.getId(), enterprise);
            EventBus.getDefault().postSticky(new RefreshEnterpriseEvent());
        }

        return true;
    }
    /**
     * Refreshes the user at once when the app is in the foreground. In the background it waits for
     * the app to return and returns false, as it also does for another user's id. The foreground
     * path makes no disclaimer check.
     */
    @Override
    public boolean clientUserRefresh(Serializable userId) {
        Timber.d("clientUserRefresh");

        if (currentUser == null || !Util.userIdsAreEqual(currentUser.getId(), userId)) {
            return false; //ignore, not our user
        }

        // Shared by both paths: success posts a sticky RefreshUserInfoEvent, and failure logs and
        // yields false.
        final Callback update = HLGaldrClient::getCallInfo;

        final Errback error = HLGaldrClient::logUserRefreshError;

        if (Foreground.get().isForeground()) {
            refreshUser(currentUser).addBlocks(update, error);

            return true;
        } else {
            // One listener serves any number of background pushes. It reads currentUser when it
            // fires, so it refreshes whoever is logged in at that time.
            if (foregroundListener == null) {
                Foreground.get().addListener(foregroundListener = new Foreground.Listener() {
                    @Override
                    public void onBecameForeground() {

                        // The disclaimer is checked when the app returns, not when the push
                        // arrived.
                        if (authManager.isPassedDisclaimerCheck()) {
                            refreshUser(currentUser).addBlocks(update, error);
                        }

                        foregroundListener = null;
                    }

                    @Override
                    public void onBecameBackground() {

                    }

                    @Override
                    public boolean shouldAutoRemove() {
                        // Returning true asks Foreground to remove the listener after it has fired
                        // once.
                        return true;
                    }
                });
            }
        }

        return false;
    }
    private static Object getCallInfo(final Object ignored) throws Exception {
        Timber.d("successfully refreshed everything");
        EventBus.getDefault().postSticky(new RefreshUserInfoEvent());
        return true;
    }
    private static Object logUserRefreshError(final Throwable e) throws Exception {
        Timber.e(e, "Error refreshing user");
        return false;
    }
    /**
     * Skipped while the disclaimer check fails or a video call is active. Otherwise it
     * re-authenticates with the refresh token saved in shared preferences and posts started and
     * finished events around the attempt.
     */
    @Override
    public boolean clientGlobalRefresh() {

        Timber.d("clientGlobalRefresh");
        if (authManager.isPassedDisclaimerCheck() && !HLGssVideoManager.getInstance().isActive()) {
            Timber.d("clientGlobalRefresh will call clientUserRefresh");
            EventBus.getDefault().post(new OnGlobalRefreshStartedEvent());

            // The default is an empty string when no refresh token is saved, and that value is
            // passed on as is.
            String token = SharedPrefsUtil.Companion.readSharedSetting(getContext(), "pref_refreshToken", "");

            // A jdeferred DeferredObject, separate from the library's Deferred. The handlers below
            // resolve it with the login user's details or reject it with the error.
            final DeferredObject accumulator = new DeferredObject();
            getAuthenticationManager().authenticateWithRefreshToken(token).addBlocks(
                    resolve -> resolveGlobalRefresh(accumulator, (Boolean) resolve),
                    error -> rejectGlobalRefresh(accumulator, error)
            );
            return true;
        } else {
            return false;
        }
    }
    /**
     * The session push callbacks are answered by GaldrSessionController, and its return value is
     * passed back to the client.
     */
    @Override
    public boolean clientSessionCreated(final Serializable accountId, final GaldrSession galdrSession) {
        return sessionService.clientSessionCreated(accountId, galdrSession);
    }
    @Override
    public boolean clientSessionUpdated(final Serializable accountId, final GaldrSession galdrSession) {
        return sessionService.updateClientSession(accountId, galdrSession);
    }
    @Override
    public boolean clientSessionRemoved(final Serializable accountId, final String galdrClientId) {
        return sessionService.clientSessionRemoved(accountId, galdrClientId);
    }
    @Override
    public boolean clientSessionVideoRequested(final Serializable accountId,
                                               final String sessionToken,
                                               final String remoteUrl,
                                               final String topic,
                                               final BriefContact contact) {

        authManager.workspaceManager.getSwitcher().containsWorkspace(Integer.parseInt(accountId.toString()));

        return sessionService.clientSessionVideoRequested(accountId, sessionToken, topic, remoteUrl, contact);
    }
    @Override
    public boolean clientSessionVideoRequestDeclined(final Serializable accountId,
                                                     final String sessionId,
                                                     final String userName,
                                                     final String reason,
                                                     final int code,
                                                     final String userId) {

        return sessionService.clientSessionVideoRequestDeclined(accountId,
                                                                sessionId,
                                                                reason,
                                                                userName,
                                                                code, userId);
    }
    @Override
    public boolean clientSessionVideoRequestCanceled(final Serializable accountId,
                                                     final String sessionId,
                                                     final String remoteUserId,
                                                     final String reason) {

        return sessionService.clientSessionVideoRequestCanceled(accountId, sessionId, reason, remoteUserId);
    }
    @Override
    public boolean clientSessionVideoRequestAccepted(final Serializable accountId,
                                                     final String sessionId,
                                                     final String remoteUserId) {

        return sessionService.clientSessionVideoRequestAccepted(accountId, sessionId, remoteUserId);
    }
    /**
     * For the current user, posts the changed group as CallableInfoChangedEvent. A
     * NullPointerException while posting is logged and does not reach the client.
     */
    @Override
    public boolean clientGroupChanged(final Serializable accountId, final Group group) {

        Timber.v("clientGroupChanged");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), accountId)) {
            try {
                EventBus.getDefault().post(new CallableInfoChangedEvent(group));
            } catch (NullPointerException npe) {
                Timber.e(npe, "user was null");
            }
        }

        return true;
    }
    /**
     * Applies the pushed account to currentUser only when the ids match, then posts
     * AccountInfoChangedEvent.
     */
    @Override
    public boolean clientAccountChanged(final Account account) {

        Timber.v("clientAccountChanged");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (currentUser != null && currentUser.getId().equals(account.getId())) {
            currentUser.setFromAccount(account);
            clearSessionState();
            if (Util.userIdsAreEqual(account.getId(), currentUser.getId())) {
                EventBus.getDefault().post(new AccountInfoChangedEvent(account));
            }
        }

        return true;
    }
    /**
     * Contact add and remove pushes only post a sticky PersonalContactsUpdatedEvent; the contact
     * itself is not stored here.
     */
    @Override
    public boolean clientContactAdded(final Serializable accountId, final BriefContact contact) {

        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), accountId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }

        return true;
    }
    @Override
    public boolean clientContactRemoved(final Serializable accountId, final Serializable contactId) {

        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), accountId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }

        return true;
    }
    /**
     * Posted as a regular, non-sticky event carrying the changed contact.
     */
    @Override
    public boolean clientContactChanged(final Serializable accountId, final BriefContact contact) {

        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        Timber.v("client contact info changed.");
        if (Util.userIdsAreEqual(currentUser.getId(), accountId)) {
            EventBus.getDefault().post(new CallableInfoChangedEvent(contact));
        }

        return true;
    }
    /**
     * Reloads the first page of contacts with the default query.
     */
    @Override
    public boolean clientContactRefresh(final Serializable accountId) {

        Timber.d("clientContactRefresh");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), accountId)) {
            updateUserContacts();
        }

        return true;
    }
    /**
     * Unlike clientContactRequestRefresh, this does not compare account ids. The request is stored
     * by its direction, and the event is posted for any account.
     */
    @Override
    public boolean clientContactRequestAdded(final Serializable accountId, final ContactRequest request) {

        Timber.d("clientContactRequestAdded");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        // The direction string is upper-cased with Locale.ROOT and mapped to Direction, so
        // incoming becomes INCOMING. A value that names no constant makes valueOf throw
        // IllegalArgumentException.
        final Direction direction = Direction.valueOf(request.getDirection().toUpperCase(Locale.ROOT));
        switch (direction) {
            case INCOMING:
                currentUser.getIncomingContactRequests().put(request.getId(), request);
                break;
            case OUTGOING:
                currentUser.getOutgoingContactRequests().put(request.getId(), request);
                break;
            default:
                break;
        }

        EventBus.getDefault().post(new ContactRequestAddedEvent(request, direction));
        return true;
    }
    /**
     * Starts reloads of both incoming and outgoing requests without waiting for either.
     */
    @Override
    public boolean clientContactRequestRefresh(final Serializable accountId) {

        Timber.d("clientContactRequestRefresh");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(currentUser.getId(), accountId)) {
            updateIncomingContactRequests();
            updateOutgoingContactRequests();
        }

        return true;
    }
    /**
     * Looks the id up in both maps. An id present in both is removed from both, and two events are
     * posted, outgoing first.
     */
    @Override
    public boolean clientContactRequestRemoved(final Serializable accountId, final Serializable contactRequestId) {

        Timber.d("clientContactRequestRemoved");
        if (!authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        final ContactRequest incoming = (ContactRequest) currentUser.getIncomingContactRequests().get(contactRequestId);
        final ContactRequest outgoing = (ContactRequest) currentUser.getOutgoingContactRequests().get(contactRequestId);
        if (outgoing != null) {
            currentUser.getOutgoingContactRequests().remove(contactRequestId);
            EventBus.getDefault().post(new ContactRequestRemovedEvent(outgoing, Direction.OUTGOING));
        }
        if (incoming != null) {
            currentUser.getIncomingContactRequests().remove(contactRequestId);
            EventBus.getDefault().post(new ContactRequestRemovedEvent(incoming, Direction.INCOMING));
        }

        return true;
    }

    /**
     * Rejects the global refresh result and posts the finished event, so listeners stop waiting
     * even on failure.
     */
    private static Object rejectGlobalRefresh(final DeferredObject accumulator, final Throwable error) throws Exception {
        accumulator.reject(error);
        EventBus.getDefault().post(new OnGlobalRefreshFinishedEvent());
        return error;
    }
    /**
     * Posts the error inside RefreshUserEvent, then rethrows it.
     */
    private static Object onUserRefreshFailed(final Throwable error) throws Exception {
        Timber.e(error, "Error refreshing user");
        EventBus.getDefault().post(new RefreshUserEvent(error));
        throw (Exception) error;
    }
    private static Object refreshUserSessionResult(final Object result) throws Exception {
        Timber.d("successfully refreshed everything");
        EventBus.getDefault().postSticky(new RefreshUserEvent());
        return true;
    }
    /**
     * Reloads recent sessions through the session controller.
     */
    private Deferred refreshUserSession() {
        return sessionService.refreshRecentSessions();
    }
    /**
     * Builds the authenticated user from the login user's id as a string, its refresh token and
     * its enterprise flag. getLoginUser must be non-null here.
     */
    private Object resolveGlobalRefresh(final DeferredObject accumulator, final Boolean result) throws Exception {
        final HLAuthenticatedUser hlAuthenticatedUser = new HLAuthenticatedUser(getLoginUser().getId().toString(),
                                                           getLoginUser().getRefreshToken(),
                                                           getLoginUser().inEnterprise());
        accumulator.resolve(hlAuthenticatedUser);
        EventBus.getDefault().post(new OnGlobalRefreshFinishedEvent());
        return result;
    }
    /**
     * The private helpers from here on read the token when the Callable runs, not when the public
     * method was called. Each makes one client request and returns its Deferred.
     */
    private Deferred fetchContact(final int contactId) throws Exception {

        return galdrClient.userGetContact(currentUser.getAuthToken(), contactId);
    }
    private Deferred fetchRecentCalls() throws Exception {

        Timber.d("updateRecentCalls");
        return galdrClient.sessionGetRecentCalls(currentUser.getAuthToken());
    }
    private Deferred fetchIncomingContactRequests() throws Exception {
        Timber.d("updateIncomingContactRequests");
        return galdrClient.contactRequestGetIncoming(currentUser.getAuthToken());
    }
    private Deferred fetchOutgoingContactRequests() throws Exception {

        Timber.d("updateOutgoingContactRequests");
        return galdrClient.contactRequestGetOutgoing(currentUser.getAuthToken());
    }
    private Deferred fetchUserPermissions() throws Exception {

        Timber.d("updateUserPermissions");
        return galdrClient.userGetPermissions(currentUser.getAuthToken());
    }
    private Deferred fetchUserEnterprises() throws Exception {

        Timber.d("updateUserEnterprises");
        return galdrClient.userGetEnterprises(currentUser.getAuthToken());
    }
    private Deferred requestUserUnavailable(int sessionId, String reason) throws Exception {
        Timber.d("setUserUnavailable");
        return galdrClient.userSetUnavailable(currentUser.getAuthToken(), sessionId, reason);
    }
    private Deferred cancelUserUnavailableRemote() throws Exception {
        Timber.d("cancelUserUnavailable");
        return galdrClient.userCancelUnavailable(currentUser.getAuthToken());
    }
    private Deferred sendContactInviteRemote(final int contactId) throws Exception {
        Timber.d("sendContactInvite");
        return galdrClient.contactSendInvite(currentUser.getAuthToken(), contactId);
    }
    /**
     * Device requests use the login user's token and the id from Util.getDeviceId, which needs a
     * live context.
     */
    private Deferred setDevicePushIdRemote(final String pushId) throws Exception {
        return galdrClient.deviceSetPushId(loginUser.getAuthToken(), pushId, Util.getDeviceId(getContext()));
    }
    private Deferred deleteDevicePushIdRemote(final String pushId) throws Exception {
        return galdrClient.deviceDeletePushId(loginUser.getAuthToken(), pushId);
    }
    private Deferred unregisterConnectionRemote() throws Exception {
        Timber.d("andr-1274 unregisterConnection");
        return galdrClient.connUnregister(loginUser.getAuthToken(), Util.getDeviceId(getContext()));
    }
    private Deferred addCallTagsRemote(final String sessionId, final String[] tags) throws Exception {
        return galdrClient.callAddTags(currentUser.getAuthToken(), sessionId, tags);
    }
    private Deferred setCallTagsRemote(final String sessionId, final String[] tags) throws Exception {
        return galdrClient.callSetTags(currentUser.getAuthToken(), sessionId, tags);
    }
    private Deferred setCallRatingRemote(final String sessionId, final int stars) throws Exception {
        return galdrClient.callSetRating(currentUser.getAuthToken(), sessionId, stars);
    }
    private Deferred getCallCommentsRemote(final String sessionId) throws Exception {
        return galdrClient.callGetComments(currentUser.getAuthToken(), sessionId);
    }
    private Deferred addCallCommentRemote(final String sessionId, final String comment) throws Exception {
        return galdrClient.callAddComment(currentUser.getAuthToken(), sessionId, comment);
    }
    private Deferred addCallAttachmentRemote(final String sessionId,
                                             final String filename,
                                             final String name,
                                             final String contentType,
                                             final int length,
                                             final byte[] hunk) throws Exception {

        Timber.d("addCallAttachment");
        return galdrClient.callAddAttachment(currentUser.getAuthToken(), sessionId, filename, name, contentType, length, hunk);
    }
    private Deferred getCallTagsRemote(final String sessionId) throws Exception {

        return galdrClient.callGetTags(currentUser.getAuthToken(), sessionId);
    }
    /**
     * Without a default enterprise, the client's raiseError produces a failed Deferred instead of
     * sending a request.
     */
    private Deferred getEnterpriseCallTagsRemote() throws Exception {

        if (getDefaultEnterprise() != null) {
            return galdrClient.enterpriseGetCallTags(getDefaultEnterprise().getToken());
        } else {
            return galdrClient.raiseError(new Exception("no enterprise"));
        }
    }
    private Deferred getCallSurveyRemote(final String sessionId) throws Exception {
        return galdrClient.callGetSurvey(currentUser.getAuthToken(), sessionId);
    }
    /**
     * Expects a default enterprise; getPasswordPolicy checks for one before this runs.
     */
    private Deferred getPasswordPolicyRemote() throws Exception {
        return galdrClient.enterprisePasswordPolicy(getDefaultEnterprise().getToken());
    }
    private Deferred getEnterpriseInfoRemote(final String enterpriseToken) throws Exception {
        return galdrClient.enterpriseGetInfo(currentUser.getAuthToken(), enterpriseToken);
    }
    private Deferred getUserBrandingRemote(final int enterpriseId) throws Exception {
        return galdrClient.userGetBranding(enterpriseId);
    }
    private Deferred registerConnectionRemote() throws Exception {
        Timber.d("registerConnection");
        return galdrClient.connRegister(loginUser.getAuthToken(), Util.getDeviceId(getContext()));
    }
    private Deferred getEnterpriseContactsRemote(final String token,
                                                 final int currentPage,
                                                 final int perPage) throws Exception {

        return galdrClient.enterpriseGetContacts(currentUser.getAuthToken(), token, currentPage, perPage);
    }
    /**
     * Sends only the query, with no user token.
     */
    private Deferred getEnterpriseUsersRemote(final String query) throws Exception {
        return galdrClient.enterpriseGetUsers(query);
    }
    private Deferred getUserHelpSpaceUrlRemote() throws Exception {

        Timber.d("getUserHelpSpaceUrl");
        return galdrClient.userGetPersonalRoomUrl(currentUser.getAuthToken());
    }
    private Deferred recommendSyncAddressBookRemote(ArrayList<String> numbers) throws Exception {
        Timber.d("recommendSyncAddressBook");
        return galdrClient.recommendSyncAddressbook(currentUser.getAuthToken(), numbers);
    }
    private Deferred disclaimerAcceptRemote(boolean enabled) throws Exception {

        Timber.d("disclaimerAccept");
        return galdrClient.disclaimerAccept(currentUser.getAuthToken(), enabled);
    }
    private Deferred disclaimerAcceptMeetingRoomRemote(String url, boolean accepted) throws Exception {

        Timber.d("disclaimerAcceptForMeetingRoom");
        return galdrClient.disclaimerAcceptForMeetingRoom(currentUser.getAuthToken(), url, accepted);
    }
    private Deferred getDisclaimerRemote() throws Exception {

        Timber.d("disclaimerGet");
        return galdrClient.disclaimerGet(currentUser.getAuthToken());
    }
    private Deferred getDisclaimerMeetingRoomRemote(String url) throws Exception {

        Timber.d("disclaimerGetForMeetingRoom");
        return galdrClient.disclaimerGetForMeetingRoom(currentUser.getAuthToken(), url);
    }
    private Deferred setUserLocationRemote(String location) throws Exception {

        Timber.d("setUserLocation");
        return galdrClient.userSetLocation(currentUser.getAuthToken(), location);
    }
    private Deferred setUserNameRemote(String name) throws Exception {

        Timber.d("setUserName");
        return galdrClient.userSetName(currentUser.getAuthToken(), name);
    }
    private Deferred setUserUsernameRemote(String username) throws Exception {
        Timber.d("setUserUsername");
        return galdrClient.userSetUsername(currentUser.getAuthToken(), username);
    }
    private Deferred setUserPasswordRemote(String oldPassword, String newPassword) throws Exception {

        Timber.d("setUserPassword");
        return galdrClient.userSetPassword(currentUser.getAuthToken(), oldPassword, newPassword);
    }
    private Deferred setUserEmailRemote(String email) throws Exception {

        Timber.d("setUserEmail");
        return galdrClient.userSetEmail(currentUser.getAuthToken(), email);
    }
    private Deferred setUserPhoneRemote(String phone) throws Exception {

        Timber.d("setUserPhone");
        return galdrClient.userSetPhone(currentUser.getAuthToken(), phone);
    }
    private Deferred setUserStatusRemote(String status) throws Exception {

        Timber.d("setUserStatus");
        return galdrClient.userSetStatus(currentUser.getAuthToken(), status);
    }
    private Deferred setUserTitleRemote(String title) throws Exception {

        Timber.d("setUserTitle");
        return galdrClient.userSetTitle(currentUser.getAuthToken(), title);
    }
    private Deferred setUserOnCallRemote(boolean onCall) throws Exception {

        Timber.d("setUserOnCall");
        return galdrClient.userSetOnCall(currentUser.getAuthToken(), onCall);
    }
    private Deferred setUserAvatarRemote(byte[] newAvatar) throws Exception {

        Timber.d("setUserAvatar");
        return galdrClient.userSetAvatar(currentUser.getAuthToken(), newAvatar);
    }
    private Deferred favoriteContactRemote(final Serializable contactId, final boolean favorite) throws Exception {
        Timber.d("favoriteContact");
        return galdrClient.contactFavorite(currentUser.getAuthToken(), contactId, favorite);
    }
    private Deferred favoriteGroupRemote(final Serializable groupId, final boolean favorite) throws Exception {
        Timber.d("favoriteGroup");
        return galdrClient.groupFavorite(currentUser.getAuthToken(), groupId, favorite);
    }
    private Deferred deleteContactRemote(final Integer contactId) throws Exception {
        Timber.d("deleteContact");
        return galdrClient.contactDelete(currentUser.getAuthToken(), contactId);
    }
    private Deferred getUserWorkspacesRemote() throws Exception {

        return galdrClient.userGetWorkspaces(loginUser.getAuthToken());
    }
    private Deferred switchWorkspaceRemote(final int workspaceId) throws Exception {

        return galdrClient.workspaceSwitch(loginUser.getAuthToken(), workspaceId);
    }
    /**
     * The client takes the target before the message, the reverse of the order of
     * createContactRequest's parameters.
     */
    private Deferred createContactRequestRemote(String message, String contactRequest) throws Exception {
        Timber.d("createContactRequest");
        return galdrClient.contactRequestCreate(currentUser.getAuthToken(), contactRequest, message);
    }
    private Deferred updateContactRequestRemote(Serializable contactRequestId, ContactRequestAction action) throws Exception {
        Timber.d("updateContactRequest");
        return galdrClient.contactRequestUpdate(currentUser.getAuthToken(), contactRequestId, action);
    }
    private Deferred getLinkInfoRemote(final String link) throws Exception {
        return galdrClient.linkGetInfo(currentUser.getAuthToken(), link);
    }
    private Deferred sendLinkRemote(final String first,
                                    final String second,
                                    final String third,
                                    final String fourth,
                                    final String fifth,
                                    final String sixth) throws Exception {
        return galdrClient.linkSend(currentUser.getAuthToken(), first, second, third, fourth, fifth, sixth);
    }

    private Deferred runBlockRequest(final BasicBlock block) throws Exception {
        return galdrClient.runBlock(block);
    }
    private Deferred createLinkRequest(final LinkType linkType, final String linkString) throws Exception {
        return galdrClient.linkCreate(currentUser.getAuthToken(), linkType, linkString);
    }

    /**
     * Fails at once when there is no token. Otherwise it uploads the zipped log with this device's
     * id and attaches a TokenRefreshErrback, whose retry reruns this method with the same
     * arguments and so reads currentUser's token again.
     */
    private Deferred diagnosticUploadLogRemote(final String sessionToken, final byte [] zipped) {

        if (TextUtils.isEmpty(currentUser.getAuthToken())) {

            return galdrClient.raiseError(new Exception("no user to send diagnostic analytics"));

        } else {

            final Deferred diagnosticLogResponse = galdrClient.diagnosticUploadLogFile(currentUser.getAuthToken(),
                                                                                       Util.getDeviceId(getContext()),
                                                                                       sessionToken,
                                                                                       zipped);
            diagnosticLogResponse.addErrback(new TokenRefreshErrback(this,
                                                                     () -> retryDiagnosticFile(sessionToken, zipped),
                                                                     currentUser));
            return diagnosticLogResponse;
        }
    }
    /**
     * Retry hook for the log upload's error handler.
     */
    private Deferred retryDiagnosticFile(final String sessionToken, final byte [] zipped) throws Exception {
        return diagnosticUploadLogRemote(sessionToken, zipped);
    }

    /**
     * Same pattern as the log upload, for attribute maps.
     */
    private Deferred diagnosticAnalyticsRemote(final Map<String, Object> attributes) {

        if (TextUtils.isEmpty(currentUser.getAuthToken())) {

            return galdrClient.raiseError(new Exception("no user to send diagnostic analytics"));

        } else {

            // Sends a copy of the attributes, so the map held by the queued event is not the
            // object handed to the client.
            final Deferred diagnosticAnalyticsResponse = galdrClient.diagnosticAnalytics(currentUser.getAuthToken(), new HashMap<>(attributes));
            diagnosticAnalyticsResponse.addErrback(new TokenRefreshErrback(this,
                                                                           () -> retryDiagnosticMap(attributes),
                                                                           currentUser));
            return diagnosticAnalyticsResponse;
        }
    }
    private Deferred retryDiagnosticMap(final Map<String, Object> attributes) throws Exception {
        return diagnosticAnalyticsRemote(attributes);
    }
    private Deferred searchAllContactsRemote(final String search, final int page, final int perPage) throws Exception {

        return galdrClient.userSearchAllContacts(currentUser.getAuthToken(), search, page, perPage);
    }
    private Deferred searchUsersRemote(final String nameQuery, final int page) throws Exception {

        Timber.d("searchUsers");
        return galdrClient.searchUser(currentUser.getAuthToken(), nameQuery, page);
    }
    /**
     * Sends both the enterprise token and the user token. Without a default enterprise the result
     * fails with IllegalStateException.
     */
    private Deferred searchEnterpriseUsersRemote(final String nameQuery, final int page, final int perPage) throws Exception {

        if (currentUser.getDefaultEnterprise() != null) {
            return galdrClient.enterpriseSearchUsers(currentUser.getDefaultEnterprise().getToken(), currentUser.getAuthToken(), nameQuery, page, perPage);
        } else {
            return galdrClient.raiseError(new IllegalStateException("User doesn't belong to an enterprise."));
        }
    }
    private Deferred updateFavoriteOnCallGroupsRemote(final String search, final int page, final int perPage) throws Exception {

        Timber.d("updateFavoriteOnCallGroups");
        return galdrClient.userSearchOnCallGroupFavorites(currentUser.getAuthToken(), search, page, perPage);
    }
    private Deferred updateFavoriteContactsRemote(final String search, final int page, final int perPage) throws Exception {

        Timber.d("updateFavoriteContacts");
        return galdrClient.userSearchFavorites(currentUser.getAuthToken(), search, page, perPage);
    }

    private Deferred updateUserContactsRemote(final String search, final int page, final int perPage) throws Exception {

        Timber.d("updateUserContacts");
        return galdrClient.userGetContacts(currentUser.getAuthToken(), search, page, perPage);
    }
    private Deferred updateUserOnCallGroupsRemote(final String search, final int page, final int perPage) throws Exception {

        Timber.d("updateUserOnCallGroups");
        return galdrClient.userGetOnCallGroups(currentUser.getAuthToken(), search, page, perPage);
    }

    /**
     * Any result other than a GaldrSession means there is no pending call; the step yields true
     * and does nothing.
     */
    private Object handlePendingCall(final UserInterface user, final Object newSession) throws Exception {

        if (newSession instanceof GaldrSession) {
            Timber.d("andr-828!!!! got a pending call");
            final GaldrSession pendingSession = (GaldrSession) newSession;
            final User otherUser = pendingSession.getNextOtherUser(user.getId());
            // Builds the other user's id as a string, so 42 becomes "42"; with no other user the
            // id is empty. The profile and title are null and the topic is empty.
            final String otherUserId = otherUser != null ? otherUser.getId() + "" : "";
            forcedClientSessionVideoRequested(user.getId(),
                                              pendingSession.getId(),
                                              otherUserId,
                                              null,
                                              null,
                                              pendingSession.getToken(),
                                              "");
        }

        return true;
    }

    /**
     * Only CANCEL edits the local map; the server result is ignored.
     */
    private Object applyContactRequestUpdate(final ContactRequestAction action,
                                             final Serializable contactRequestId,
                                             final Object ignored) throws Exception {
        switch (action) {
            case CANCEL:
                currentUser.getOutgoingContactRequests().remove(contactRequestId);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rebuilds the incoming map from scratch, so requests missing from the server's list disappear
     * locally. Ids are keys, so when an id repeats the last request wins.
     */
    private Object handleContactRequests(final Object o) throws Exception {
        final ContactRequest[] requests = (ContactRequest[]) o;
        final HashMap<Serializable, ContactRequest> requestMap = new HashMap<>();
        for (ContactRequest request : requests) {
            requestMap.put(request.getId(), request);
        }
        currentUser.setIncomingContactRequests(requestMap);
        EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.INCOMING));
        return true;
    }

    private Object handleOutgoingRequests(final Object o) throws Exception {
        final ContactRequest[] requests = (ContactRequest[]) o;
        final HashMap<Serializable, ContactRequest> requestMap = new HashMap<>();
        for (ContactRequest request : requests) {
            requestMap.put(request.getId(), request);
        }
        currentUser.setOutgoingContactRequests(requestMap);
        EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.OUTGOING));
        return true;
    }

    /**
     * A null array leaves the existing list and posts nothing; otherwise the list is replaced, in
     * the server's order.
     */
    private Object handleRecentCalls(final Object o) throws Exception {
        final RecentCall[] calls = (RecentCall[]) o;
        if (calls != null) {
            final ArrayList<RecentCall> recentCalls = new ArrayList<>();
            Collections.addAll(recentCalls, calls);
            currentUser.setRecentCalls(recentCalls);
            EventBus.getDefault().post(new RecentCallsRefreshedEvent());
        }
        return true;
    }

    /**
     * Compares by identity with Boolean.FALSE: a FALSE result gives an empty set, and anything
     * else must be an Enterprise. The user's enterprises are replaced with a set of at most one
     * entry, keyed by its id, and OnEnterpriseUpdatedEvent is posted.
     */
    private Object handleEnterprises(Object o) throws Exception {

        final SparseArray<Enterprise> entSet = new SparseArray<>();

        if (o != Boolean.FALSE) {

            final Enterprise incoming = (Enterprise) o;
            entSet.put(incoming.getId(), incoming);
        }

        currentUser.setEnterprises(entSet);
        EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());
        return true;
    }

    private static Object applyPermissions(final Object[] permissions) throws Exception {
        // Reset first, so permissions missing from the new list are revoked. Each element must be
        // a String.
        HLPermissions.reset();
        for (Object o : permissions) {
            HLPermissions.enable((String) o);
        }

        EventBus.getDefault().post(new UserPermissionsUpdatedEvent());
        return true;
    }

    /**
     * These rethrow helpers pass the failure on unchanged, so the returned Deferred stays failed
     * for the caller. Each one casts the failure to Exception.
     */
    private static Object rethrowEnterpriseError(Throwable e) throws Exception {
        throw (Exception) e;
    }

    private static Object rethrowFailure(Throwable ignored2) throws Exception {
        throw (Exception)ignored2;
    }

    private static Object rethrowError(Throwable e) throws Exception {
        throw (Exception) e;
    }

    private static Object rethrowGeneric(Throwable e) throws Exception {
        throw (Exception) e;
    }

    private static Object rethrowPlain(Throwable e) throws Exception {
        throw (Exception) e;
    }

    private static Object rethrowAsIs(Throwable e) throws Exception {
        throw (Exception)e;
    }

    /**
     * Turns any failure into false.
     */
    private static Object suppressError(Throwable e) throws Exception {
        return false;
    }

    /**
     * Logs, prints the stack trace and rethrows a failure from the pending-call lookup.
     */
    private static Object logPendingCallError(final Throwable throwable) throws Exception {

        Timber.e(throwable, "error getting pending call");
        throwable.printStackTrace();
        throw (Exception) throwable;
    }

    /**
     * The page's entries replace the default enterprise's contacts. A missing default enterprise
     * raises NullPointerException, which is caught and ignored, so the result is still returned.
     */
    private Object handleEnterpriseContacts(final String query, Object o) throws Exception {
        final PaginatedResult result = (PaginatedResult) o;
        Timber.d("search got our enterprise contacts " + query + " results: " + result.getTotalEntries());

        try {
            currentUser.getDefaultEnterprise().setContacts(result.getEntries());
        } catch (NullPointerException npe) {
            // no default enterprise
        }

        return result;
    }

    private static Object logEnterpriseContactsError(Throwable e) throws Exception {
        Timber.e(e, "Error getting enterprise contacts");
        throw (Exception) e;
    }

    private static Object logOutgoingRequestsError(Throwable e) throws Exception {
        Timber.e(e, "Error updating outgoing contact requests");
        throw (Exception) e;
    }

    /**
     * Stores the URL, then asks for the help space session using the URL form that currentUser
     * derives for Galdr. The session's Deferred is returned as this step's result.
     */
    private Object handleHelpSpaceUrl(Object o) throws Exception {
        currentUser.setHelpSpaceUrl(getContext(), (String) o);
        final Deferred helpSpaceSession = createSessionForHelpSpace(currentUser.getHelpSpaceUrlForGaldr());
        helpSpaceSession.addBlocks(session -> applyHelpSpaceSession((GaldrSession) session), HLGaldrClient::logHelpSpaceError);
        return helpSpaceSession;
    }

    /**
     * Logs and returns false, so a failed help space session does not fail the URL fetch.
     */
    private static Object logHelpSpaceError(Throwable e) throws Exception {
        Timber.e("Error getting help space session");
        e.printStackTrace();
        return false;
    }

    /**
     * Clears the stored URL and posts the refresh event with the error, returning false instead of
     * rethrowing.
     */
    private Object handleHelpSpaceUrlError(Throwable e) throws Exception {

        currentUser.setHelpSpaceUrl(getContext(), "");
        EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent(e));

        return false;
    }

    /**
     * Saves the session id that isActiveSessionMyHelpSpace compares against.
     */
    private Object applyHelpSpaceSession(final GaldrSession session) throws Exception {
        Timber.d("setting help space session id to: %s", session.getId());
        currentUser.setHelpSpaceSessionId(session.getId());
        return session;
    }

    /**
     * Same as handleEnterpriseContacts: the entries replace the default enterprise's contacts, and
     * a missing enterprise is ignored.
     */
    private Object handleEnterpriseSearchResult(final String query, Object obj) throws Exception {

        final PaginatedResult result = (PaginatedResult) obj;
        Timber.d("search got enterprise users " + query + " results: " + result.getTotalEntries());

        try {
            currentUser.getDefaultEnterprise().setContacts(result.getEntries());
        } catch (NullPointerException npe) {
            // no default enterprise
        }

        return result;
    }

    private static Object logSearchEnterpriseUsersError(Throwable e) throws Exception {
        Timber.e(e, "Error getting enterprise users");
        throw (Exception)e;
    }

    private static Object logSearchContactsError(Throwable e) throws Exception {
        Timber.e(e, "Error searching all contacts");
        throw (Exception) e;
    }

    /**
     * These success handlers return their input unchanged, except passInteger, which returns the
     * contact id given to deleteContact.
     */
    private static Object passResult(Object o) throws Exception {
        return o;
    }

    private static Object passEnterpriseResult(Object o) throws Exception {
        return o;
    }

    private static Object castPaginatedResult(Object o) throws Exception {
        return (PaginatedResult) o;
    }

    private static Object passInteger(final Integer contactId, final Object ignored) throws Exception {
        return contactId;
    }

    /**
     * Posts the policy in PasswordPolicyRetrievedEvent and passes it on.
     */
    private static Object onPasswordPolicyLoaded(Object o) throws Exception {
        Timber.d("success getting password policy");
        EventBus.getDefault().post(new PasswordPolicyRetrievedEvent((PasswordPolicy) o));
        return o;
    }

    private static Object logPasswordPolicyError(Throwable throwable) throws Exception {
        Timber.e(throwable, "error getting password policy");
        throw (Exception)throwable;
    }

    private static Object passThroughDisclaimer(Disclaimer disclaimer) throws Exception {
        return disclaimer;
    }

    private static Object logDisclaimerFetchError(Throwable throwable) throws Exception {
        Timber.e(throwable, "error getting disclaimer");
        throw (Exception)throwable;
    }

    /**
     * Only an acceptance resumes authentication; the server result is returned as is.
     */
    private Object onDisclaimerAccepted(final boolean accepted, Object obj) throws Exception {

        if (accepted) {
            authManager.resumeAuthentication(false);
        }

        return obj;
    }

    private static Object logDisclaimerAcceptError(Throwable throwable) throws Exception {
        Timber.e(throwable, "error accepting disclaimer");
        throw (Exception)throwable;
    }
    /**
     * The profile handlers store the value the caller sent, not the server's response. Email,
     * status and username post no event; name, avatar, phone, title and location do.
     */
    private Object applyEmail(final String email, final Object applied) throws Exception {
        currentUser.setEmail(email);
        return true;
    }

    private Object applyStatus(String status, Object o) throws Exception {
        currentUser.setStatus(status);
        return true;
    }
    private Object applyName(String name, Object o) throws Exception {
        currentUser.setName(name);
        EventBus.getDefault().post(new NamedChangedEvent());
        return true;
    }
    private Object applyUsername(String userName, Object o) throws Exception {
        currentUser.setUsername(userName);
        return true;
    }
    private Object applyAvatar(Object o) throws Exception {
        currentUser.setAvatar((Avatar) o);
        EventBus.getDefault().post(new AvatarChangedEvent());
        return true;
    }
    private Object applyMobilePhone(String phone, Object o) throws Exception {
        currentUser.setMobilePhone(phone);
        EventBus.getDefault().post(new PhoneChangedEvent());
        return true;
    }
    private Object applyTitle(String title, Object o) throws Exception {
        currentUser.setTitle(title);
        EventBus.getDefault().post(new TitleChangedEvent());
        return true;
    }
    private Object applyLocation(String location, Object o) throws Exception {
        currentUser.setLocation(location);
        EventBus.getDefault().post(new LocationChangedEvent());
        return true;
    }
    /**
     * Puts the enterprise into the user's existing map, keeping its other entries, unlike
     * handleEnterprises.
     */
    private Object addEnterprise(Object o) throws Exception {

        final Enterprise enterprise = (Enterprise) o;
        currentUser.getEnterprises().put(enterprise.getId(), enterprise);
        return true;
    }
    /**
     * Posts UpdateUserInfoEvent carrying the error, then rethrows it.
     */
    private static Object onUserInfoError(Throwable throwable) throws Exception {
        EventBus.getDefault().post(new UpdateUserInfoEvent(throwable));
        throw (Exception) throwable;
    }
    private static Object passThroughObject(Object ignored) throws Exception {
        return ignored;
    }
    private static Object acceptRecommendation(Object ignored) throws Exception {
        return true;
    }

    private static Object passThroughResult(Object ignored) throws Exception {
        return ignored;
    }

    private static Object logMeetingDisclaimerError(Throwable throwable) throws Exception {
        Timber.e(throwable, "error getting disclaimer for meeting room.");
        throw (Exception)throwable;
    }

    private static Object logMeetingRoomDisclaimerError(Throwable throwable) throws Exception {
        Timber.e(throwable, "error accepting disclaimer for meeting room");
        throw (Exception)throwable;
    }

    /**
     * On success, posts FriendInvitedEvent without an error.
     */
    private static Object onFriendInvited(Object ignored) throws Exception {
        EventBus.getDefault().post(new FriendInvitedEvent());
        return true;
    }

    private static Object onFriendInviteError(Throwable throwable) throws Exception {
        EventBus.getDefault().post(new FriendInvitedEvent(throwable));
        throw (Exception)throwable;
    }

    private static Object onPasswordChanged(Object ignored) throws Exception {
        Timber.v("password changed");
        EventBus.getDefault().post(new PasswordChangedEvent());
        return true;
    }
    /**
     * These profile error handlers post their change event with the error and return false instead
     * of rethrowing.
     */
    private static Object logLocationError(Throwable e) throws Exception {
        Timber.e(e, "error changing location");
        EventBus.getDefault().post(new LocationChangedEvent(e));
        return false;
    }

    private static Object logNameError(Throwable e) throws Exception {
        Timber.e(e, "error changing name");
        EventBus.getDefault().post(new NamedChangedEvent(e));
        return false;
    }

    private static Object logPhoneError(Throwable e) throws Exception {
        Timber.e(e, "error changing phone");
        EventBus.getDefault().post(new PhoneChangedEvent(e));
        return false;
    }

    private static Object logTitleError(Throwable e) throws Exception {
        Timber.e(e, "error changing title");
        EventBus.getDefault().post(new TitleChangedEvent(e));
        return false;
    }

    private static Object logPasswordError(Throwable e) throws Exception {
        Timber.e(e, "error changing password");
        EventBus.getDefault().post(new PasswordChangedEvent(e));
        return false;
    }

    /**
     * Runs after unregistering: it stops the diagnostic pool, clears currentUser and the client's
     * user id, and marks the user NOT_AUTHENTICATED. Unlike shutdown, it keeps the client, the
     * connection status and loginUser.
     */
    private Object onLogout(Object ignored) throws Exception {
        shutdownExecutors();

        currentUser = HLUser.NULL_USER;

        // Passing null clears the user id held by the client.
        galdrClient.setUserId(null);

        authManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
        return true;
    }

    /**
     * Posts AvatarChangedEvent with the error and returns false.
     */
    private static Object onAvatarError(Throwable e) throws Exception {
        EventBus.getDefault().post(new AvatarChangedEvent(e));
        Timber.e(e, "error changing avatar");
        e.printStackTrace();
        return false;
    }

    /**
     * Discards the response and returns true.
     */
    private static Object acknowledge(Object ignored) throws Exception {
        return true;
    }

    private static Object onUnavailableCanceled(Object ignored) throws Exception {
        return true;
    }

    private static Object logCancelUnavailableError(Throwable e) throws Exception {
        Timber.e(e, "Error canceling unavailable");
        return false;
    }

    /**
     * Logs the login user's id together with the push id, then returns true.
     */
    private Object logDevicePushIdSet(final String devicePushId, Object response) throws Exception {
        Timber.d("device push id for contact: "+loginUser.getId()+" set: " + devicePushId);
        return true;
    }

    private static Object onDevicePushDeleted(Object ignored) throws Exception {
        Timber.d("andr-1274 deleteDevicePushId success");
        return true;
    }

    private static Object logDevicePushDeleteError(Throwable ignored) throws Exception {
        Timber.e(ignored, "andr-1274 deleteDevicePushId failure");
        throw (Exception)ignored;
    }

    private static Object logPushIdError(Throwable ignored) throws Exception {
        Timber.e(ignored, "error setting push id: ");
        ignored.printStackTrace();
        throw (Exception)ignored;
    }

    /**
     * Posts the result in OneTimeUseLinkInviteResultEvent and returns null.
     */
    private static Object onLinkSent(OneTimeUseLinkInviteResult result) throws Exception {
        EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(result));
        return null;
    }

    /**
     * Maps the failure to an error code and posts it with a null result. A code of zero or below,
     * for example 0 or -1, is replaced by GENERIC_EXCEPTION's code.
     */
    private static Object onLinkError(Throwable throwable) throws Exception {
        Timber.e(throwable);

        int errorCode = BallyhooExceptionDB.getErrorCode(throwable);

        if (errorCode <= 0) {
            errorCode = BallyhooExceptionDB.GENERIC_EXCEPTION.getCode();
        }

        EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(null, errorCode));
        return null;
    }

}
