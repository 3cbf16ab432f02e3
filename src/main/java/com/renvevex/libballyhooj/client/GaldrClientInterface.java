/*
 * Defines the request API of a client, with calls grouped by area: connection, user, device,
 * session, search, diagnostics, disclaimers, links, call data, enterprise, contacts, contact
 * requests, groups and workspaces. Each request returns a Deferred to which the caller attaches
 * its result and error handling. Events flowing the other way go to the GaldrClientDelegate
 * registered with setDelegate. runBlock and raiseError let callers place their own code, or an
 * existing exception, into the same kind of Deferred chain. NullClient in this package implements
 * the whole interface.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every method except setDelegate, stop and setUserId returns a Deferred.
 */
public interface GaldrClientInterface {

    /**
     * The method takes a single delegate, and the interface offers no way to register several
     * listeners.
     */
    void setDelegate(GaldrClientDelegate del);
    void stop();

    // SETUP
    void setUserId(Serializable user_id);

    /**
     * runBlock takes caller code as a BasicBlock and hands back a Deferred. NullClient's version
     * never runs the block and returns a failing Deferred instead.
     */
    Deferred runBlock(BasicBlock fn);
    /**
     * raiseError turns an existing exception into a Deferred, so a caller can start or continue a
     * chain with a failure in the same way a failed request would.
     */
    Deferred raiseError(Exception error);

    // Basic Connection
    Deferred connPing();
    /**
     * token and app are only names: implementations may name these parameters differently, and
     * arguments bind by position.
     */
    Deferred connRegister(String token, String app);
    Deferred connUnregister(String token, String app);

    // User Calls
    Deferred anonymousAuthenticate(String device_id);
    Deferred userAuthenticate(String username, String password, String device_id);
    Deferred userExchangeToken(String token, String device_id);
    Deferred userRefreshToken(String token, String device_id);

    /**
     * The search and list calls take offset followed by limit for paging.
     */
    Deferred userSearchAllContacts(String user_id, String query, int offset, int limit);
    Deferred userSearchFavorites(String user_id, String query, int offset, int limit);
    Deferred userSearchOnCallGroupFavorites(String user_id, String type, int offset, int limit);

    Deferred userGetPersonalRoomUrl(String user_id);
    Deferred userGetPermissions(String user_id);
    Deferred userGetInfo(String user_id);
    Deferred userGetContact(String user_id, int contact_id);
    Deferred userGetBranding(int enterprise_id);
    Deferred userGetContacts(String contact_id, String query, int offset, int limit);
    /**
     * final on an interface parameter has no effect on implementers; it does not carry over to
     * their method declarations.
     */
    Deferred userGetOnCallGroups(final String route_num, String query, int offset, int limit);
    Deferred userGetEnterprises(String user_id);
    Deferred userGetWorkspaces(String user_id);
    Deferred userSetUsername(String user_id, String username);
    Deferred userSetName(String user_id, String name);
    /**
     * The avatar is passed as raw bytes, and no image format is fixed here.
     */
    Deferred userSetAvatar(String user_id, byte[] avatar);
    Deferred userSetPhone(String user_id, String phone);
    Deferred userSetEmail(String user_id, String email);
    Deferred userSetTitle(String user_id, String title);
    Deferred userSetLocation(String user_id, String location);
    /**
     * The old password comes before the new one, and an implementation receives them in that order
     * whatever it names its parameters.
     */
    Deferred userSetPassword(String user_id, String old_password, String new_password);
    Deferred userSetStatus(String action, String softphone);
    /**
     * duration is a boxed Integer, so callers may pass null where an int parameter would not allow
     * it.
     */
    Deferred userSetUnavailable(String actions, Integer duration, String reason);
    Deferred userCancelUnavailable(String contact_id);
    Deferred userResendConfirmation(String user_id);
    Deferred userSetOnCall(String type, boolean on_call);
    Deferred userResetPassword(String user_id);
    Deferred userPasswordPolicy();

    // Device
    Deferred deviceSetState(String state);
    Deferred deviceSetPushId(String action, String push_id, String push_id_type);
    Deferred deviceDeletePushId(String action, String push_id);

    // Session Calls
    Deferred sessionCreate(String contact_id, String[] contact_ids);
    /**
     * Unlike sessionCreate, which takes string ids, this variant takes a host id and a numeric
     * v_callerid.
     */
    Deferred sessionCreateWithContact(String host_id, int v_callerid);
    Deferred sessionGetById(String user_id, String session_id);
    Deferred sessionGetRecent(String user_id);
    Deferred sessionGetRecentCalls(String organizer_id);
    Deferred sessionGetWithUsers(String user_id, String[] participant_ids);
    Deferred sessionGetHelp(String organizer_id, int offset, int limit);
    Deferred sessionGetPersonalRoomFor(String organizer_id, String host_id);
    Deferred sessionGetGssSessionAuth(String session_id);
    Deferred sessionLeave(String session_id);
    Deferred sessionAddUser(String session_id, String user_id);
    Deferred sessionSendVideoRequest(String session_id);
    Deferred sessionAcceptVideoRequest(String session_id, String user_id);
    /**
     * code and reason describe why the video request is turned down, while the accept and cancel
     * calls take only the session and user ids.
     */
    Deferred sessionDeclineVideoRequest(String session_id, String user_id, int code, String reason);
    Deferred sessionCancelVideoRequest(String session_id, String user_id);
    Deferred sessionGeneratePin(String session_id);
    Deferred sessionClearPin(String session_id);
    Deferred sessionSendThirdPartyInvite(String session_id, String name, String mobile, String email, String caller_id, String type);
    Deferred sessionVideoInviteWithContact(String from_user_id, String name, String company, int v_callerid);
    Deferred sessionSendGroupInvite(String caller_id, String group_id, int from, int to);

    // Search
    Deferred searchUser(String query, String campaign, int limit);

    // Diagnostics
    Deferred diagnosticUploadLogFile(String encoded_user_id, String subject, String message, byte[] data);
    /**
     * The event is a free-form map of names to values.
     */
    Deferred diagnosticAnalytics(String user_id, HashMap<String, Object> event);

    // Disclaimer
    Deferred disclaimerAccept(String user_id, boolean accept);
    Deferred disclaimerGet(String user_id);
    Deferred disclaimerAcceptForMeetingRoom(String user_id, String room_id, boolean accept);
    Deferred disclaimerGetForMeetingRoom(String user_id, String room_id);

    // Link
    Deferred getLinkDataCenter(String user_id, String link_id);
    /**
     * The LinkType value selects the kind of link to create.
     */
    Deferred linkCreate(String user_id, LinkType type, String link_id);
    Deferred linkGetInfo(String user_id, String link_id);
    Deferred linkSend(String user_id, String to_name, String to_email, String subject, String message, String caller_id, String link_id);

    // Calling Line
    Deferred callGetTags(String tenant_id, String user_id);
    Deferred callGetComments(String user_id, String call_guid);
    Deferred callSetTags(String tenant_id, String user_id, String[] tags);
    Deferred callAddTags(String tenant_id, String user_id, String[] tags);
    Deferred callAddComment(String tenant_id, String user_id, String comment);
    Deferred callSetRating(String tenant_id, String user_id, int rating);
    /**
     * The attachment is sent as an in-memory byte array, with its size and file type passed
     * separately.
     */
    Deferred callAddAttachment(String tenant_id, String guid, String user_id, String display_name, String file_type, int file_size, byte[] file_data);
    Deferred callGetSurvey(String user_id, String company_id);

    // Enterprise
    Deferred enterpriseGetInfo(String user_id, String public_id);
    Deferred enterprisePasswordPolicy(String public_id);
    Deferred enterpriseGetUsers(String public_id);
    Deferred enterpriseSearchUsers(String user_id, String public_id, String domain_id, int cid, int limit);
    Deferred enterpriseGetContacts(String public_id, String user_id, int offset, int limit);
    Deferred enterpriseGetCallTags(String public_id);

    // Contact
    Deferred contactFavorite(String user_id, Serializable much_id, boolean value);
    /**
     * much_id is Serializable here, as in the favorite and delete calls, so the contact id's type
     * is not fixed to a string or an int.
     */
    Deferred contactTag(String user_id, Serializable much_id, String comment);
    Deferred contactUntag(String user_id, Serializable much_id, String comment);
    Deferred contactDelete(String user_id, Serializable much_id);

    /**
     * contactSendInvite takes the contact id as an int, unlike the Serializable ids of the calls
     * above.
     */
    Deferred contactSendInvite(String caller_id, int contact_id);
    Deferred recommendSyncAddressbook(String user_id, ArrayList<String> contact_phones);

    // Contact Request
    Deferred contactRequestCreate(String user_id, String contact_id, String text);
    /**
     * The ContactRequestAction value selects what the update does to the request.
     */
    Deferred contactRequestUpdate(String user_id, Serializable contact_request_id, ContactRequestAction action);
    Deferred contactRequestGetIncoming(String user_id);
    Deferred contactRequestGetOutgoing(String user_id);

    // Group
    Deferred groupFavorite(String user_id, Serializable much_id, boolean value);

    // Workspace
    Deferred workspaceSwitch(String user_id, int w_id);

}
