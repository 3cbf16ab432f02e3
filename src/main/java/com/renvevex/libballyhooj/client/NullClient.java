/*
 * Implements both the GSS and the Galdr client interfaces with no connection behind them, so code
 * that holds a client can keep calling it. Nearly every request method hands out a Deferred from
 * newFailingDeferred. Such a Deferred is rejected timeoutMillis later on the single shared Timer
 * with IllegalStateException("Client is null"). raiseError and runBlock go through blockRunner, an
 * FnCommand over a cached thread pool, so their failure comes from a pool thread and not from the
 * timer. The void setup and lifecycle methods do nothing, and the class is reached through
 * getInstance, which builds the one instance on first use.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Arguments to every request method here are ignored. Results differ only in which path produces
 * the Deferred: the timer for most calls, or the executor for raiseError and runBlock.
 */
public class NullClient implements GssClientInterface, GaldrClientInterface {

    /**
     * Delay in milliseconds before newFailingDeferred fails its Deferred. With 3000 this happens
     * three seconds after the call.
     */
    private static final long timeoutMillis = 3000;

    /**
     * One java.util.Timer serves all failing Deferreds. Its tasks run one at a time on a single
     * background thread, so a slow errback on one rejection delays the rejections scheduled after
     * it.
     */
    private Timer timer = new Timer();

    /**
     * A cached pool creates threads on demand and reuses idle ones. In this class it is used only
     * through blockRunner.
     */
    public ExecutorService executor;
    /**
     * raiseError and runBlock run their blocks through this FnCommand, so their Deferreds settle
     * from the executor's threads.
     */
    public FnCommand blockRunner;

    /**
     * The instance stays null until the first getInstance call creates it.
     */
    private static NullClient instance;
    /**
     * The constructor is private, so getInstance is the only way to obtain a NullClient. Each
     * construction starts a new thread pool and FnCommand.
     */
    private NullClient() {
        executor = Executors.newCachedThreadPool();
        blockRunner = new FnCommand(executor);
    }

    /**
     * Returns the Deferred at once and fails it once timeoutMillis has passed, on the timer
     * thread. Errbacks the caller adds before then receive that failure.
     */
    private Deferred newFailingDeferred() {
        // The Deferred is created unresolved here; only the scheduled task below settles it.
        final Deferred d = new Deferred();
        // schedule with a single delay runs the task once: a call at time T is rejected at about T
        // plus 3000 ms, and nothing repeats.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fires the Deferred with IllegalStateException("Client is null"), so the
                // caller's errbacks in the chain receive that exception.
                d.reject(new IllegalStateException("Client is null"));
            }
        }, timeoutMillis);
        // The Deferred is returned before the task fires, so callers can attach callbacks and
        // errbacks synchronously without missing the rejection.
        return d;
    }

    /**
     * On first use this builds the instance, which in turn creates the pool and FnCommand; later
     * calls return the same object.
     */
    public static NullClient getInstance() {
        if (instance == null) {
            instance = new NullClient();
        }
        return instance;
    }

    @Override
    public Deferred anonymousAuthenticate(String device_id) {
        return newFailingDeferred();
    }

    /**
     * authenticate appears in GaldrClientInterface only as userAuthenticate, so this override
     * satisfies GssClientInterface. Like the other calls, it fails after the delay.
     */
    @Override
    public Deferred authenticate(String email, String password, String device_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callAddAttachment(String tenant_id, String guid, String user_id, String display_name, String file_type, int file_size, byte[] file_data) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callAddComment(String tenant_id, String user_id, String comment) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callAddTags(String tenant_id, String user_id, String[] tags) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callGetComments(String caller_id, String call_guid) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callGetSurvey(String user_id, String company_id) {
        return null;
    }

    @Override
    public Deferred callGetTags(String tenant_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callSetRating(String tenant_id, String user_id, int rating) {
        return newFailingDeferred();
    }

    @Override
    public Deferred callSetTags(String tenant_id, String user_id, String[] tags) {
        return newFailingDeferred();
    }

    /**
     * castCommand and checkPendingCall come from GssClientInterface, since GaldrClientInterface
     * declares neither.
     */
    @Override
    public Deferred castCommand(String session_id, String name, Object[] args) {
        return newFailingDeferred();
    }

    @Override
    public Deferred checkPendingCall(String session_id) {
        return newFailingDeferred();
    }

    /**
     * NullClient never opens a stream, so there is nothing to close and the method returns at
     * once.
     */
    @Override
    public void closeAllStreams() {

    }

    @Override
    public Deferred connPing() {
        return newFailingDeferred();
    }

    /**
     * Several parameter names in this class differ from the interface's, for example push_id here
     * against the interface's token. Java binds by position, and the arguments are ignored anyway.
     */
    @Override
    public Deferred connRegister(String push_id, String push_id_type) {
        return newFailingDeferred();
    }

    @Override
    public Deferred connUnregister(String push_id, String push_id_type) {
        return newFailingDeferred();
    }

    /**
     * The Serializable contact id is accepted as is, with no check of its type or value.
     */
    @Override
    public Deferred contactDelete(String user_id, Serializable contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactFavorite(String user_id, Serializable contact_id, boolean value) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactRequestCreate(String user_id, String contact_id, String text) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactRequestGetIncoming(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactRequestGetOutgoing(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactRequestUpdate(String user_id, Serializable requestid, ContactRequestAction action) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactSendInvite(String caller_id, int contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactTag(String user_id, Serializable contact_id, String tag) {
        return newFailingDeferred();
    }

    @Override
    public Deferred contactUntag(String user_id, Serializable contact_id, String tag) {
        return newFailingDeferred();
    }

    @Override
    public Deferred deviceDeletePushId(String action, String push_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred deviceSetPushId(String action, String push_id, String push_id_type) {
        return newFailingDeferred();
    }

    @Override
    public Deferred deviceSetState(String state) {
        return newFailingDeferred();
    }

    /**
     * The analytics event map is neither read nor kept, so no analytics are recorded.
     */
    @Override
    public Deferred diagnosticAnalytics(String user_id, HashMap<String, Object> event) {
        return newFailingDeferred();
    }

    /**
     * The log file bytes are dropped, and the Deferred fails on the usual timer schedule.
     */
    @Override
    public Deferred diagnosticUploadLogFile(String encoded_user_id, String subject, String message, byte[] data) {
        return newFailingDeferred();
    }

    @Override
    public Deferred disclaimerAccept(String user_id, boolean accept) {
        return newFailingDeferred();
    }

    @Override
    public Deferred disclaimerAcceptForMeetingRoom(String user_id, String room_id, boolean accept) {
        return newFailingDeferred();
    }

    @Override
    public Deferred disclaimerGet(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred disclaimerGetForMeetingRoom(String user_id, String room_id) {
        return newFailingDeferred();
    }

    /**
     * documentEnter and the document calls below belong to GssClientInterface and fail like the
     * Galdr calls.
     */
    @Override
    public Deferred documentEnter(String resource_id, Integer page) {
        return newFailingDeferred();
    }

    @Override
    public Deferred documentExit(String resource_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred documentPageReady(String session_id, String resource_id, Integer page) {
        return newFailingDeferred();
    }

    @Override
    public Deferred documentSetMarkupMode(String session_id, String resource_id, Integer page) {
        return newFailingDeferred();
    }

    @Override
    public Deferred documentSetNavigationMode(String session_id, String resource_id) {
        return newFailingDeferred();
    }

    /**
     * The InputStream is never read or closed here, so closing it stays the caller's job.
     */
    @Override
    public Deferred documentUploadPage(String session_id, String resource_id, Integer page, InputStream filename) {
        return newFailingDeferred();
    }

    @Override
    public Deferred enterpriseGetCallTags(String public_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred enterpriseGetContacts(String public_id, String user_id, int offset, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred enterpriseGetInfo(String user_id, String public_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred enterpriseGetUsers(String public_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred enterprisePasswordPolicy(String public_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred enterpriseSearchUsers(String user_id, String public_id, String domain_id, int cid, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred getLinkDataCenter(String user_id, String link_id) {
        return null;
    }

    @Override
    public Deferred getRecordingSettings(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred getResource(String session_id, String resource_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred getResources(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred getSessionHostId(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred getSessionOrganizerId(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred getState(String state_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred groupFavorite(String user_id, Serializable group_id, boolean value) {
        return newFailingDeferred();
    }

    @Override
    public Deferred info(String session_id) {
        return newFailingDeferred();
    }

    /**
     * None of the eight join arguments, including the token and the options map, is read or
     * stored.
     */
    @Override
    public Deferred join(String resource_id, String host_id, Integer[] participant_ids, String connection_id, Map<String, Object> options, String token, String user_id, String device_id) {
        return newFailingDeferred();
    }

    /**
     * The direct-stream calls fail on the timer path like all other requests, even though
     * closeAllStreams does nothing.
     */
    @Override
    public Deferred joinDirectStream(String stream_id, String command) {
        return newFailingDeferred();
    }

    @Override
    public Deferred leave(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred leaveDirectStream(String stream_id, String command) {
        return newFailingDeferred();
    }

    @Override
    public Deferred linkCreate(String user_id, LinkType type, String link_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred linkGetInfo(String user_id, String link_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred linkSend(String user_id, String to_name, String to_email, String subject, String message, String caller_id, String link_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred participantEndCall(String session_id) {
        return null;
    }

    @Override
    public Deferred participantMute(String session_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred participantRemove(String session_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred participantSetCoHost(String session_id, String user_id, Boolean enabled) {
        return newFailingDeferred();
    }

    @Override
    public Deferred participantSetHost(String session_id, String user_id) {
        return newFailingDeferred();
    }

    /**
     * error is final so the anonymous BasicBlock can capture it. The block does nothing but throw
     * that exception, and callers chain on the Deferred that blockRunner.execute returns.
     */
    @Override
    public Deferred raiseError(final Exception error) {
        return blockRunner.execute(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                throw error;
            }
        });
    }

    @Override
    public Deferred receptionAccept(String session_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred receptionJoin(String session_id, String user_id, String device_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred receptionList(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred receptionReject(String session_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred recommendSyncAddressbook(String user_id, ArrayList<String> contact_phones) {
        return newFailingDeferred();
    }

    @Override
    public Deferred requestDirectStream(String stream_id, String command) {
        return newFailingDeferred();
    }

    /**
     * The given block is never run. runBlock routes an IllegalStateException with the same "Client
     * is null" message through raiseError, so the failure comes from the executor rather than
     * after the timer delay.
     */
    @Override
    public Deferred runBlock(BasicBlock fn) {
        return raiseError(new IllegalStateException("Client is null"));
    }


    @Override
    public Deferred searchUser(String query, String campaign, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sendCommand(String key, String command, Object[] args) {
        return newFailingDeferred();
    }

    /**
     * Neither the args array nor the stream is touched, and the stream stays open for the caller
     * to close.
     */
    @Override
    public Deferred sendDirectStream(String stream_id, String command, Object[] args, InputStream filename, Integer size) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sendVideoStreamId(String session_id, String stream_id) {
        return newFailingDeferred();
    }

    /**
     * The video request calls fail after the delay, so no session callback ever follows from them.
     */
    @Override
    public Deferred sessionAcceptVideoRequest(String sessionid, String contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionAddUser(String session_id, String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionCancelVideoRequest(String session_id, String contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionClearPin(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionCreate(String caller_id, String[] contact_ids) {
        return null;
    }

    @Override
    public Deferred sessionCreateWithContact(String client_id, int contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionDeclineVideoRequest(String sessionid, String contact_id, int code, String message) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGeneratePin(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetById(String user_id, String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetGssSessionAuth(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetHelp(String contact_id, int offset, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetPersonalRoomFor(String user_id, String contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetRecent(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetRecentCalls(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionGetWithUsers(String user_id, String[] target_ids) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionLeave(String session_id) {
        return newFailingDeferred();
    }

    /**
     * The group invite's start and end values arrive by position as the interface's from and to,
     * and both are ignored.
     */
    @Override
    public Deferred sessionSendGroupInvite(String session_id, String group_id, int start, int end) {
        return newFailingDeferred();
    }

    /**
     * Arguments arrive by position in the interface's order, so the second through fifth values
     * are the interface's name, mobile, email and caller_id, whatever the names used here; none of
     * them is read.
     */
    @Override
    public Deferred sessionSendThirdPartyInvite(String session_id, String name, String caller_id, String phone_number, String email, String mode) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionSendVideoRequest(String session_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred sessionVideoInviteWithContact(String from_user_id, String name, String company, int phone_number) {
        return newFailingDeferred();
    }

    /**
     * The delegate is not stored, so no GaldrClientDelegate callback is ever made from this class.
     */
    @Override
    public void setDelegate(GaldrClientDelegate del) {

    }

    /**
     * The GSS delegate is dropped the same way, so no GSS events are delivered either.
     */
    @Override
    public void setGssClientDelegate(GssClientDelegate del) {

    }

    @Override
    public Deferred setRecordingSettings(String session_id, Boolean enable_recording) {
        return newFailingDeferred();
    }

    /**
     * The user id is discarded, and later calls behave the same whatever id was set.
     */
    @Override
    public void setUserId(Serializable user_id) {

    }

    /**
     * stop changes no state: the timer and executor stay usable, so requests after stop still fail
     * on the same schedule.
     */
    @Override
    public void stop() {

    }

    @Override
    public Deferred telestrationClearAll(String caller_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred telestrationUndo(String key) {
        return newFailingDeferred();
    }

    /**
     * The batch list is not read, so an empty or null list gives the same failure as a full one.
     */
    @Override
    public Deferred updateBatchState(String resource_id, List<GssStateCommand> updates) {
        return newFailingDeferred();
    }

    @Override
    public Deferred updateState(String resource_id, GssStateCommand update) {
        return newFailingDeferred();
    }

    /**
     * The upload stream and conversion_quality are ignored, and the stream is not closed here.
     */
    @Override
    public Deferred uploadResource(String resource_id, String name, String conversion_quality, InputStream filename) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userAuthenticate(String username, String password, String device_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userCancelUnavailable(String contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userExchangeToken(String token, String device_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetBranding(int enterprise_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetContact(String user_id, int contact_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetContacts(String contact_id, String query, int offset, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetEnterprises(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetInfo(String user_id) {
        return newFailingDeferred();
    }

    /**
     * The third and fourth values arrive by position in the interface's offset, limit order, even
     * though this method names them limit and offset; neither is used.
     */
    @Override
    public Deferred userGetOnCallGroups(String route_num, String query, int limit, int offset) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetPermissions(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetPersonalRoomUrl(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userGetWorkspaces(String user_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userPasswordPolicy() {
        return newFailingDeferred();
    }

    @Override
    public Deferred userRefreshToken(String token, String device_id) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userResendConfirmation(String username) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userResetPassword(String username) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSearchAllContacts(String user_id, String query, int offset, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSearchFavorites(String user_id, String query, int offset, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSearchOnCallGroupFavorites(String user_id, String query, int offset, int limit) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetAvatar(String user_id, byte[] avatar) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetEmail(String user_id, String email) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetLocation(String user_id, String location) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetName(String user_id, String full_name) {
        return newFailingDeferred();
    }

    /**
     * The first argument is what the interface calls type, and the boolean is its on_call flag.
     * Neither is read.
     */
    @Override
    public Deferred userSetOnCall(String user_id, boolean action) {
        return newFailingDeferred();
    }

    /**
     * By position the second argument is the interface's old_password and the third its
     * new_password, whatever the names here.
     */
    @Override
    public Deferred userSetPassword(String user_id, String new_password, String old_password) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetPhone(String user_id, String phone) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetStatus(String action, String softphone) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetTitle(String user_id, String title) {
        return newFailingDeferred();
    }

    /**
     * The first argument is the interface's actions string, and duration may be null because it is
     * a boxed Integer. Neither affects the outcome.
     */
    @Override
    public Deferred userSetUnavailable(String contact_id, Integer duration, String reason) {
        return newFailingDeferred();
    }

    @Override
    public Deferred userSetUsername(String user_id, String username) {
        return newFailingDeferred();
    }

    /**
     * This is the last Galdr request, and like the others it ignores its arguments and fails
     * timeoutMillis after the call.
     */
    @Override
    public Deferred workspaceSwitch(String user_id, int w_id) {
        return newFailingDeferred();
    }
}
