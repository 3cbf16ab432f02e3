/*
 * Turns the client interface into calls on a remote method protocol and turns the server's pushed
 * notifications back into delegate calls. Each public operation packs a method-name string and its
 * arguments into a Request and hands it to the inherited doRemoteMethod. It then attaches a
 * success callback to the returned Deferred, which maps the Response body through Deserializer (or
 * to a constant), and an errback, usually from getDefaultErrback. Incoming notifications arrive at
 * the private remote* handlers, which deserialize their map payloads and pass them to the
 * delegate. Most of those handlers first compare the event's user id with the id stored by
 * setUserId. setDelegate must run before any connection callback or notification, and setUserId
 * before any user-scoped notification can be accepted.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.model.IdentifiedEntity;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Plays two roles at once: as a GaldrClientInterface it sends requests, and as an
 * RclMiddleMan.RequestCallback it receives connection state changes that it passes straight on to
 * the delegate.
 */
public class GaldrClient extends Client implements RclMiddleMan.RequestCallback, GaldrClientInterface {

    /**
     * Shared success callback for operations whose reply carries nothing the caller needs; it
     * ignores the Response and yields true, so these Deferreds report a plain success flag instead
     * of the raw reply.
     */
    private static final Callback<Response<?>> DEFAULT_RESPONSE = response -> true;

    /**
     * Id of the signed-in user, compared by isCurrentAliasUser against the user id in each pushed
     * event. It stays null until setUserId runs, and while it is null every user-scoped handler
     * returns false without reaching the delegate.
     */
    private Serializable currentUserId;
    /**
     * Receiver of all connection callbacks and notification handlers. It starts as null and
     * nothing here checks it, so any callback or handler that reaches it before setDelegate throws
     * NullPointerException.
     */
    private GaldrClientDelegate mGaldrClientDelegate = null;

    public GaldrClient(ConnectionConfiguration config) {
        super(config);
    }

    /**
     * Shared by the incoming and outgoing request getters, which differ only in the bucket string
     * sent with "contact_request_get". The identity callback passes the Response through
     * unchanged, so the callers' own callbacks still receive the whole Response.
     */
    private Deferred contactRequestGet(String sessionId, String bucket) {
        Deferred result = doRemoteMethod(new Request("contact_request_get", sessionId, bucket));
        result.addCallback(response -> response);
        return result;
    }

    /**
     * The event's userId arrives as a String and is parsed as a decimal int, while currentUserId
     * is cast to Integer. For example, currentUserId 42 and userId "42" match, but userId "43"
     * does not. A null currentUserId returns false before any cast runs. If userId is not numeric,
     * parseInt throws NumberFormatException, and if the stored id is not an Integer the cast
     * throws ClassCastException.
     */
    private boolean isCurrentAliasUser(Serializable userId) {
        return currentUserId != null && ((Integer) currentUserId).intValue() == Integer.parseInt((String) userId);
    }

    /**
     * Handles the server's pong: it only logs and reports true. The metadata Request is accepted
     * but not read.
     */
    private boolean remoteConnPong(Request metadata) {
        Timber.d("remoteConnPong");
        return true;
    }

    /**
     * Pattern shared by most handlers below: deserialize the payload, then return
     * isCurrentAliasUser(userId) && delegate call. Because && short-circuits, the delegate is
     * reached only for events addressed to the current user, and the handler returns false
     * otherwise.
     */
    private boolean remoteContactAdded(
            Request metadata,
            Serializable userId,
            HashMap<String, Object> contactMap) {
        // Deserialization runs before the user check, so a malformed contact map fails here even
        // for an event meant for another user.
        BriefContact newContact = Deserializer.deserializeBriefContact(contactMap);
        Timber.d("remoteContactAdded");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactAdded(userId, newContact);
    }

    /**
     * Same check-then-forward pattern as remoteContactAdded, except that the metadata Request is
     * written into the debug log line.
     */
    private boolean remoteContactChanged(
            Request metadata,
            Serializable userId,
            HashMap<String, Object> contactMap) {
        BriefContact newContact = Deserializer.deserializeBriefContact(contactMap);
        Timber.d("remoteContactChanged: " + metadata);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactChanged(userId, newContact);
    }

    /**
     * Carries no payload, only the user id; the delegate decides what to refetch.
     */
    private boolean remoteContactRefresh(Request metadata, Serializable userId) {
        Timber.d("remoteContactRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRefresh(userId);
    }

    /**
     * The id of the removed contact is forwarded as received, with no conversion.
     */
    private boolean remoteContactRemoved(
            Request metadata,
            Serializable userId,
            Serializable deletedContactId) {
        Timber.d("remoteContactRemoved");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRemoved(userId, deletedContactId);
    }

    /**
     * Converts the pushed request map into a ContactRequest with the same Deserializer call that
     * contactRequestGetIncoming and contactRequestGetOutgoing use on their list replies.
     */
    private boolean remoteContactRequestAdded(
            Request metadata,
            Serializable userId,
            HashMap<String, Object> requestMap) {
        ContactRequest res = Deserializer.deserializeContactRequest(requestMap);
        Timber.d("remoteContactRequestAdded");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestAdded(userId, res);
    }

    /**
     * Payload-free signal for the current user; a false return means either a user mismatch or the
     * delegate's own false.
     */
    private boolean remoteContactRequestRefresh(Request metadata, Serializable userId) {
        Timber.d("remoteContactRequestRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestRefresh(userId);
    }

    /**
     * requestId arrives as a boxed Integer and is passed on unchanged; a null value still reaches
     * the delegate as null.
     */
    private boolean remoteContactRequestRemoved(
            Request metadata,
            Serializable userId,
            Integer requestId) {
        Timber.d("remoteContactRequestRemoved");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestRemoved(userId, requestId);
    }

    /**
     * Carries no user id, so it is forwarded to the delegate without the currentUserId check,
     * along with the email argument.
     */
    private boolean remoteDiagnosticGetLogs(Request metadata, String email) {
        Timber.d("remoteDiagnosticGetLogs");
        return mGaldrClientDelegate.clientDiagnosticGetLogs(email);
    }

    /**
     * Returns the delegate's summary map itself rather than a boolean, so this handler's result is
     * whatever map the delegate builds.
     */
    private HashMap<String, Object> remoteDiagnosticGetSummary(
            Request metadata) {
        Timber.d("remoteDiagnosticGetSummary");
        return mGaldrClientDelegate.clientDiagnosticGetSummary();
    }

    /**
     * Returns the delegate's screenshot bytes directly, without the currentUserId check.
     */
    private byte[] remoteDiagnosticScreenshot(Request metadata) {
        Timber.d("remoteDiagnosticScreenshot");
        return mGaldrClientDelegate.clientDiagnosticScreenshot();
    }

    /**
     * The enterprise map is deserialized into an Enterprise before the user check, the same call
     * enterpriseGetInfo uses on its reply.
     */
    private boolean remoteEnterpriseChanged(Request metadata, Serializable userId, HashMap<String, Object> enterpriseMap) {
        Enterprise enterprise = Deserializer.deserializeEnterprise(enterpriseMap);
        Timber.d("remoteEnterpriseChanged");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseChanged(userId, enterprise);
    }

    /**
     * contactId is passed on boxed, so the delegate receives exactly the id the server pushed.
     */
    private boolean remoteEnterpriseContactRefresh(
            Request metadata,
            Serializable userId,
            Integer contactId) {
        Timber.d("remoteEnterpriseContactRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseContactRefresh(userId, contactId);
    }

    /**
     * Payload-free enterprise refresh signal, filtered by the current user like the contact
     * refresh handlers.
     */
    private boolean remoteEnterpriseRefresh(Request metadata, Serializable userId) {
        Timber.d("remoteEnterpriseRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseRefresh(userId);
    }

    /**
     * Carries neither user id nor payload, so it always reaches the delegate, and its result is
     * the delegate's result.
     */
    private boolean remoteGlobalRefresh(Request metadata) {
        Timber.d("remoteGlobalRefresh");
        return mGaldrClientDelegate.clientGlobalRefresh();
    }

    /**
     * The group map is turned into a Group. The method argument is part of the signature but is
     * not passed to the delegate.
     */
    private boolean remoteGroupChanged(Request metadata, Serializable userId, HashMap<String, Object> groupMap, String method) {
        Timber.d("remoteGroupChanged");
        Group group = Deserializer.deserializeGroup(groupMap);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientGroupChanged(userId, group);
    }

    /**
     * Session payloads use deserializeSession, the same call the session request methods below use
     * on their replies, so pushed and fetched sessions share one model.
     */
    private boolean remoteSessionCreated(
            Request metadata,
            Serializable userId,
            HashMap<String, Object> sessionMap) {
        Timber.d("Session created");
        GaldrSession session = Deserializer.deserializeSession(sessionMap);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionCreated(userId, session);
    }

    /**
     * Only the session id string is forwarded; no session object is built.
     */
    private boolean remoteSessionRemoved(
            Request metadata,
            Serializable userId,
            String sessionId) {
        Timber.d("Session removed");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionRemoved(userId, sessionId);
    }

    /**
     * Same shape as remoteSessionCreated, reported to the delegate as an update.
     */
    private boolean remoteSessionUpdated(
            Request metadata,
            Serializable userId,
            HashMap<String, Object> sessionMap) {
        Timber.d("Session updated");
        GaldrSession session = Deserializer.deserializeSession(sessionMap);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionUpdated(userId, session);
    }

    /**
     * The responder token parameter is received but not forwarded; the delegate gets only the
     * user, session and request ids.
     */
    private boolean remoteSessionVideoRequestAccepted(
            Request metadata,
            Serializable userId,
            String sessionId,
            String requestId,
            String ignored_responderToken) {
        Timber.d("Session video request accepted");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionVideoRequestAccepted(userId, sessionId, requestId);
    }

    /**
     * Unlike the accepted case, the responder token is forwarded to the delegate.
     */
    private boolean remoteSessionVideoRequestCanceled(
            Request metadata,
            Serializable userId,
            String sessionId,
            String requestId,
            String responderToken) {
        Timber.d("The video session was canceled.");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionVideoRequestCanceled(userId, sessionId, requestId, responderToken);
    }

    /**
     * Handles a declined video request; every argument except metadata reaches the delegate.
     */
    private boolean remoteSessionVideoRequestDeclined(
            Request metadata,
            Serializable userId,
            String sessionId,
            String requestId,
            String requesterToken,
            Integer status,
            String ignored_message) {
        Timber.d("Session video request declined");
        // status is unboxed with intValue(), so a null status throws NullPointerException, but
        // only after the user check passes, because the && short-circuits first.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionVideoRequestDeclined(userId, sessionId, requestId, requesterToken, status.intValue(), ignored_message);
    }

    /**
     * Forwards to the delegate without consulting currentUserId, passing the requester token and
     * the requester map deserialized into a BriefContact.
     */
    private boolean remoteSessionVideoRequested(
            Request metadata,
            Serializable userId,
            String sessionId,
            String requestId,
            String ignored_requesterToken,
            HashMap<String, Object> requester) {
        Timber.d("Session video requested");
        return mGaldrClientDelegate.clientSessionVideoRequested(userId, sessionId, requestId, ignored_requesterToken, Deserializer.deserializeBriefContact(requester));
    }

    /**
     * The event has no user id, so the delegate is called for every change with the Account
     * deserialized from userMap.
     */
    private boolean remoteUserChanged(Request metadata, HashMap<String, Object> userMap) {
        Timber.d("remoteUserChanged");
        Account user = Deserializer.deserializeAccount(userMap);
        return mGaldrClientDelegate.clientAccountChanged(user);
    }

    /**
     * Payload-free user refresh signal, filtered by the current user.
     */
    private boolean remoteUserRefresh(Request metadata, Serializable userId) {
        Timber.d("remoteUserRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientUserRefresh(userId);
    }

    /**
     * Sign-in with a login token alone; on success the raw reply body becomes the result.
     */
    @Override
    public Deferred anonymousAuthenticate(String loginToken) {
        Deferred result = doRemoteMethod(new Request("anonymous_authenticate", loginToken));
        result.addBlocks(
                (Response<?> response) -> response.getBody(),
                e -> {
                    Timber.e(e, "Error authenticating anonymously");
                    throw (Exception) e;
                });
        return result;
    }

    /**
     * Upload path: the scalar arguments go in the Request's Object array and the bytes travel
     * separately as an InputStream. contentLength is sent exactly as given and is not checked
     * against content.length.
     */
    @Override
    public Deferred callAddAttachment(
            String sessionId,
            String callId,
            String contactToken,
            String filename,
            String contentType,
            int contentLength,
            byte[] content) {
        // Wraps content in a ByteArrayInputStream; a null content array throws
        // NullPointerException here, before anything is sent. The trailing 100 is an extra
        // argument to doRemoteMethod.
        Deferred result = doRemoteMethod(
                new Request(
                        "call_add_attachment",
                        new Object[]{
                                sessionId,
                                callId,
                                contactToken,
                                filename,
                                contentType,
                                contentLength},
                        new InputStream[]{new ByteArrayInputStream(content)}),
                100);
        // Success reduces to true through DEFAULT_RESPONSE; failures go to an errback labelled
        // with the operation.
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding attachment to call"));
        return result;
    }

    /**
     * Adds one free-text comment to a call identified by session and call ids; the result is only
     * a success flag.
     */
    @Override
    public Deferred callAddComment(String sessionId, String callId, String comment) {
        Deferred result = doRemoteMethod(new Request("call_add_comment", sessionId, callId, comment));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call comment"));
        return result;
    }

    /**
     * The tags array is placed into the Request as one argument, not spread into separate
     * arguments.
     */
    @Override
    public Deferred callAddTags(String sessionId, String callId, String[] tags) {
        Deferred result = doRemoteMethod(new Request("call_add_tags", sessionId, callId, tags));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call tags"));
        return result;
    }

    /**
     * Fetches a call's comments and converts each raw map into a CallComment.
     */
    @Override
    public Deferred callGetComments(String sessionId, String callId) {
        Deferred result = doRemoteMethod(new Request("call_get_comments", sessionId, callId));
        // The body must be an Object[] of maps. The output array has the same length and order, so
        // an empty reply gives an empty CallComment array, and an element that is not a Map throws
        // ClassCastException.
        result.addBlocks((Response<Object[]> response) -> {
            Object[] comments = response.getBody();
            CallComment[] convertedComments = new CallComment[comments.length];
            for (int i = 0; i < comments.length; i++) {
                convertedComments[i] = Deserializer.deserializeCallComment((Map<String, Object>) comments[i]);
            }
            return convertedComments;
        }, getDefaultErrback("Error getting call comments"));
        return result;
    }

    /**
     * Returns only the "url" entry of the reply map. Map.get gives null when the key is missing,
     * so callers can receive a null URL.
     */
    @Override
    public Deferred callGetSurvey(String sessionId, String callId) {
        Deferred result = doRemoteMethod(new Request("call_get_survey", sessionId, callId));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> response.getBody().get("url"),
                getDefaultErrback("Error getting call survey"));
        return result;
    }

    /**
     * Copies the Object[] body into a String[] by casting each element, so an element that is not
     * a String throws ClassCastException; the order is kept.
     */
    @Override
    public Deferred callGetTags(String sessionId, String callId) {
        Deferred result = doRemoteMethod(new Request("call_get_tags", sessionId, callId));
        result.addBlocks((Response<Object[]> response) -> {
            Object[] tags = response.getBody();
            String[] convertedTags = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                convertedTags[i] = (String) tags[i];
            }
            return convertedTags;
        }, getDefaultErrback("Error getting call tags"));
        return result;
    }

    /**
     * The rating int is sent unvalidated; its valid range is left to the server.
     */
    @Override
    public Deferred callSetRating(String sessionId, String callId, int rating) {
        Deferred result = doRemoteMethod(new Request("call_set_rating", sessionId, callId, rating));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting rating"));
        return result;
    }

    /**
     * Sends the same request shape as callAddTags under a different method name; the result is
     * only a success flag.
     */
    @Override
    public Deferred callSetTags(String sessionId, String callId, String[] tags) {
        Deferred result = doRemoteMethod(new Request("call_set_tags", sessionId, callId, tags));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting call tags"));
        return result;
    }

    /**
     * The only request here that attaches a callback without an errback, so a ping failure keeps
     * its error with nothing logged here.
     */
    @Override
    public Deferred connPing() {
        Deferred result = doRemoteMethod(new Request("conn_ping"));
        result.addCallback(DEFAULT_RESPONSE);
        return result;
    }

    /**
     * Associates connectionId with the session; connUnregister sends the same two arguments to
     * undo it.
     */
    @Override
    public Deferred connRegister(String sessionId, String connectionId) {
        Deferred result = doRemoteMethod(new Request("conn_register", sessionId, connectionId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error registering connection"));
        return result;
    }

    /**
     * Mirror of connRegister, with the same argument order.
     */
    @Override
    public Deferred connUnregister(String sessionId, String connectionId) {
        Deferred result = doRemoteMethod(new Request("conn_unregister", sessionId, connectionId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error unregistering connection"));
        return result;
    }

    /**
     * Deletes the contact; only a success flag comes back.
     */
    @Override
    public Deferred contactDelete(String sessionId, Serializable contactId) {
        Deferred result = doRemoteMethod(new Request("contact_delete", sessionId, contactId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting contact"));
        return result;
    }

    /**
     * The boolean picks the remote method rather than being sent as an argument: true sends
     * "contact_favorite", false sends "contact_unfavorite", both with the same sessionId and
     * contactId.
     */
    @Override
    public Deferred contactFavorite(String sessionId, Serializable contactId, boolean favorite) {
        String method;
        if (favorite) {
            method = "contact_favorite";
        } else {
            method = "contact_unfavorite";
        }

        Deferred result = doRemoteMethod(new Request(method, sessionId, contactId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling contact favorite"));
        return result;
    }

    /**
     * The success callback only logs the target token at verbose level and yields true; the reply
     * body is not read.
     */
    @Override
    public Deferred contactRequestCreate(String sessionId, String contactToken, String message) {
        Deferred result = doRemoteMethod(
                new Request("contact_request_create", sessionId, contactToken, message),
                100);
        result.addBlocks(
                response -> {
                    Timber.v("Contact request sent to %s", contactToken);
                    return true;
                },
                getDefaultErrback("Error creating contact request"));
        return result;
    }

    /**
     * Uses the "incoming" bucket of contactRequestGet and converts each map in the Object[] body
     * into a ContactRequest, keeping order and length.
     */
    @Override
    public Deferred contactRequestGetIncoming(String sessionId) {
        Deferred result = contactRequestGet(sessionId, "incoming");
        result.addBlocks((Response<Object[]> response) -> {
            Object[] requests = response.getBody();
            ContactRequest[] res = new ContactRequest[requests.length];

            for (int i = 0; i < requests.length; i++) {
                res[i] = Deserializer.deserializeContactRequest((Map<String, Object>) requests[i]);
            }

            return res;
        }, getDefaultErrback("Error getting incoming contact requests"));
        return result;
    }

    /**
     * Same conversion as the incoming variant, over the "outgoing" bucket.
     */
    @Override
    public Deferred contactRequestGetOutgoing(String sessionId) {
        Deferred result = contactRequestGet(sessionId, "outgoing");
        result.addBlocks((Response<Object[]> response) -> {
            Object[] requests = response.getBody();
            ContactRequest[] res = new ContactRequest[requests.length];

            for (int i = 0; i < requests.length; i++) {
                res[i] = Deserializer.deserializeContactRequest((Map<String, Object>) requests[i]);
            }

            return res;
        }, getDefaultErrback("Error getting outgoin contact requests"));
        return result;
    }

    /**
     * Maps the enum onto the wire word: ACCEPT sends "accept", REJECT sends "reject", CANCEL sends
     * "cancel".
     */
    @Override
    public Deferred contactRequestUpdate(String sessionId, Serializable requestId, ContactRequestAction action) {
        // A constant not listed in the switch keeps this initial value and is still sent; a null
        // action throws NullPointerException at the switch, before any request.
        String actionStr = "";
        switch (action) {
            case ACCEPT:
                actionStr = "accept";
                break;
            case REJECT:
                actionStr = "reject";
                break;
            case CANCEL:
                actionStr = "cancel";
                break;
        }

        Deferred result = doRemoteMethod(new Request("contact_request_update", sessionId, requestId, actionStr));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error updating contact request"));
        return result;
    }

    /**
     * Written with an anonymous Callback rather than a lambda; the result is the Boolean body of
     * the reply as the server sent it.
     */
    @Override
    public Deferred contactSendInvite(String sessionId, int contactId) {
        Deferred result = doRemoteMethod(
                new Request("contact_send_invite", sessionId, contactId));
        result.addBlocks(
                new Callback<Response<Boolean>>() {
                    @Override
                    public Boolean cb(Response<Boolean> response) throws Exception {
                        return response.getBody();
                    }
                },
                getDefaultErrback("error sending invite to contact"));

        return result;
    }

    /**
     * contactTag and contactUntag send the same three arguments under opposite method names.
     */
    @Override
    public Deferred contactTag(String sessionId, Serializable contactId, String tag) {
        Deferred result = doRemoteMethod(new Request("contact_tag", sessionId, contactId, tag));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error tagging contact"));
        return result;
    }

    /**
     * Mirror of contactTag.
     */
    @Override
    public Deferred contactUntag(String sessionId, Serializable contactId, String tag) {
        Deferred result = doRemoteMethod(new Request("contact_untag", sessionId, contactId, tag));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error removing tag"));
        return result;
    }

    /**
     * Removes a previously registered push id; deviceSetPushId is the matching registration.
     */
    @Override
    public Deferred deviceDeletePushId(String sessionId, String pushId) {
        Deferred result = doRemoteMethod(new Request("device_delete_push_id", sessionId, pushId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting push id"));
        return result;
    }

    /**
     * The push id travels as UTF-8 bytes, alongside the literal "GCM" and the caller's category.
     */
    @Override
    public Deferred deviceSetPushId(String sessionId, String pushId, String category) {
        try {
            // getBytes with a charset name declares the checked UnsupportedEncodingException,
            // which forces the catch below even though Java requires every runtime to support
            // UTF-8. A null pushId throws NullPointerException here, and that is not caught.
            byte[] pushIdUtf8Bytes = pushId.getBytes("UTF-8");
            Deferred result = doRemoteMethod(
                    new Request("device_set_push_id", sessionId, pushIdUtf8Bytes, "GCM", category));

            result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting push id"));
            return result;
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "exception while setting push id");
            return raiseError(e);
        }
    }

    /**
     * Has no session id argument; only the state string is sent.
     */
    @Override
    public Deferred deviceSetState(String state) {
        Deferred result = doRemoteMethod(new Request("device_set_state", state));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting device state"));
        return result;
    }

    /**
     * The analytics map is sent as a single argument; the result is a success flag.
     */
    @Override
    public Deferred diagnosticAnalytics(String sessionId, HashMap<String, Object> analytics) {
        Deferred result  =doRemoteMethod(new Request("diagnostic_analytics", sessionId, analytics));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error sending analytics"));
        return result;
    }

    /**
     * Same split as callAddAttachment: the text arguments go in the Object array and the log bytes
     * travel as one InputStream.
     */
    @Override
    public Deferred diagnosticUploadLogFile(
            String sessionId,
            String emailSubject, String filename, byte[] buffer) {
        Deferred result = doRemoteMethod(
                new Request("diagnostic_upload_log_file", new Object[]{sessionId, emailSubject, filename},
                        new InputStream[]{new ByteArrayInputStream(buffer)}));

        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error uploading log file"));
        return result;
    }

    /**
     * The callback ignores the reply and yields true; the resolution flag is sent as given.
     */
    @Override
    public Deferred disclaimerAccept(String sessionId, boolean resolution) {
        Deferred result = doRemoteMethod(new Request("disclaimer_accept", sessionId, resolution));
        result.addBlocks(response -> true, getDefaultErrback("error accepting disclaimer."));
        return result;
    }

    /**
     * Meeting-room form of disclaimerAccept, with the room token added between the session id and
     * the resolution.
     */
    @Override
    public Deferred disclaimerAcceptForMeetingRoom(String sessionId, String meetingRoomToken, boolean resolution) {
        Deferred result = doRemoteMethod(new Request("disclaimer_accept_for_meeting_room", sessionId, meetingRoomToken, resolution));
        result.addBlocks(response -> true, getDefaultErrback("error accepting disclaimer for meeting room."));
        return result;
    }

    /**
     * The reply map is converted with deserializeDisclaimer.
     */
    @Override
    public Deferred disclaimerGet(String sessionId) {
        Deferred result = doRemoteMethod(new Request("disclaimer_get", sessionId));
        result.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeDisclaimer(response.getBody()), getDefaultErrback("error getting disclaimer"));
        return result;
    }

    /**
     * Meeting-room form of disclaimerGet, using the same deserializer.
     */
    @Override
    public Deferred disclaimerGetForMeetingRoom(String sessionId, String meetingRoomToken) {
        Deferred result = doRemoteMethod(new Request("disclaimer_get_for_meeting_room", sessionId, meetingRoomToken));
        result.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeDisclaimer(response.getBody()), getDefaultErrback("error disclaimer "));
        return result;
    }

    /**
     * Same Object[] to String[] copy as callGetTags, applied to the enterprise-wide tag list.
     */
    @Override
    public Deferred enterpriseGetCallTags(String sessionId) {
        Deferred result = doRemoteMethod(new Request("enterprise_get_call_tags", sessionId));
        result.addBlocks((Response<Object[]> response) -> {
            Object[] tags = response.getBody();
            String[] convertedTags = new String[tags.length];

            for (int i = 0; i < tags.length; i++) {
                convertedTags[i] = (String) tags[i];
            }

            return convertedTags;
        }, getDefaultErrback("Error getting enterprise call tags"));
        return result;
    }

    /**
     * Sent under the remote name "user_search_team", not a name built from this method's name. The
     * reply is read as a paginated map with false as the second deserializer flag.
     */
    @Override
    public Deferred enterpriseGetContacts(String sessionId, String query, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(
                new Request("user_search_team", sessionId, query, minresults, maxresults),
                100);
        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all enterprise contacts");
            return Deserializer.deserializePaginatedResult(response.getBody(), false);
        }, getDefaultErrback("Error getting enterprise contacts"));
        return result;
    }

    /**
     * Only enterpriseKey goes into the Request; the sessionid parameter is not sent.
     * userGetEnterprises calls this method with the token of the first enterprise it finds.
     */
    @Override
    public Deferred enterpriseGetInfo(String sessionid, String enterpriseKey) {
        Deferred result = doRemoteMethod(new Request("enterprise_get_info", enterpriseKey));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializeEnterprise(response.getBody()),
                getDefaultErrback("Error getting enterprise info"));
        return result;
    }

    /**
     * Logs and returns the raw body with no conversion.
     */
    @Override
    public Deferred enterpriseGetUsers(String sessionId) {
        Deferred result = doRemoteMethod(new Request("enterprise_get_users", sessionId));
        result.addBlocks((Response<?> response) -> {
            Timber.v("got all enterprise users");
            return response.getBody();
        }, getDefaultErrback("Error getting enterprise users"));
        return result;
    }

    /**
     * Enterprise password policy, converted by the same deserializer as userPasswordPolicy.
     */
    @Override
    public Deferred enterprisePasswordPolicy(String sessionId) {
        Deferred result = doRemoteMethod(new Request("enterprise_password_policy", sessionId));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializePasswordPolicy(response.getBody()),
                getDefaultErrback("Error getting enterprise password policy"));
        return result;
    }

    /**
     * Paginated user search over an enterprise. As in every search except the two on-call group
     * searches, the paginated deserializer gets false as its flag.
     */
    @Override
    public Deferred enterpriseSearchUsers(String sessionId, String username, String query, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(
                new Request("enterprise_search_users", sessionId, username, query, minresults, maxresults),
                100);
        result.addBlocks(
                (Response<Map<String, Object>> response) -> {
                    Timber.v("got enterprise users");
                    return Deserializer.deserializePaginatedResult(response.getBody(), false);
                },
                getDefaultErrback("Error getting enterprise users"));
        return result;
    }

    /**
     * On success the reply map is converted to a data-center value; on failure the errback yields
     * false, so this Deferred carries false instead of an error.
     */
    @Override
    public Deferred getLinkDataCenter(String sessionId, String linkId) {
        Deferred result = doRemoteMethod(new Request("link_get_data_center", sessionId, linkId));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializeLinkDataCenter(response.getBody()),
                error -> {
                    getDefaultErrback("Error getting the datacenter from link");
                    return false;
                });
        return result;
    }

    /**
     * Same boolean-to-method-name choice as contactFavorite: true sends "group_favorite", false
     * sends "group_unfavorite".
     */
    @Override
    public Deferred groupFavorite(String sessionId, Serializable groupId, boolean favorite) {
        String method;
        if (favorite) {
            method = "group_favorite";
        } else {
            method = "group_unfavorite";
        }

        Deferred result = doRemoteMethod(new Request(method, sessionId, groupId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling group favorite"));
        return result;
    }

    /**
     * The LinkType is sent as the string from getLinkString(), and the reply is read as an
     * Object[], not a map, before deserializeHLLink. A null linkType throws NullPointerException
     * before sending.
     */
    @Override
    public Deferred linkCreate(String sessionId, LinkType linkType, String url) {
        Deferred result = doRemoteMethod(new Request("link_create", sessionId, linkType.getLinkString(), url));
        result.addBlocks(
                (Response<Object[]> response) -> Deserializer.deserializeHLLink(response.getBody()),
                getDefaultErrback("Error creating link"));
        return result;
    }

    /**
     * Fetches a link's details; the reply map is converted by deserializeLinkInfo.
     */
    @Override
    public Deferred linkGetInfo(String sessionId, String linkId) {
        Deferred result = doRemoteMethod(new Request("link_get_info", sessionId, linkId));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializeLinkInfo(response.getBody()),
                getDefaultErrback("Error getting link info"));
        return result;
    }

    /**
     * linkId and message are passed to deserializeLinkSendResult along with the Object[] body, so
     * the result combines the server's reply with these two inputs.
     */
    @Override
    public Deferred linkSend(
            String sessionId,
            String email,
            String linkId,
            String message,
            String fromName,
            String linkName,
            String linkTopic) {
        Deferred result = doRemoteMethod(
                new Request("link_send", sessionId, email, linkId, message, fromName, linkName, linkTopic));

        result.addBlocks(
                (Response<Object[]> response) -> Deserializer.deserializeLinkSendResult(response.getBody(), linkId, message),
                getDefaultErrback("Error sending link"));

        return result;
    }

    /**
     * Connection state callbacks forward unconditionally, so setDelegate must have run before the
     * connection starts.
     */
    @Override
    public void onConnectedToServer() {
        mGaldrClientDelegate.onGaldrClientConnected();
    }

    /**
     * Forwarded to the delegate with no state of its own.
     */
    @Override
    public void onConnectingToServer() {
        mGaldrClientDelegate.onGaldrClientConnecting();
    }

    /**
     * Passes the reason string through unchanged.
     */
    @Override
    public void onProtocolError(String reason) {
        mGaldrClientDelegate.onGaldrClientProtocolError(reason);
    }

    /**
     * Matches the server's answer back to the caller's addresses: a local map goes from the MD5 of
     * each lower-cased address to that address, and the reply is read as a list of hash values.
     */
    @Override
    public Deferred recommendSyncAddressbook(String sessionId, ArrayList<String> emails) {
        HashMap<String, String> emailHashMap = new HashMap<>();

        for (String email: emails) {
            String hashedEmail = Utils.convertToMD5(email.toLowerCase());
            emailHashMap.put(hashedEmail, email);
        }

        Deferred result = doRemoteMethod(new Request("recommend_sync_addressbook", sessionId, emails));

        // Each reply element is turned into a string and looked up. Elements with no matching key
        // are skipped, so the result holds only addresses the caller supplied, in reply order, and
        // an empty reply gives an empty list.
        result.addBlocks((Response<Object[]> response) -> {
            Object[] hashedEmails = response.getBody();
            ArrayList<String> recommended = new ArrayList<>();
            String email;

            for (Object hashedEmail: hashedEmails) {
                email = emailHashMap.get(String.valueOf(hashedEmail));
                if (email != null) {
                    recommended.add(emailHashMap.get(hashedEmail));
                }
            }
            return recommended;
        }, getDefaultErrback("Error getting recommended contacts"));

        return result;
    }

    /**
     * Each element of the Object[] body is deserialized as a user map into an ArrayList. Failures
     * are logged and rethrown, as in anonymousAuthenticate, rather than passed to
     * getDefaultErrback.
     */
    @Override
    public Deferred searchUser(String sessionId, String query, int maxresults) {
        Deferred result = doRemoteMethod(new Request("search_user", sessionId, query, maxresults));
        result.addBlocks(
                (Response<Object[]> response) -> {
                    Object[] accounts = response.getBody();
                    ArrayList<Object> res = new ArrayList<>();

                    for (Object account : accounts) {
                        res.add(Deserializer.deserializeUser((Map<String, Object>) account));
                    }

                    return res;
                },
                error -> {
                    Timber.e(error, "Error searching for users");
                    throw (Exception) error;
                });
        return result;
    }

    /**
     * Accepting a video request returns session auth data, converted with the same deserializer
     * sessionGetGssSessionAuth uses.
     */
    @Override
    public Deferred sessionAcceptVideoRequest(String sessionId, String requestId) {
        Deferred result = doRemoteMethod(new Request("session_accept_video_request", sessionId, requestId));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("accepted video request.");
            return Deserializer.deserializeGssSessionAuth(response.getBody());
        }, getDefaultErrback("Error accepting video request"));
        return result;
    }

    /**
     * The reply is a full session map, so callers get the updated session with the user added.
     */
    @Override
    public Deferred sessionAddUser(String sessionId, String uri) {
        Deferred result = doRemoteMethod(new Request("session_add_user", sessionId, uri));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getBody());
            Timber.d("Added user to session.");
            return session;
        }, getDefaultErrback("Error adding user to session"));
        return result;
    }

    /**
     * Both ids are checked before the Request is built, so a null throws NullPointerException at
     * the call instead of sending an incomplete request.
     */
    @Override
    public Deferred sessionCancelVideoRequest(String sessionId, String requestId) {
        Objects.requireNonNull(sessionId);
        Objects.requireNonNull(requestId);
        Deferred result = doRemoteMethod(new Request("session_cancel_video_request", sessionId, requestId));
        result.addBlocks(response -> {
            return false;
        }, getDefaultErrback("Error canceling video request"));
        return result;
    }

    /**
     * Returns the session as it stands after the pin is cleared; sessionGeneratePin is the
     * counterpart.
     */
    @Override
    public Deferred sessionClearPin(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_clear_pin", sessionId));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getBody());
            Timber.d("Cleared pin from session.");
            return session;
        }, getDefaultErrback("Error clearing pin from session"));
        return result;
    }

    /**
     * Creates a session for the given user tokens, typed as IdentifiedEntity only to log its id;
     * the returned object is the deserialized session.
     */
    @Override
    public Deferred sessionCreate(String sessionId, String[] userTokens) {
        Deferred result = doRemoteMethod(new Request("session_create", sessionId, userTokens));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            IdentifiedEntity session = Deserializer.deserializeSession(response.getBody());
            Timber.d("got session %s", session.getId());
            return session;
        }, getDefaultErrback("Error creating session"));
        return result;
    }

    /**
     * Creates a session for a single contact id, using the same reply handling as sessionCreate.
     */
    @Override
    public Deferred sessionCreateWithContact(String sessionId, int contactId) {
        Thread.dumpStack();
        Deferred result = doRemoteMethod(new Request("session_create_with_contact", sessionId, contactId));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            IdentifiedEntity session = Deserializer.deserializeSession(response.getBody());
            Timber.d("got session %s", session.getId());
            return session;
        }, getDefaultErrback("Error creating session"));
        return result;
    }

    /**
     * Declines a video request, passing status and message through to the server; the result is
     * the raw reply body.
     */
    @Override
    public Deferred sessionDeclineVideoRequest(
            String sessionId,
            String requesterToken,
            int status,
            String message) {
        Deferred result = doRemoteMethod(new Request("session_decline_video_request", sessionId, requesterToken, status, message));
        result.addBlocks((Response<?> response) -> {
            Timber.d("successfully declined video request.");
            return response.getBody();
        }, getDefaultErrback("Error declining video request"));
        return result;
    }

    /**
     * Returns the deserialized session, which carries the newly generated pin.
     */
    @Override
    public Deferred sessionGeneratePin(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_generate_pin", sessionId));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getBody());
            Timber.d("Generated session with Pin");
            return session;
        }, getDefaultErrback("Error generating pin for session"));
        return result;
    }

    /**
     * sessionToken identifies the session to fetch and is also built into the error label, so each
     * failure log names the token that was asked for.
     */
    @Override
    public Deferred sessionGetById(String sessionId, String sessionToken) {
        Deferred result = doRemoteMethod(new Request("session_get_by_id", sessionId, sessionToken));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getBody());
            Timber.d("got session by id %s", sessionToken);
            return session;
        }, getDefaultErrback("Error getting session by id " + sessionToken));
        return result;
    }

    /**
     * A null Response yields false instead of throwing, so callers must handle either a session
     * auth object or false.
     */
    @Override
    public Deferred sessionGetGssSessionAuth(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_get_session_auth", sessionId));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            if (response != null) {
                return Deserializer.deserializeGssSessionAuth(response.getBody());
            }

            return false;
        }, getDefaultErrback("Error getting session auth"));
        return result;
    }

    /**
     * Passes the result bounds through, and the reply map goes to the help-response deserializer.
     */
    @Override
    public Deferred sessionGetHelp(String sessionId, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(new Request("session_get_help", sessionId, minresults, maxresults));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("requested help");
            return Deserializer.deserializeGetHelpResponse407(response.getBody());
        }, getDefaultErrback("Error requesting help"));
        return result;
    }

    /**
     * Like sessionGetGssSessionAuth, a null Response yields false; otherwise the reply becomes a
     * session.
     */
    @Override
    public Deferred sessionGetPersonalRoomFor(String sessionId, String personalUrl) {
        Deferred result = doRemoteMethod(new Request("session_get_personal_room_for", sessionId, personalUrl));
        result.addBlocks((Response<Map<String, Object>> response) -> {
            if (response != null) {
                return Deserializer.deserializeSession(response.getBody());
            }

            return false;
        }, getDefaultErrback("Error getting personal room for url " + personalUrl));
        return result;
    }

    /**
     * Converts the Object[] body into a GaldrSession array of the same length and order; an
     * element that is not a map throws ClassCastException.
     */
    @Override
    public Deferred sessionGetRecent(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_get_recent", sessionId));
        result.addBlocks((Response<Object[]> response) -> {
            Object[] sessions = response.getBody();
            GaldrSession[] res = new GaldrSession[sessions.length];

            for (int i = 0; i < sessions.length; i++) {
                res[i] = Deserializer.deserializeSession((Map<String, Object>) sessions[i]);
            }

            return res;
        }, getDefaultErrback("Error getting recent sessions"));
        return result;
    }

    /**
     * Same array conversion as sessionGetRecent, but each element becomes a RecentCall.
     */
    @Override
    public Deferred sessionGetRecentCalls(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_get_recent_calls", sessionId));
        result.addBlocks((Response<Object[]> response) -> {
            Object[] recentCalls = response.getBody();
            RecentCall[] res = new RecentCall[recentCalls.length];

            for (int i = 0; i < recentCalls.length; i++) {
                res[i] = Deserializer.deserializeRecentCall((Map<String, Object>) recentCalls[i]);
            }

            return res;
        }, getDefaultErrback("Error getting recent calls"));
        return result;
    }

    /**
     * Sends the user array as one argument and converts the reply like sessionGetRecent.
     */
    @Override
    public Deferred sessionGetWithUsers(String sessionId, String[] users) {
        Deferred result = doRemoteMethod(new Request("session_get_with_users", sessionId, users));
        result.addBlocks((Response<Object[]> response) -> {
            Object[] sessions = response.getBody();
            GaldrSession[] res = new GaldrSession[sessions.length];

            for (int i = 0; i < sessions.length; i++) {
                res[i] = Deserializer.deserializeSession((Map<String, Object>) sessions[i]);
            }

            return res;
        }, getDefaultErrback("Error getting sessions with users"));
        return result;
    }
    /**
     * Logs success and returns the raw body.
     */
    @Override
    public Deferred sessionLeave(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_leave", sessionId));
        result.addBlocks((Response<?> response) -> {
            Timber.d("successfully left session");
            return response.getBody();
        }, getDefaultErrback("Error leaving session"));
        return result;
    }

    /**
     * Passes the group id and result bounds through; the raw reply body is the result.
     */
    @Override
    public Deferred sessionSendGroupInvite(String sessionId, String groupId, int minResults, int maxResults) {
        Deferred result = doRemoteMethod(new Request("session_send_group_invite", sessionId, groupId, minResults, maxResults));
        result.addBlocks((Response<?> response) -> {
            Timber.d("invited a group to a session");
            return response.getBody();
        }, getDefaultErrback("Error inviting a group to a session"));
        return result;
    }

    /**
     * Builds an invite result from fixed positions of the Object[] reply, combined with the
     * caller's comment and from values.
     */
    @Override
    public Deferred sessionSendThirdPartyInvite(String sessionId, String targetEmail, String linkId, String comment,
            String from, String linkName) {
        Deferred result = doRemoteMethod(new Request("session_send_third_party_invite", sessionId, targetEmail, linkId,
                comment, from, linkName));
        result.addBlocks((Response<Object[]> response) -> {
            Object[] res = response.getBody();
            // Index 0 is read through toString and Boolean.valueOf, so only a case-insensitive
            // "true" gives true; indexes 2 and 3 must be Integers. A reply with fewer than four
            // elements throws ArrayIndexOutOfBoundsException inside the callback.
            return new OneTimeUseLinkInviteResult(Boolean.valueOf(res[0].toString()), (Integer) res[2], (Integer) res[3],
                    comment, from);
        }, getDefaultErrback("Error sending one time use link"));
        return result;
    }

    /**
     * The reply map becomes request info through deserializeRequestInfo.
     */
    @Override
    public Deferred sessionSendVideoRequest(String sessionId) {
        Deferred result = doRemoteMethod(new Request("session_send_video_request", sessionId));

        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("requested video");
            return Deserializer.deserializeRequestInfo(response.getBody());
        }, getDefaultErrback("Error sending video request"));
        return result;
    }

    /**
     * The phone and first-name values are sent as given, at their positions before contactId; the
     * raw body is logged and returned.
     */
    @Override
    public Deferred sessionVideoInviteWithContact(String sessionId, String ignoredPhone, String ignoredFirstName, int contactId) {
        Deferred result = doRemoteMethod(new Request("session_video_invite_with_contact", sessionId, ignoredPhone, ignoredFirstName, contactId));
        result.addBlocks((Response<?> response) -> {
            Timber.d("session_video_invite_with_contact response: " + response.getBody());
            return response.getBody();
        }, getDefaultErrback("Error sending session video invite"));
        return result;
    }

    /**
     * Replaces the single delegate used by every connection callback and notification handler;
     * only one delegate is held at a time.
     */
    @Override
    public void setDelegate(GaldrClientDelegate delegate) {
        mGaldrClientDelegate = delegate;
    }

    /**
     * Assigns an inherited field, and is not part of the interface; these setters only replace the
     * stored references.
     */
    public void setFnCommand(FnCommand fnCommand) {
        mFnCommand = fnCommand;
    }

    /**
     * Same as setFnCommand, for the inherited remote command field.
     */
    public void setRemoteCommand(RemoteCommand remoteCommand) {
        mRemoteCommand = remoteCommand;
    }

    /**
     * isCurrentAliasUser casts this value to Integer, so storing a non-Integer makes the next
     * user-scoped notification throw ClassCastException. Passing null makes every user-scoped
     * handler return false.
     */
    @Override
    public void setUserId(Serializable userId) {
        currentUserId = userId;
    }

    /**
     * Credentials are sent with the login token; on success the result is the raw reply body.
     */
    @Override
    public Deferred userAuthenticate(String loginToken, String email, String password) {
        Deferred result = doRemoteMethod(new Request("user_authenticate", loginToken, email, password));
        result.addBlocks(
                (Response<?> response) -> response.getBody(),
                getDefaultErrback("Error authenticating"));
        return result;
    }

    /**
     * Clears the unavailable state set by userSetUnavailable and returns the raw reply body.
     */
    @Override
    public Deferred userCancelUnavailable(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_cancel_unavailable", sessionId));
        result.addBlocks(
                (Response<?> response) -> response.getBody(),
                getDefaultErrback("Error cancelling unavailable"));
        return result;
    }

    /**
     * Exchanges a token under the login token and returns the raw body; the 100 is passed to
     * doRemoteMethod as given.
     */
    @Override
    public Deferred userExchangeToken(String loginToken, String token) {
        Deferred result = doRemoteMethod(new Request("user_exchange_token", loginToken, token), 100);
        result.addBlocks(
                (Response<?> response) -> response.getBody(),
                getDefaultErrback("Error exchange token"));
        return result;
    }

    /**
     * Needs no session id, only the branding id; the reply is converted with deserializeBranding.
     * Passes 10 to doRemoteMethod.
     */
    @Override
    public Deferred userGetBranding(int brandingId) {
        Deferred result = doRemoteMethod(new Request("user_get_branding", brandingId), 10);

        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got branding");
            return Deserializer.deserializeBranding(response.getBody());
        }, getDefaultErrback("Error getting branding"));
        return result;
    }

    /**
     * Fetches one contact by id and converts it with the same deserializer used for pushed contact
     * events.
     */
    @Override
    public Deferred userGetContact(String sessionId, int contactId) {
        Deferred result = doRemoteMethod(new Request("user_get_contact", sessionId, contactId), 10);

        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got contact");
            return Deserializer.deserializeBriefContact(response.getBody());
        }, getDefaultErrback("Error getting contact"));
        return result;
    }

    /**
     * Remote name is "user_search_contacts"; the reply is read as a paginated map with the false
     * flag.
     */
    @Override
    public Deferred userGetContacts(String sessionId, String query, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(
                new Request("user_search_contacts", sessionId, query, minresults, maxresults),
                100);
        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all contacts");
            return Deserializer.deserializePaginatedResult(response.getBody(), false);
        }, getDefaultErrback("Error getting contacts"));
        return result;
    }

    /**
     * Resolves the user's enterprise in two steps: list the enterprises, then fetch full info for
     * one of them.
     */
    @Override
    public Deferred userGetEnterprises(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_get_enterprises", sessionId), 100);

        result.addBlocks((Response<Object[]> response) -> {
            Object[] enterprises = response.getBody();
            Deferred enterpriseResult;

            // With one or more entries, only the first entry's "token" is used. For example, with
            // three enterprises only enterprises[0] is fetched, and that nested Deferred is
            // returned from the callback. With an empty list the callback returns false.
            if (enterprises.length > 0) {
                enterpriseResult = enterpriseGetInfo(sessionId, (String) ((Map<String, Object>) enterprises[0]).get("token"));
                // An identity callback: it returns the Enterprise unchanged.
                enterpriseResult.addCallback(new Callback<Enterprise>() {
                    @Override
                    public Object cb(Enterprise res) throws Exception {
                        return res;
                    }
                });
                return enterpriseResult;
            }

            return false;
        }, getDefaultErrback("Error getting enterprises"));
        return result;
    }

    /**
     * Fetches the signed-in user's account; the reply map becomes an Account.
     */
    @Override
    public Deferred userGetInfo(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_get_info", sessionId));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializeAccount(response.getBody()),
                getDefaultErrback("Error getting user info"));
        return result;
    }

    /**
     * One of the two group searches that pass true as the paginated deserializer flag; the other
     * is userSearchOnCallGroupFavorites.
     */
    @Override
    public Deferred userGetOnCallGroups(String sessionId, String query, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(
                new Request("user_search_on_call_groups", sessionId, query, minresults, maxresults),
                100);
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializePaginatedResult(response.getBody(), true),
                getDefaultErrback("Error getting on-call groups"));
        return result;
    }

    /**
     * Returns the raw permissions body with no conversion.
     */
    @Override
    public Deferred userGetPermissions(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_get_permissions", sessionId), 100);
        result.addBlocks((Response<?> response) -> response.getBody(), getDefaultErrback("Error getting permissions"));
        return result;
    }

    /**
     * Returns the raw body as the personal room URL; sessionGetPersonalRoomFor takes such a URL.
     */
    @Override
    public Deferred userGetPersonalRoomUrl(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_get_personal_room_url", sessionId));
        result.addBlocks((Response<?> response) -> response.getBody(), getDefaultErrback("Error getting user personal room url"));
        return result;
    }

    /**
     * Converts each workspace map, then returns the workspaces sorted rather than in reply order.
     */
    @Override
    public Deferred userGetWorkspaces(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_get_workspaces", sessionId));

        result.addBlocks((Response<Object[]> response) -> {
            Object[] workspaces = response.getBody();
            Workspace[] res = new Workspace[workspaces.length];

            for (int i = 0; i < workspaces.length; i++) {
                res[i] = Deserializer.deserializeWorkspace((Map<String, Object>) workspaces[i]);
            }

            // Arrays.asList wraps the array in a fixed-size list, so Collections.sort reorders it
            // in place by Workspace's natural ordering. Callers can replace elements but cannot
            // add or remove them.
            List<Workspace> workspaceList = Arrays.asList(res);
            Collections.sort(workspaceList);
            return workspaceList;
        }, getDefaultErrback("Error getting user workspaces"));
        return result;
    }

    /**
     * The account-level policy takes no arguments; it uses the same deserializer as
     * enterprisePasswordPolicy.
     */
    @Override
    public Deferred userPasswordPolicy() {
        Deferred result = doRemoteMethod(new Request("user_password_policy"));
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializePasswordPolicy(response.getBody()),
                getDefaultErrback("Error getting personal user password policy"));
        return result;
    }

    /**
     * Same shape as userExchangeToken, under the "user_refresh_token" method.
     */
    @Override
    public Deferred userRefreshToken(String loginToken, String token) {
        Deferred result = doRemoteMethod(new Request("user_refresh_token", loginToken, token), 100);
        result.addBlocks(
                (Response<?> response) -> response.getBody(),
                getDefaultErrback("Error refreshing token"));
        return result;
    }

    /**
     * Asks the server to send the confirmation again; the result is only a success flag.
     */
    @Override
    public Deferred userResendConfirmation(String sessionId) {
        Deferred result = doRemoteMethod(new Request("user_resend_confirmation", sessionId));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resending confirmation"));
        return result;
    }

    /**
     * Needs only the email, with no session id; the result is only a success flag.
     */
    @Override
    public Deferred userResetPassword(String email) {
        Deferred result = doRemoteMethod(new Request("user_reset_password", email));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resetting password"));
        return result;
    }

    @Override
    public Deferred userSearchAllContacts(String sessionId, String query, int minresults, int maxresults) {
        // A null query is sent as an empty string, unlike the other searches, which pass query
        // through unchanged; the reply is a paginated map read with the false flag.
        Deferred result = doRemoteMethod(
                new Request("user_search_all_contacts", sessionId, query == null ? "" : query, minresults, maxresults),
                100);
        result.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all contacts");
            return Deserializer.deserializePaginatedResult(response.getBody(), false);
        }, getDefaultErrback("Error getting contacts"));
        return result;
    }

    /**
     * Paginated search limited to favorite contacts, read with the false flag.
     */
    @Override
    public Deferred userSearchFavorites(String sessionId, String query, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(
                new Request("user_search_favorites", sessionId, query, minresults, maxresults),
                100);
        result.addBlocks(
                (Response<Map<String, Object>> response) -> {
                    Timber.v("got all favorite contacts");
                    return Deserializer.deserializePaginatedResult(response.getBody(), false);
                },
                getDefaultErrback("Error getting favorite contacts"));
        return result;
    }

    /**
     * The on-call group favorites search, which passes true to the paginated deserializer, as
     * userGetOnCallGroups does.
     */
    @Override
    public Deferred userSearchOnCallGroupFavorites(String sessionId, String query, int minresults, int maxresults) {
        Deferred result = doRemoteMethod(
                new Request("user_search_on_call_group_favorites", sessionId, query, minresults, maxresults),
                100);
        result.addBlocks(
                (Response<Map<String, Object>> response) -> {
                    Timber.v("got all favorite on call groups");
                    return Deserializer.deserializePaginatedResult(response.getBody(), true);
                },
                getDefaultErrback("Error getting favorite on call groups"));
        return result;
    }

    /**
     * The session id travels in the Object array and the picture bytes as a stream; the reply map
     * becomes an avatar through deserializeAvatar. A null pictureData throws NullPointerException
     * before sending.
     */
    @Override
    public Deferred userSetAvatar(String sessionId, byte[] pictureData) {
        Deferred result = doRemoteMethod(
                new Request("user_set_avatar", new Object[]{sessionId},
                        new InputStream[]{new ByteArrayInputStream(pictureData)}),
                100);
        result.addBlocks(
                (Response<Map<String, Object>> response) -> Deserializer.deserializeAvatar(response.getBody()),
                getDefaultErrback("Error setting avatar"));
        return result;
    }

    /**
     * The profile setters below all follow one shape: send the session id and one value under a
     * "user_set_" method and reduce success to true.
     */
    @Override
    public Deferred userSetEmail(String sessionId, String email) {
        Deferred result = doRemoteMethod(new Request("user_set_email", sessionId, email));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting email"));
        return result;
    }

    @Override
    public Deferred userSetLocation(String sessionId, String location) {
        Deferred result = doRemoteMethod(new Request("user_set_location", sessionId, location));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting location"));
        return result;
    }

    @Override
    public Deferred userSetName(String sessionId, String name) {
        Deferred result = doRemoteMethod(new Request("user_set_name", sessionId, name));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting name"));
        return result;
    }

    /**
     * available is sent as a raw boolean; the result is a success flag.
     */
    @Override
    public Deferred userSetOnCall(String sessionId, boolean available) {
        Deferred result = doRemoteMethod(new Request("user_set_on_call", sessionId, available));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting on-call"));
        return result;
    }

    /**
     * Both password fields are sent; comparing them is left to the server.
     */
    @Override
    public Deferred userSetPassword(String sessionId, String password, String confirmPassword) {
        Deferred result = doRemoteMethod(new Request("user_set_password", sessionId, password, confirmPassword));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting password"));
        return result;
    }

    @Override
    public Deferred userSetPhone(String sessionId, String phone) {
        Deferred result = doRemoteMethod(new Request("user_set_phone", sessionId, phone));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting phone number"));
        return result;
    }

    @Override
    public Deferred userSetStatus(String sessionId, String status) {
        Deferred result = doRemoteMethod(new Request("user_set_status", sessionId, status));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting status"));
        return result;
    }

    @Override
    public Deferred userSetTitle(String sessionId, String title) {
        Deferred result = doRemoteMethod(new Request("user_set_title", sessionId, title));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting title"));
        return result;
    }

    /**
     * time is a boxed Integer, so a null value is placed into the Request as null rather than
     * throwing here.
     */
    @Override
    public Deferred userSetUnavailable(String sessionId, Integer time, String reason) {
        Deferred result = doRemoteMethod(new Request("user_set_unavailable", sessionId, time, reason));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting unavailable"));
        return result;
    }

    @Override
    public Deferred userSetUsername(String sessionId, String username) {
        Deferred result = doRemoteMethod(new Request("user_set_username", sessionId, username));
        result.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting username"));
        return result;
    }

    /**
     * Returns the raw reply body after the switch.
     */
    @Override
    public Deferred workspaceSwitch(String sessionId, int workspaceId) {
        Deferred result = doRemoteMethod(new Request("workspace_switch", sessionId, workspaceId));
        result.addBlocks(
                (Response<?> response) -> response.getBody(),
                getDefaultErrback("Error switching workspace"));
        return result;
    }

}
