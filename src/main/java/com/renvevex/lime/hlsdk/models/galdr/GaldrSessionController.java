/*
 * Exposes the session operations as authenticated backend calls and handles the session
 * notifications that arrive from the server. Each public request method wraps a private request*
 * method in an AuthenticatedCall and attaches handlers that log results or post events on the
 * default EventBus. The clientSession* handlers first check the client's AuthenticationManager,
 * either for authentication or for the disclaimer check. They then either forward a built event to
 * the client state or update the current user's recent-session map. That map is replaced wholesale
 * by storeRecentSessions, added to by clientSessionCreated and patched by updateClientSession.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class GaldrSessionController {
	/**
	 * Every backend call, authentication check, current-user lookup and client-state notification
	 * goes through this client, which is set once in the constructor.
	 */
	private final HLGaldrClient client;

	public GaldrSessionController(HLGaldrClient client) {
		this.client = client;
	}

	// Gives the anonymous callbacks access to the controller's client.
	public static HLGaldrClient getClient(GaldrSessionController controller) {
		return controller.client;
	}

	/**
	 * Creates a session with one contact by numeric id. On success the response passes through
	 * unchanged, and the session is recorded separately by clientSessionCreated. On failure an
	 * OnSessionCreatedBallyhooEvent carrying the error is posted and the error is rethrown.
	 */
	public Deferred createSessionWithContact(final int contactId) {
		Deferred d = new AuthenticatedCall(client, () -> requestCreateWithContact(contactId), client.getCurrentUser(), true).call();
		d.addBlocks(response -> logSessionCreatedBatch(response), GaldrSessionController::onSessionCreateFailed);
		return d;
	}

	/**
	 * Wraps the single id in a one-element array, so it takes the same request, logging and
	 * failure event as createGroupSession.
	 */
	public Deferred createSession(String userId) {
		final String[] strings = {userId};
		return createGroupSession(strings);
	}

	public Deferred acceptVideoRequest(String sessionId, String reqId) {
		return new AuthenticatedCall(client, () -> requestAcceptVideoRequest(sessionId, reqId), client.getCurrentUser()).call();
	}

	/**
	 * contact is never sent to the backend; it only labels the VideoInviteResultEvent posted on
	 * success or failure so listeners can match the result to this invite.
	 */
	public Deferred inviteToGroup(String sessionId, String contactName, int contactId, String contact) {
		Deferred d = new AuthenticatedCall(client, () -> requestVideoInviteWithContact(sessionId, contactName, contactId), client.getCurrentUser()).call();
		d.addBlocks(response -> postVideoInviteSuccess(contact, response), error -> GaldrSessionController.postVideoInviteFailure(contact, error));
		return d;
	}

	public Deferred declineVideoRequest(String galdrSessionId, String reqId, NoAnswerReason reason, String meta) {
		return new AuthenticatedCall(client, () -> requestDeclineVideoRequest(galdrSessionId, reqId, reason, meta), client.getCurrentUser()).call();
	}

	/**
	 * Same success and failure handling as createSessionWithContact, but through the second pair
	 * of static handlers, so the two paths can be changed independently.
	 */
	public Deferred createGroupSession(final String[] userIds) {
		Deferred d = new AuthenticatedCall(client, () -> requestCreateSession(userIds), client.getCurrentUser(), true).call();
		d.addBlocks(response -> logSessionCreated(response), GaldrSessionController::onSessionCreateError);
		return d;
	}

	/**
	 * The decline reaches client state only after the disclaimer check has passed; otherwise it is
	 * dropped without a log. noName carries the decliner's display name as resolved by
	 * clientSessionVideoRequestDeclined.
	 */
	public void notifyVideoRequestDeclined(Serializable userId, String sessionId, String declinerId, String noName, String requestId, int noCode, String noMsg) {
		if (client.getAuthenticationManager().isPassedDisclaimerCheck()) {
			SessionVideoRequestDeclinedEvent e = new SessionVideoRequestDeclinedEvent(userId, sessionId, declinerId, noName, requestId, noCode, noMsg);
			client.getClientState().onSessionVideoRequestDeclined(e);
		}
	}

	/**
	 * Ignored unless authenticated. When the requester is the current user, the name and avatar
	 * come from the current user's profile and override the passed values. Otherwise an empty
	 * requesterName becomes the localized anonymous_user string.
	 */
	public void notifyForcedVideoRequest(Serializable userId, String galdrSessionId, String requesterId, String requesterName, String avatarUrl, String token, String msg) {
		Timber.d("forcedClientSessionVideoRequested");
		if (!client.getAuthenticationManager().isAuthenticated()) return;

		Timber.d("my id: " + client.getCurrentUser().getId() + " userId: " + userId + " requesterId: " + requesterId);

		// Compared as strings because requesterId arrives as a String; TextUtils.equals also
		// treats two nulls as equal.
		if (!TextUtils.equals(requesterId, String.valueOf(client.getCurrentUser().getId()))) {
			requesterName = TextUtils.isEmpty(requesterName) ? client.getContext().getString(R.string.anonymous_user) : requesterName;
			avatarUrl = TextUtils.isEmpty(avatarUrl) ? avatarUrl : avatarUrl;
		} else {
			requesterName = client.getCurrentUser().getName();
			avatarUrl = client.getCurrentUser().getAvatar().getUrl();
		}

		receivedVideoRequest(userId, galdrSessionId, msg, requesterId, requesterName, avatarUrl, token);
	}

	/**
	 * Nothing is stored and false is returned until the disclaimer check passes. Insertion is
	 * keyed by session id, so a session with an id already in the map replaces the earlier entry.
	 */
	public boolean clientSessionCreated(Serializable userId, GaldrSession session) {
		Timber.d(">>>>>>> clientSessionCreated: %s", session.getId());
		if (!client.getAuthenticationManager().isPassedDisclaimerCheck()) return false;

		client.getCurrentUser().getRecentGaldrSessions().put(session.getId(), session);
		return true;
	}

	/**
	 * Only logs. The result of the disclaimer check is not used, the recent-session map is left as
	 * it is, and the method returns false every time.
	 */
	public boolean clientSessionRemoved(Serializable userId, String galdrSessionId) {
		Timber.d("clientSessionRemoved");
		client.getAuthenticationManager().isPassedDisclaimerCheck();
		return false;
	}

	public boolean clientSessionVideoRequestAccepted(Serializable userId, String galdrSessionId, String reqId) {
		Timber.d("clientSessionVideoRequestAccepted");
		if (!client.getAuthenticationManager().isAuthenticated()) return false;

		client.getClientState().onSessionVideoRequestAccepted(new SessionVideoRequestAcceptedEvent(userId, galdrSessionId, reqId));
		return true;
	}

	/**
	 * requestId is received but not forwarded; the event carries only the user, session and
	 * canceller ids.
	 */
	public boolean clientSessionVideoRequestCanceled(Serializable userId, String galdrSessionId, String cancelerId, String requestId) {
		Timber.d("andr-2078 clientSessionVideoRequestCanceled canceler Id: %s, myId: %s", cancelerId, client.getCurrentUser().getId());
		if (!client.getAuthenticationManager().isAuthenticated()) return false;

		client.getClientState().onSessionVideoRequestCanceled(new SessionVideoRequestCanceledEvent(userId, galdrSessionId, cancelerId));
		return true;
	}

	/**
	 * Resolves the decliner's display name before notifying. For "-5" the lookup is skipped and
	 * "User" is used at once. For "42", contact 42 is fetched and its name is used, with "User" as
	 * the fallback if the fetch fails. For "abc" the parse fails, the error is logged and no
	 * notification is sent. True is returned in every case after authentication.
	 */
	public boolean clientSessionVideoRequestDeclined(Serializable userId, String galdrSessionId, String declinerId, String requestId, int noCode, String noMsg) {
		Timber.d("clientSessionVideoRequestDeclined");
		if (!client.getAuthenticationManager().isAuthenticated()) return false;

		try {
			final int declinerIdInt = Integer.parseInt(declinerId);
			if (declinerIdInt < 0) {
				notifyVideoRequestDeclined(userId, galdrSessionId, declinerId, "User", requestId, noCode, noMsg);
				return true;
			}

			// The notification happens in these handlers, which may run after this method has
			// already returned true.
			client.getContact(declinerIdInt).addBlocks(new Callback<BriefContact>() {
				@Override
				public Object cb(BriefContact v) throws Exception {
					notifyVideoRequestDeclined(userId, galdrSessionId, declinerId, v.getName(), requestId, noCode, noMsg);
					return true;
				}
			}, new Errback() {
				@Override
				public Object eb(Throwable e) throws Exception {
					notifyVideoRequestDeclined(userId, galdrSessionId, declinerId, "User", requestId, noCode, noMsg);
					return false;
				}
			});
		} catch (NumberFormatException nfe) {
			Timber.e(nfe, "declinerId is not an integer.");
		}
		return true;
	}

	/**
	 * The requester's id, name and avatar all come from briefContact. If reading the name or
	 * avatar throws NullPointerException or NumberFormatException, the name falls back to
	 * anonymous_user.
	 */
	public boolean clientSessionVideoRequested(Serializable userId, String galdrSessionId, String token, String msg, BriefContact briefContact) {
		Timber.d("andr-2090 clientSessionVideoRequested");
		if (!client.getAuthenticationManager().isAuthenticated()) {
			Timber.d("clientSessionVideoRequested not today");
			return false;
		}

		// Starts as null so that a failed read leaves the request without an avatar.
		String requesterAvatarUrl = null;
		String requesterName;
		Timber.d("my id: " + client.getCurrentUser().getId() + " userId: " + userId);
		try {
			requesterName = briefContact.getName();
			requesterAvatarUrl = briefContact.getAvatarUrl();
		} catch (NumberFormatException | NullPointerException e) {
			requesterName = client.getContext().getString(R.string.anonymous_user);
		}

		receivedVideoRequest(userId, galdrSessionId, msg, String.valueOf(briefContact.getId()), requesterName, requesterAvatarUrl, token);

		return true;
	}

	/**
	 * Replaces the current user's whole recent-session map with the list the server returns. On
	 * failure ignoreError returns false instead of rethrowing, and the existing map stays as it
	 * is.
	 */
	public Deferred refreshRecentSessions() {
		Deferred d = new AuthenticatedCall(client, () -> requestRecentSessions(), client.getCurrentUser(), true).call();
		d.addBlocks(response -> storeRecentSessions(response), GaldrSessionController::ignoreError);
		return d;
	}

	/**
	 * The success handler only logs and returns the response unchanged. The error handler logs and
	 * rethrows, so callers still see the failure.
	 */
	public Deferred getHelp(final int taskType, final int targetType) {
		Deferred d = new AuthenticatedCall(client, () -> requestHelp(taskType, targetType), client.getCurrentUser()).call();
		d.addBlocks(new Callback<GetHelpResponse407>() {
			@Override
			public GetHelpResponse407 cb(GetHelpResponse407 v) throws Exception {
				Timber.d("andr-1405 got requestInfo");
				return v;
			}
		}, new Errback() {
			@Override
			public Object eb(Throwable e) throws Exception {
				Timber.e(e, "andr-1405 error getting help");
				throw ((Exception) e);
			}
		});
		return d;
	}

	public Deferred getPersonalRoom(final String helpSpaceUrl) {
		return new AuthenticatedCall(client, () -> requestPersonalRoom(helpSpaceUrl), client.getCurrentUser()).call();
	}

	/**
	 * The success handler passes the map through untouched; only failures are logged before they
	 * are rethrown.
	 */
	public Deferred sendGroupInviteResult(String sessionId, int taskType, int targetType) {
		Deferred d = new AuthenticatedCall(client, () -> requestGroupInvite(sessionId, taskType, targetType), client.getCurrentUser()).call();
		d.addBlocks(new Callback<Map<String, Object>>() {
			@Override
			public Map<String, Object> cb(Map<String, Object> v) throws Exception {
				return v;
			}
		}, new Errback() {
			@Override
			public Object eb(Throwable e) throws Exception {
				Timber.e(e, "fwd - error sending session_send_group_invite");
				throw ((Exception) e);
			}
		});
		return d;
	}

	public Deferred cancelVideoRequest(String galdrSessionId, String reqId) {
		return new AuthenticatedCall(client, () -> requestCancelVideoRequest(galdrSessionId, reqId), client.getCurrentUser()).call();
	}

	/**
	 * Both outcomes are reported as a OneTimeUseLinkInviteResultEvent. On failure the event has a
	 * null result and an error code. The code from BallyhooExceptionDB.getErrorCode is kept only
	 * if it is greater than zero, so 12 stays 12, while 0 or -3 becomes GENERIC_EXCEPTION's code.
	 * The errback returns null rather than rethrowing.
	 */
	public Deferred sendThirdPartyInvite(String galdrSessionId, String contact, String interactionType, String type, String countryCode) {
		Deferred d = new AuthenticatedCall(client, () -> requestThirdPartyInvite(galdrSessionId, contact, interactionType, type, countryCode), client.getCurrentUser(), true).call();
		d.addBlocks((OneTimeUseLinkInviteResult result) -> postOneTimeUseLinkInviteResult(result), new Errback() {
			@Override
			public Object eb(Throwable e) throws Exception {
				EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(null,
						Optional.of(BallyhooExceptionDB.getErrorCode(e))
								.filter(code -> isPositive(code))
								.orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode())));
				return null;
			}

			private boolean isPositive(Integer x) {
				return x > 0;
			}
		});
		return d;
	}

	/**
	 * Only the user list and the video-active flag are copied onto the stored session. A session
	 * id not already in the recent map is ignored rather than added, and true is still returned
	 * once the disclaimer check passes.
	 */
	public boolean updateClientSession(Serializable userId, GaldrSession updatedSess) {
		if (!client.getAuthenticationManager().isPassedDisclaimerCheck()) return false;

		final GaldrSession session = client.getCurrentUser().getRecentGaldrSessions().get(updatedSess.getId());
		if (session != null) {
			session.setUsers(updatedSess.getUsers());
			session.setVideoActive(updatedSess.isVideoActive());
		}
		return true;
	}

	public Deferred getGssSessionAuth(String sessionToken) {
		return new AuthenticatedCall(client, () -> requestGssSessionAuth(sessionToken), client.getCurrentUser()).call();
	}

	/**
	 * If the fetched session's id is not in client.getRecentGaldrSessions(), a
	 * refreshRecentSessions call is started to reload the map. It is not awaited, and the response
	 * is returned either way. No error handler is attached here.
	 */
	public Deferred getSessionById(String sessionId) {
		Deferred d = new AuthenticatedCall(client, () -> requestSessionById(sessionId), client.getCurrentUser()).call();
		d.addCallback(new Callback<GaldrSession>() {
			@Override
			public GaldrSession cb(GaldrSession response) throws Exception {
				if (!getClient(GaldrSessionController.this).getRecentGaldrSessions().containsKey(response.getId())) {
					refreshRecentSessions();
				}
				return response;
			}
		});
		return d;
	}

	public Deferred addUser(String sessionId, String contactId) {
		return new AuthenticatedCall(client, () -> requestAddUser(sessionId, contactId), client.getCurrentUser()).call();
	}

	public Deferred leaveSession(String sessionId) {
		return new AuthenticatedCall(client, () -> requestLeaveSession(sessionId), client.getCurrentUser()).call();
	}

	public Deferred sendVideoRequest(final String sessionId) {
		return new AuthenticatedCall(client, () -> requestSendVideoRequest(sessionId), client.getCurrentUser()).call();
	}

	//region backend requests

	private Deferred requestRecentSessions() throws Exception {
		Timber.d("updateRecentSessions");
		return client.getGaldrClient().sessionGetRecent(client.getCurrentUser().getAuthToken());
	}

	private Deferred requestHelp(int taskType, int targetType) throws Exception {
		return client.getGaldrClient().sessionGetHelp(client.getCurrentUser().getAuthToken(), taskType, targetType);
	}

	private Deferred requestGroupInvite(String sessionId, int taskType, int targetType) throws Exception {
		return client.getGaldrClient().sessionSendGroupInvite(client.getCurrentUser().getAuthToken(), sessionId, taskType, targetType);
	}

	private Deferred requestVideoInviteWithContact(String sessionId, String contactName, int id) throws Exception {
		Timber.d("sessionVideoInviteWithContact");
		return client.getGaldrClient().sessionVideoInviteWithContact(client.getCurrentUser().getAuthToken(), sessionId, contactName, id);
	}

	private Deferred requestThirdPartyInvite(String galdrSessionId, String contact, String interactionType, String type, String countryCode) throws Exception {
		return client.getGaldrClient().sessionSendThirdPartyInvite(client.getCurrentUser().getAuthToken(), galdrSessionId, contact, interactionType, type, countryCode);
	}

	private Deferred requestCreateWithContact(int id) throws Exception {
		return client.getGaldrClient().sessionCreateWithContact(client.getCurrentUser().getAuthToken(), id);
	}

	private Deferred requestDeclineVideoRequest(String galdrSessionId, String reqId, NoAnswerReason reason, String meta) throws Exception {
		Timber.d("declineSessionVideoRequest");
		return client.getGaldrClient().sessionDeclineVideoRequest(galdrSessionId, reqId, reason.getCode(), meta);
	}

	/**
	 * contact must be non-null because its length is logged. An empty array is logged as 0
	 * contacts and still sent.
	 */
	private Deferred requestCreateSession(String[] contact) throws Exception {
		Timber.d("createSession with " + contact.length + " contacts.");
		return client.getGaldrClient().sessionCreate(client.getCurrentUser().getAuthToken(), contact);
	}

	private Deferred requestPersonalRoom(String helpSpaceUrl) throws Exception {
		Timber.d("createSessionForHelpSpace with URL %s", helpSpaceUrl);
		return client.getGaldrClient().sessionGetPersonalRoomFor(client.getCurrentUser().getAuthToken(), helpSpaceUrl);
	}

	private Deferred requestAddUser(String sessionId, String userId) throws Exception {
		Timber.d("sessionAddUser");
		return client.getGaldrClient().sessionAddUser(sessionId, userId);
	}

	private Deferred requestGssSessionAuth(String sessionToken) throws Exception {
		Timber.d("getGssSessionAuth");
		return client.getGaldrClient().sessionGetGssSessionAuth(sessionToken);
	}

	private Deferred requestSessionById(String sessionId) throws Exception {
		Timber.d("getSessionById");
		return client.getGaldrClient().sessionGetById(client.getCurrentUser().getAuthToken(), sessionId);
	}

	private Deferred requestLeaveSession(String sessionId) throws Exception {
		Timber.d("leaveSession");
		// The leave request is started first. The active call entry is then cleared at once,
		// without waiting for the reply, if its session token equals this sessionId.
		Deferred d = client.getGaldrClient().sessionLeave(sessionId);
		if (client.getActiveGaldrCallEntryInfo() != null
				&& TextUtils.equals(client.getActiveGaldrCallEntryInfo().getSessionToken(), sessionId)) {
			client.setActiveGaldrCallEntryInfo(null);
		}
		return d;
	}

	private Deferred requestSendVideoRequest(String sessionId) throws Exception {
		Timber.d("sendSessionVideoRequest");
		return client.getGaldrClient().sessionSendVideoRequest(sessionId);
	}

	private Deferred requestCancelVideoRequest(String sessionId, String reqId) throws Exception {
		Timber.d("cancelVideoSessionRequest");
		return client.getGaldrClient().sessionCancelVideoRequest(sessionId, reqId);
	}

	private Deferred requestAcceptVideoRequest(String sessionId, String reqId) throws Exception {
		Timber.d("jedi_acceptSessionVideoRequest");

		return client.getGaldrClient().sessionAcceptVideoRequest(sessionId, reqId);
	}

	//endregion

	//region helpers

	private Object storeRecentSessions(Object response) throws Exception {
		// Expects the response to be a GaldrSession array; any other type throws
		// ClassCastException.
		final GaldrSession[] sessions = (GaldrSession[]) response;
		final HashMap<String, GaldrSession> sessionMap = new HashMap<>();
		// Builds a fresh map, in which a later duplicate id overwrites an earlier one. Installing
		// it drops any session missing from the response.
		for (final GaldrSession session : sessions) {
			sessionMap.put(session.getId(), session);
		}

		client.getCurrentUser().setRecentGaldrSessions(sessionMap);
		return true;
	}

	/**
	 * Both incoming request paths end here. sessionId and token seed the builder, msg becomes the
	 * title, and the result goes to client state.
	 */
	private void receivedVideoRequest(Serializable userId, String sessionId, String msg, String requesterId, String requesterName, String requesterAvatarUrl, String token) {
		Timber.d("andr-2090 receivedVideoRequest");
		HLVideoEntryInfo videoEntryInfo = new VideoEntryInfoBuilder(sessionId, token)
						.withName(requesterName)
						.withAvatarUrl(requesterAvatarUrl)
						.withId(requesterId)
						.withTitle(msg)
						.build();

		client.getClientState().onVideoRequestReceived(videoEntryInfo);
	}

	/**
	 * Failure handler for createSessionWithContact: tells EventBus listeners, with a null session
	 * and the error, then rethrows so the caller's Deferred also fails.
	 */
	private static Object onSessionCreateFailed(Throwable e) throws Exception {
		Timber.e(e, "Error creating session");

		EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(null, e));
		throw ((Exception) e);
	}

	private static Object logSessionCreatedBatch(Object response) throws Exception {
		Timber.d("successfully created session. Will be handled in clientSessionCreated");
		return response;
	}

	//endregion

	//region callbacks

	private static Object onSessionCreateError(Throwable e) throws Exception {
		Timber.e(e, "Error creating session");
		EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(null, e));
		throw ((Exception) e);
	}

	private static Object logSessionCreated(Object response) throws Exception {
		Timber.d("successfully created session. Will be handled in clientSessionCreated");
		return response;
	}

	private static Object ignoreError(Throwable e) throws Exception {
		return false;
	}

	/**
	 * The constructor taking only the contact marks success. The failure handler below uses the
	 * constructor that also takes the error.
	 */
	private static Object postVideoInviteSuccess(String contact, Object response) throws Exception {
		EventBus.getDefault().post(new VideoInviteResultEvent(contact));
		return true;
	}

	private static Object postVideoInviteFailure(String contact, Throwable e) throws Exception {
		EventBus.getDefault().post(new VideoInviteResultEvent(e, contact));
		return false;
	}

	private static Object postOneTimeUseLinkInviteResult(OneTimeUseLinkInviteResult result) throws Exception {
		EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(result));
		return true;
	}
	//endregion
}
