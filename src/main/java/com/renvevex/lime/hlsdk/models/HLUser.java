/*
 * Holds the signed-in user's state in memory: tokens, profile fields copied from an Account,
 * enterprise memberships, contact requests, recent calls, Galdr sessions and a help space URL.
 * Profile fields are filled by the three-argument constructor or later by setFromAccount. Tokens
 * change through setAuthToken, setRefreshToken or updateTokens. Collection getters return the very
 * objects held in the fields, so changes made by callers show up in this user. The menu-hints flag
 * is not a field; it is the "menu_hints" entry of the default shared preferences, read and written
 * only for users who are not anonymous.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.lime.hlsdk.client.model.HLFullClientUser;
import com.renvevex.lime.hlsdk.misc.Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HLUser implements UserInterface, HLFullClientUser {
    private Serializable id;
    /**
     * Empty by default, but every constructor overwrites both tokens, so the one-argument form
     * leaves the refresh token null.
     */
    private String authToken = "";
    private String refreshToken = "";
    private String title = "";
    private String location = "";
    private String mobilePhone = "";
    private String name = "";
    private String username = "";
    private String email = "";
    /**
     * True until an Account is copied in.
     */
    private boolean available = true;
    private Date unavailableExpiresAt;
    private String status = "";
    private Account.AuthType authType;
    private Avatar avatar = new Avatar();
    /**
     * Null means no help space. It is set by setHelpSpaceUrl, cleared by removeHelpSpace, and
     * decoded again on every getter call.
     */
    private Uri helpSpaceUrl = null;
    private String helpSpaceSessionId = "";
    private boolean isExpert = false;
    private boolean isExpertOnCall = false;
    /**
     * EXPERT only until an Account supplies the license type.
     */
    private LicenseType licenseType = LicenseType.EXPERT;
    private Oauth2 oauth2;
    private boolean disclaimerAccepted;
    /**
     * One shared NullUser instance, created when this class loads.
     */
    public static final NullUser NULL_USER = new NullUser();

    /**
     * Keyed by int; SparseArray keeps its keys in ascending order, which getDefaultEnterprise
     * relies on.
     */
    private SparseArray<Enterprise> enterprises = new SparseArray<>();
    private Map<Serializable, ContactRequest> incomingContactRequests = new HashMap<>();
    private Map<Serializable, ContactRequest> outgoingContactRequests = new HashMap<>();
    private HashMap<String, GaldrSession> recentGaldrSessions = new HashMap<>();
    private ArrayList<RecentCall> recentCalls = new ArrayList<>();

    public HLUser(String authToken) {
        // Delegates with a null refresh token.
        this(authToken, null);
    }

    public HLUser(String authToken, String refreshToken) {
        super();
        this.authToken = authToken;
        this.refreshToken = refreshToken;
    }

    public HLUser(String authToken, String refreshToken, Account account) {
        this(authToken, refreshToken);

        // Load properties
        this.id = account.getId();
        this.name = account.getName();
        this.setTitle(account.getTitle());
        this.setLocation(account.getLocation());
        this.username = account.getUsername();
        this.email = account.getEmail();
        this.available = account.isAvailable();
        this.unavailableExpiresAt = account.getUnavailableExpiresAt();
        this.status = account.getStatus();
        this.avatar = account.getAvatar();
        this.isExpert = account.isExpert();
        this.isExpertOnCall = account.isExpertOnCall();
        this.authType = account.getAuthType();
        this.oauth2 = account.getOauth2();
        this.disclaimerAccepted = account.isDisclaimerAccepted();
        this.licenseType = account.getLicenseType();
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public Account.AuthType getAuthType() {
        return authType;
    }

    @Override
    public Avatar getAvatar() {
        return avatar;
    }

    @Override
    public Enterprise getDefaultEnterprise() {
        // Picks the enterprise with the smallest key: with keys 7 and 3, keyAt(0) is 3. Returns
        // null when there are none.
        return enterprises.size() > 0 ? enterprises.get(enterprises.keyAt(0)) : null;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public SparseArray<Enterprise> getEnterprises() {
        return enterprises;
    }

    @Override
    public String getHelpSpaceSessionId() {
        return helpSpaceSessionId;
    }

    @Override
    public String getHelpSpaceUrl() {
        // Treats a missing or empty URL as no help space. Otherwise the whole string is
        // percent-decoded as UTF-8, so "%2F" becomes "/", and then parsed with java.net.URL; a
        // string that fails to parse also yields "".
        if (helpSpaceUrl == null || android.text.TextUtils.isEmpty(helpSpaceUrl.toString())) {
            return "";
        }

        try {
            return new URL(URLDecoder.decode(helpSpaceUrl.toString(), "UTF-8")).toString();
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String getHelpSpaceUrlForGaldr() {
        // Returns only the decoded path, without scheme or host: an encoded path "/a%20b" gives
        // "/a b". Unlike getHelpSpaceUrl, the result is not checked by URL parsing.
        if (helpSpaceUrl == null) {
            return "";
        }

        try {
            return URLDecoder.decode(helpSpaceUrl.getEncodedPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public Serializable getId() {
        return id;
    }

    @Override
    public Map<Serializable, ContactRequest> getIncomingContactRequests() {
        return incomingContactRequests;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getMobilePhone() {
        return mobilePhone;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Oauth2 getOauth2() {
        return oauth2;
    }

    @Override
    public Map<Serializable, ContactRequest> getOutgoingContactRequests() {
        return outgoingContactRequests;
    }

    @Override
    public ArrayList<RecentCall> getRecentCalls() {
        return recentCalls;
    }

    @Override
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return recentGaldrSessions;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getUnavailableExpiresAt() {
        return unavailableExpiresAt;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean hasHelpSpace() {
        // Uses the same empty test as getHelpSpaceUrl, so the two agree on whether a help space
        // exists.
        return helpSpaceUrl != null && !TextUtils.isEmpty(helpSpaceUrl.toString());
    }

    @Override
    public boolean inEnterprise() {
        // The null check covers a null passed to setEnterprises.
        return enterprises != null && enterprises.size() > 0;
    }

    @Override
    public boolean isAnonymous() {
        // An id containing "anon" anywhere counts, so both "anon-12" and "user_anon" are
        // anonymous, as is a null id.
        return getId() == null || getId().toString().contains("anon");
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isDisclaimerAccepted() {
        return disclaimerAccepted;
    }

    @Override
    public boolean isExpert() {
        return isExpert;
    }

    @Override
    public boolean isExpertOnCall() {
        return isExpertOnCall;
    }

    @Override
    public boolean isShowMenuHintsOn(Context context) {
        // Anonymous users always get false; for other users an unset preference reads as true.
        if (isAnonymous()) {
            return false;
        } else {
            return PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean("menu_hints", true);
        }
    }

    @Override
    public boolean needsToAcceptDisclaimer() {
        // The null check runs first, so isDisclaimerEnabled is never called on a missing
        // enterprise; without a default enterprise no disclaimer is needed.
        return getDefaultEnterprise() != null
                && !disclaimerAccepted
                && getDefaultEnterprise().isDisclaimerEnabled();
    }

    @Override
    public void removeHelpSpace() {
        // Resets to the state of a new user, so hasHelpSpace becomes false and both URL getters
        // return "".
        helpSpaceUrl = null;
        helpSpaceSessionId = "";
    }

    @Override
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public void setAuthType(Account.AuthType authType) {
        this.authType = authType;
    }

    @Override
    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    @Override
    public void setDisclaimerAccepted(boolean disclaimerAccepted) {
        this.disclaimerAccepted = disclaimerAccepted;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void setEnterprises(SparseArray<Enterprise> enterprises) {
        // Stores the given SparseArray itself, so later changes the caller makes to it are seen
        // here.
        this.enterprises = enterprises;
    }

    @Override
    public void setFromAccount(Account account) {
        // Overwrites every profile field with the account's values, nulls included, through the
        // setters. Tokens, enterprises, contact requests, recent calls, sessions and the help
        // space are left as they were.
        setId(account.getId());
        setName(account.getName());
        setTitle(account.getTitle());
        setLocation(account.getLocation());
        setMobilePhone(account.getPhoneNumber());
        setUsername(account.getUsername());
        setEmail(account.getEmail());
        setStatus(account.getStatus());
        setAvatar(account.getAvatar());
        setAvailable(account.isAvailable());
        setUnavailableExpiresAt(account.getUnavailableExpiresAt());
        setIsExpert(account.isExpert());
        setIsExpertOnCall(account.isExpertOnCall());
        setAuthType(account.getAuthType());
        setOauth2(account.getOauth2());
        setDisclaimerAccepted(account.isDisclaimerAccepted());
        setLicenseType(account.getLicenseType());
    }

    @Override
    public void setHelpSpaceSessionId(String helpSpaceSessionId) {
        this.helpSpaceSessionId = helpSpaceSessionId;
    }

    @Override
    public void setHelpSpaceUrl(Context context, String email) {
        // Keeps whatever Util.getHelpSpaceUrlFromPartial returns for the email; the getters decode
        // it on each read.
        helpSpaceUrl = Util.getHelpSpaceUrlFromPartial(context, email);
    }

    @Override
    public void setId(Serializable id) {
        this.id = id;
    }

    @Override
    public void setIncomingContactRequests(Map<Serializable, ContactRequest> incomingContactRequests) {
        this.incomingContactRequests = incomingContactRequests;
    }

    @Override
    public void setIsExpert(boolean isExpert) {
        this.isExpert = isExpert;
    }

    @Override
    public void setIsExpertOnCall(boolean isOnCallExpert) {
        this.isExpertOnCall = isOnCallExpert;
    }

    @Override
    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setOauth2(Oauth2 oauth2) {
        this.oauth2 = oauth2;
    }

    @Override
    public void setOutgoingContactRequests(Map<Serializable, ContactRequest> outgoingContactRequests) {
        this.outgoingContactRequests = outgoingContactRequests;
    }

    @Override
    public void setRecentCalls(ArrayList<RecentCall> recentCalls) {
        this.recentCalls = recentCalls;
    }

    @Override
    public void setRecentGaldrSessions(HashMap<String, GaldrSession> recentGaldrSessions) {
        this.recentGaldrSessions = recentGaldrSessions;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public void setShowMenuHintsOn(Context context, boolean hints) {
        // Calls for anonymous users are ignored, which matches the getter reporting false for them
        // whatever is stored.
        if (!isAnonymous()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("menu_hints", hints);
            // apply writes to disk in the background, while the in-memory preferences see the new
            // value at once.
            editor.apply();
        }
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setUnavailableExpiresAt(Date unavailableExpiresAt) {
        this.unavailableExpiresAt = unavailableExpiresAt;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void updateTokens(Object[] objects) {
        // Expects the auth token at index 0 and the refresh token at index 1, each turned into
        // text with toString. An array with fewer than two elements leaves both tokens unchanged,
        // and extra elements are ignored.
        if (objects.length > 1) {
            setAuthToken(objects[0].toString());
            setRefreshToken(objects[1].toString());
        }
    }


}
