/*
 * Converts decoded server payloads, given as maps of String to Object with arrays as Object[] and
 * timestamps as Date, into client and GSS model objects. Each method reads fixed keys and casts
 * their values. Nested objects go to sibling methods: an account pulls in deserializeAvatar and
 * deserializeOauth2, and session payloads chain through deserializeSession and deserializeUser.
 * Optional fields get defaults in code. Other fields are cast or unboxed as they come, so a
 * missing primitive value throws NullPointerException and a wrongly typed one throws
 * ClassCastException. The class keeps no state.
 */
package com.renvevex.libballyhooj.comm;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkDataCenter;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkWorkflow;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PaginatedResultBuilder;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.PasswordRule;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.SessionAuth;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssInfo;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

public class Deserializer
{
	/**
	 * Defaults apply only when a key is absent: available is true, the unavailability expiry is
	 * the current time, and both expert flags are false. The avatar and oauth2 maps go straight to
	 * their deserializers, which read from them without a null check, so both must be present.
	 */
	public static Account deserializeAccount(Map<String, Object> map)
	{
		boolean available = true;
		if(map.containsKey("available"))
			available = (Boolean)map.get("available");
		Date expires = new Date(System.currentTimeMillis());
		if(map.containsKey("unavailable_expires_at"))
			expires = (Date)map.get("unavailable_expires_at");
		boolean expert = false;
		if(map.containsKey("is_expert"))
			expert = (Boolean)map.get("is_expert");
		boolean onCall = false;
		if(map.containsKey("expert_on_call"))
			onCall = (Boolean)map.get("expert_on_call");

		Account.Builder accountBuilder = new Account.Builder((Serializable)map.get("id"),
				(String)map.get("name"));
		accountBuilder.setUsername((String)map.get("username"))
				.setTitle((String)map.get("title"))
				.setLocation((String)map.get("location"))
				.setPhoneNumber((String)map.get("phone"))
				.setEmail((String)map.get("email"))
				.setStatus((String)map.get("status"))
				.setAvatar(deserializeAvatar((Map<String, Object>)map.get("avatar")))
				.setAvailable(available)
				.setUnavailableExpiresAt(expires)
				.setExpert(expert)
				.setExpertOnCall(onCall)
				.setAuthType((String)map.get("auth_type"))
				.setOauth2(deserializeOauth2((Map<String, String>)map.get("oauth2")))
				.setLicenseType((String)map.get("license"));
		// Uses a null check rather than containsKey, so a missing or null disclaimer_accepted
		// leaves the builder's own value in place.
		if (map.get("disclaimer_accepted") != null)
		{
			accountBuilder.setDisclaimerAccepted((Boolean) map.get("disclaimer_accepted"));
		}

		return accountBuilder.build();
	}

	/**
	 * is_default falls back to false when absent; the url goes through Utils.getSanitizedUrl and
	 * the timestamp is cast as given.
	 */
	public static Avatar deserializeAvatar(Map<String, Object> map)
	{
		boolean isDefault = false;
		if(map.containsKey("is_default"))
			isDefault = (Boolean)map.get("is_default");
		return new Avatar(isDefault, Utils.getSanitizedUrl((String)map.get("url")),
				(Date)map.get("timestamp"));
	}

	public static BrandingV421 deserializeBranding(Map<String, Object> map)
	{
		return new BrandingV421((Boolean)map.get("enabled"),
				(String)map.get("product_name"),
				(String)map.get("accent_color"),
				Utils.getSanitizedUrl((String)map.get("big_logo_url")),
				Utils.getSanitizedUrl((String)map.get("default_avatar_url")));
	}

	/**
	 * favorite is unboxed directly, so it must be present and non-null. title and location default
	 * to the empty string, and reachable and active default to true; these checks test for null,
	 * so an explicit null also gets the default.
	 */
	public static BriefContact deserializeBriefContact(Map<String, Object> map)
	{
		String name = (String)map.get("name");
		Avatar avatar = deserializeAvatar((Map<String, Object>)map.get("avatar"));
		Serializable id = (Serializable)map.get("id");
		String username = (String)map.get("username");
		boolean favorite = (Boolean)map.get("favorite");
		String title = "";
		if(map.get("title") != null)
			title = (String)map.get("title");
		String location = "";
		if(map.get("location") != null)
			location = (String)map.get("location");
		boolean reachable = true;
		if(map.get("reachable") != null)
			reachable = (Boolean)map.get("reachable");
		boolean active = true;
		if(map.get("active") != null)
			active = (Boolean)map.get("active");
		return new BriefContact(id, name, username, avatar,favorite, title, location, reachable, active);
	}

	/**
	 * The creator map is expanded through deserializeBriefContact, so it carries that method's
	 * requirements, including a non-null favorite.
	 */
	public static CallComment deserializeCallComment(Map<String, Object> serialized)
	{
		return new CallComment((String)serialized.get("text"),
				deserializeBriefContact((Map)serialized.get("creator")),
				(Date)serialized.get("created_at"));
	}

	public static ContactRequest deserializeContactRequest(Map<String, Object> map)
	{
		return new ContactRequest((Serializable)map.get("id"),
				(String)map.get("name"),
				(String)map.get("email"),
				(String)map.get("direction"),
				(Date)map.get("sent_at"),
				deserializeAvatar((Map<String, Object>)map.get("avatar")));
	}

	/**
	 * delete_user_upon_decline defaults to Boolean.FALSE when missing or null; the other values
	 * are passed as boxed objects, so nulls reach the constructor unchanged.
	 */
	public static Disclaimer deserializeDisclaimer(Map<String, Object> map)
	{
		Boolean deleteUserUponDecline = Boolean.FALSE;
		if (map.get("delete_user_upon_decline") != null)
		{
			deleteUserUponDecline = (Boolean) map.get("delete_user_upon_decline");
		}

		return new Disclaimer((Integer)map.get("enterprise_id"),
				(String)map.get("enterprise_name"),
				(Boolean)map.get("needs_acceptance"),
				(String)map.get("disclaimer_text"),
				deleteUserUponDecline);
	}

	public static Enterprise deserializeEnterprise(Map<String, Object> map)
	{
		return new Enterprise((Integer)map.get("id"),
				(String)map.get("name"),
				deserializeBranding((Map<String, Object>)map.get("branding")),
				(String)map.get("token"),
				(Boolean)map.get("disclaimer_enabled"));
	}

	/**
	 * The session_auth map is read twice: once whole, for the token and server under its gss_info,
	 * and once for its nested session_info, which becomes the session.
	 */
	public static GetHelpResponse407 deserializeGetHelpResponse407(Map<String, Object> map)
	{
		return new GetHelpResponse407((String)map.get("request_id"),
				deserializeGssSessionAuth((Map<String, Object>)map.get("session_auth")),
				deserializeSession((Map<String, Object>)
						(((Map)map.get("session_auth")).get("session_info"))));
	}

	public static Group deserializeGroup(Map<String, Object> map)
	{
		return new Group((Integer)map.get("id"),
				(Integer)map.get("enterprise_id"),
				(String)map.get("name"),
				deserializeAvatar((Map<String, Object>)map.get("avatar")),
				(Boolean)map.get("favorite"),
				(String)map.get("description"));
	}

	/**
	 * A missing permissions array becomes an empty list rather than null. The session type arrives
	 * as an integer id and is mapped through SessionType.fromId.
	 */
	public static Access deserializeGssAccessInfo(Map<String, Object> map)
	{
		Timber.d("deserializeGssSessionJoinResponse: %s", map);
		String sessionId = (String) map.get("id");
		String accessToken = (String) map.get("token");
		Object[] serializedPermissions = (Object[]) map.get("permissions");
		ArrayList<String> permissions = new ArrayList<String>();
		if (null == serializedPermissions)
		{
			serializedPermissions = new Object[0];
		}

		for (Object permission : serializedPermissions)
		{
			permissions.add((String) permission);
		}

		SessionType sessionType = SessionType.fromId((Integer) map.get("session_type"));

		String participantId = (String) map.get("participant_id");

		return new Access(sessionId, accessToken, permissions, sessionType, participantId);
	}

	public static GssInfo deserializeGssInfo(Map<String, Object> map)
	{
		Object[] participantList = (Object[])map.get("participants");
		// The raw participant array goes to the shared GssSessionStateFactory instance, which
		// builds the participant map keyed by string.
		Map<String, StateParticipant> participants = GssSessionStateFactory.getInstance().getParticipantMap(participantList);

		return new GssInfo((Boolean)map.get("active"),
				participants);

	}

	public static GssSessionAuth deserializeGssSessionAuth(Map<String, Object> map)
	{
		// Token and server live one level down under gss_info, which must be present.
		Map gssInfo = ((Map)map.get("gss_info"));
		return new GssSessionAuth((String)gssInfo.get("token"),
				(String)gssInfo.get("server"));
	}

	/**
	 * Both arrays are optional: a null extra_permissions yields an empty String[] and a null
	 * guests yields an empty list, so callers never get null for either. Each guest is expanded
	 * with deserializeReceptionUser in payload order.
	 */
	public static GssSessionJoinResponse deserializeGssSessionJoinResponse(Map<String, Object> response)
	{
		Timber.d("deserializeGssSessionJoinResponse: %s", response);
		String participantId = (String) response.get("id");
		String callId = (String) response.get("call_id");

		Object[] serializedGuests = (Object[]) response.get("guests");

		Object[] serializedPermissions = (Object[]) response.get("extra_permissions");
		String[] extraPermissions;
		if (serializedPermissions != null)
		{
			extraPermissions = new String[serializedPermissions.length];
			for (int i = 0; i < serializedPermissions.length; i++)
			{
				String permission = (String) serializedPermissions[i];
				extraPermissions[i] = permission;
			}
		} else {
			extraPermissions = new String[0];
		}


		ArrayList<ReceptionUser> guests = new ArrayList<>();

		if (null == serializedGuests)
		{
			serializedGuests = new Object[0];
		}

		for (Object guest : serializedGuests) {
			ReceptionUser guestModel = deserializeReceptionUser((Map<String,Object>)guest);
			guests.add(guestModel);
		}

		return new GssSessionJoinResponse(participantId, callId, guests, extraPermissions);
	}

	public static GssSessionState deserializeGssSessionState(Map<String, Object> serialized)
	{
		return GssSessionStateFactory.getInstance().getStateFromMap(serialized);
	}

	/**
	 * Maps the wire operation name to a StateOperation by comparing it with each constant's
	 * toString. TextUtils.equals tolerates null, so a null or unrecognised name leaves the
	 * operation as UNKNOWN instead of failing, and the command is still built.
	 */
	public static GssStateCommand deserializeGssStateCommand(String path,
	                                                         String operationString,
	                                                         Object value,
	                                                         boolean success)
	{
		StateOperation operation = StateOperation.UNKNOWN;



		if(TextUtils.equals(operationString, StateOperation.APPEND.toString()))
			operation = StateOperation.APPEND;
		else if(TextUtils.equals(operationString, StateOperation.CLEAR_ALL.toString()))
			operation = StateOperation.CLEAR_ALL;
		else if(TextUtils.equals(operationString, StateOperation.CREATE.toString()))
			operation = StateOperation.CREATE;
		else if(TextUtils.equals(operationString, StateOperation.DELETE.toString()))
			operation = StateOperation.DELETE;
		else if(TextUtils.equals(operationString, StateOperation.UPDATE.toString()))
			operation = StateOperation.UPDATE;
		else if(TextUtils.equals(operationString, StateOperation.ADD.toString()))
			operation = StateOperation.ADD;
		else if(TextUtils.equals(operationString, StateOperation.CLEAR_TOF.toString()))
			operation = StateOperation.CLEAR_TOF;
		else if(TextUtils.equals(operationString, StateOperation.CLEAR_TOS.toString()))
			operation = StateOperation.CLEAR_TOS;


		return new GssStateCommand(path, operation, value, true, success);
	}

	/**
	 * Expects at least two elements, both strings, taken in order as the two constructor
	 * arguments.
	 */
	public static HLLink deserializeHLLink(Object[] array)
	{
		return new HLLink((String)array[0], (String)array[1]);
	}

	public static LinkDataCenter deserializeLinkDataCenter(Map<String, Object> map)
	{
		return new LinkDataCenter((String)map.get("environment"));
	}

	/**
	 * The workflow arrives as an integer mapped through LinkWorkflow.fromInt. Creator and session
	 * must both be present because their deserializers read from the maps directly.
	 */
	public static LinkInfo deserializeLinkInfo(Map<String, Object> map)
	{
		User creator = deserializeUser((Map<String, Object>)map.get("creator"));
		LinkWorkflow workflow = LinkWorkflow.fromInt((Integer)map.get("workflow"));
		GaldrSession session = deserializeSession((Map<String, Object>)map.get("session"));
		return new LinkInfo(creator, workflow, session);
	}

	/**
	 * Takes a positional array rather than a map. The first element is parsed from its toString,
	 * so a Boolean true or the string "true" in any letter case gives true, and anything else
	 * gives false. Elements 1 and 2 must be Integers. The recipient address and phone number come
	 * from the caller, not the payload.
	 */
	public static OneTimeUseLinkInviteResult deserializeLinkSendResult(Object[] map, String recipientEmailAddress, String recipientPhoneNumber)
	{
		return new OneTimeUseLinkInviteResult(
				Boolean.parseBoolean(map[0].toString()),
				(Integer)map[1],
				(Integer)map[2],
				recipientEmailAddress,
				recipientPhoneNumber);
	}

	public static Oauth2 deserializeOauth2(Map<String, String> map)
	{
		return new Oauth2(Utils.getSanitizedUrl(map.get("logout_url")),
				map.get("provider"),
				Utils.getSanitizedUrl((String)map.get("account_url")));
	}

	/**
	 * The organizer's id, name and recording policy come from the nested organizer map, while
	 * enabled is read from the outer map. Returns null when there is no organizer map, so callers
	 * must handle a null result.
	 */
	public static Organizer deserializeOrganizer(Map<String, Object> map)
	{
		Map organizerObj = ((Map)map.get("organizer"));
		if (null != organizerObj )
		{
			Object id = organizerObj.get("id");
			String username = (String)organizerObj.get("name");
			String recordingPolicy = (String)organizerObj.get("recording_policy");

			return new Organizer(id, username, recordingPolicy, (Boolean)map.get("enabled"));
		}
		return null;
	}

	/**
	 * groupResults selects the entry type for the whole page: every entry becomes a Group when
	 * true and a BriefContact otherwise. The entries array must be non-null, and the four paging
	 * counts are unboxed to int, so each must be present.
	 */
	public static PaginatedResult deserializePaginatedResult(Map<String, Object> map, boolean groupResults)
	{
		Object[] entries = (Object[])map.get("entries");
		ArrayList<Object> deserializedEntries = new ArrayList<Object>();
		for(Object entry : entries)
		{
			Map<String, Object> model = (Map<String, Object>)entry;
			Object deserialized;
			if(groupResults)
				deserialized = deserializeGroup(model);
			else
				deserialized = deserializeBriefContact(model);
			deserializedEntries.add(deserialized);
		}

		int currentPage = (Integer)map.get("page");
		int totalPages = (Integer)map.get("total_pages");
		int totalEntries = (Integer)map.get("total_entries");
		int pageSize = (Integer)map.get("page_size");

		return new PaginatedResultBuilder()
				.setEntries(deserializedEntries)
				.setPage(currentPage)
				.setPageSize(pageSize)
				.setTotalPages(totalPages)
				.setTotalEntries(totalEntries)
				.buildPaginatedResult();
	}

	/**
	 * rules must be present, and each rule's required flag is unboxed, so it must be present too.
	 * Rules keep their payload order.
	 */
	public static PasswordPolicy deserializePasswordPolicy(Map<String, Object> map)
	{
		ArrayList<PasswordRule> rules = new ArrayList<PasswordRule>();
		Object[] serializedRules = (Object[])map.get("rules");
		String description = (String)map.get("password_required_description");

		for (Object serializedRule : serializedRules)
		{
			Map<String, Object> attributes = (Map<String, Object>) serializedRule;
			String text = (String)attributes.get("text");
			String regex = (String)attributes.get("regex");
			boolean required = (Boolean) attributes.get("required");

			rules.add(new PasswordRule(text, regex, required));
		}

		return new PasswordPolicy(description, rules);
	}

	/**
	 * is_group is unboxed, so it must be present, and a group entry must carry a group map,
	 * enforced by Objects.requireNonNull. A contact entry without a contact map gets a placeholder
	 * BriefContact with id -1 and name "Anonymous User". The token is read only from the contact
	 * map, so it stays null for groups and placeholders.
	 */
	public static RecentCall deserializeRecentCall(Map<String, Object> map)
	{
		Callable contact;
		String token = null;
		if((Boolean)map.get("is_group"))
			contact = deserializeGroup((Map<String, Object>)Objects.requireNonNull(map.get("group")));
		else
		{
			Map<String, Object> contactMap = (Map<String, Object>)map.get("contact");
			if (null != contactMap) {
				contact = deserializeBriefContact(contactMap);
				token = (String)contactMap.get("token");
			}
			else {

				BriefContact  briefContact = new BriefContact();
				briefContact.setId(-1);
				briefContact.setName("Anonymous User");
				contact = briefContact;
			}
		}
		// tags must be non-null; Arrays.asList(tags).toArray(new String[n]) copies the Object[]
		// into a String[], which throws ArrayStoreException if any tag is not a String.
		Object[] tags = (Object[])map.get("tags");
		return new RecentCall(contact, (Boolean)map.get("outgoing"),
				(Date)map.get("start_time"), (Integer)map.get("duration"),
				(String)map.get("reason"), (Boolean)map.get("status"),
				Arrays.asList(tags).toArray(new String[tags.length]),
				(String)map.get("call_id"), token);
	}

	/**
	 * Here avatar is a plain URL string, not a nested avatar map, so it is sanitised directly
	 * rather than going through deserializeAvatar.
	 */
	public static ReceptionUser deserializeReceptionUser(Map<String, Object> map)
	{
		String id = (String)map.get("user_id");
		String name = (String)map.get("display_name");
		String avatarUrl = Utils.getSanitizedUrl((String) map.get("avatar"));
		String requestId = (String) map.get("request_id");

		return new ReceptionUser(id, name, avatarUrl, requestId);
	}

	public static RequestInfo deserializeRequestInfo(Map<String, Object> map)
	{
		GssSessionAuth sessionAuth = deserializeGssSessionAuth((Map<String, Object>)map.get("session_auth"));
		String requestId = (String)map.get("request_id");
		return new RequestInfo(sessionAuth, requestId);
	}

	public static Resource deserializeResource(Map<String, Object> map) {
		Resource resource = new Resource();
		resource.setId((String) map.get("id"));
		resource.setOwner((String) map.get("owner"));
		resource.setDescription((String) map.get("description"));
		resource.setMimeType((String) map.get("mime_type"));
		return resource;
	}

	/**
	 * users must be present; each entry is expanded through deserializeUser into an array of the
	 * same length and order.
	 */
	public static GaldrSession deserializeSession(Map<String, Object> map)
	{
		Object[] usersMapArray = (Object[])map.get("users");
		User[] users = new User[usersMapArray.length];
		for (int i = 0; i < usersMapArray.length; i++)
		{
			Map<String, Object> user = (Map<String, Object>) usersMapArray[i];
			users[i] = deserializeUser(user);
		}

		return new GaldrSession((String)map.get("id"),
				(String)map.get("token"), users,
				(String)map.get("pin"),
				(Date)map.get("updated_at"),
				(Boolean)map.get("video_active"));
	}

	/**
	 * Reads the same map twice: deserializeGssSessionAuth takes its gss_info, and session_info
	 * becomes the session. This matches the session_auth layout that deserializeGetHelpResponse407
	 * reads.
	 */
	public static SessionAuth deserializeSessionAuth(Map<String, Object> map)
	{
		GssSessionAuth auth = deserializeGssSessionAuth(map);
		GaldrSession session = deserializeSession((Map<String, Object>)map.get("session_info"));
		return new SessionAuth(auth, session);
	}

	/**
	 * The avatar map must be present, since deserializeAvatar reads from it without a null check.
	 */
	public static User deserializeUser(Map<String, Object> map)
	{
		return new User((Serializable)map.get("id"), (String)map.get("name"),
				(String)map.get("username"),
				deserializeAvatar((Map<String, Object>)map.get("avatar")));
	}

	public static Workspace deserializeWorkspace(Map<String, Object> map)
	{
		return new Workspace((Integer)map.get("id"), (String)map.get("name"));
	}
}
