/*
 * Defines reading and writing of a user's data: profile fields, tokens, enterprises, contact
 * requests, recent calls and sessions, and availability and disclaimer flags. Most fields come as
 * a getter paired with a setter of the same type. setFromAccount and updateTokens are the
 * exceptions, since they fill data in bulk. Methods tied to menu hints and the help space URL take
 * an Android Context, so they can only be called where one is available.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;
import android.util.SparseArray;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.RecentCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represent a Lime user and the CRUD interface for
 * all the datas of it.
 */
public interface UserInterface {
    String getAuthToken();
    Account.AuthType getAuthType();
    Avatar getAvatar();
    Enterprise getDefaultEnterprise();
    String getEmail();
    /**
     * Keyed by int, as SparseArray requires, while the contact request maps below are keyed by
     * Serializable.
     */
    SparseArray<Enterprise> getEnterprises();
    String getHelpSpaceSessionId();
    String getHelpSpaceUrl();
    String getHelpSpaceUrlForGaldr();
    /**
     * Typed as Serializable, so callers must not assume a String or numeric id.
     */
    Serializable getId();
    /**
     * Incoming and outgoing requests live in separate maps, each with its own setter.
     */
    Map<Serializable, ContactRequest> getIncomingContactRequests();
    LicenseType getLicenseType();
    String getLocation();
    String getMobilePhone();
    String getName();
    Oauth2 getOauth2();
    Map<Serializable, ContactRequest> getOutgoingContactRequests();
    ArrayList<RecentCall> getRecentCalls();
    HashMap<String, GaldrSession> getRecentGaldrSessions();
    String getRefreshToken();
    String getStatus();
    String getTitle();
    Date getUnavailableExpiresAt();
    String getUsername();
    boolean hasHelpSpace();
    boolean inEnterprise();
    boolean isAnonymous();
    boolean isAvailable();
    boolean isDisclaimerAccepted();
    boolean isExpert();
    boolean isExpertOnCall();
    /**
     * The only getter that needs a Context; setShowMenuHintsOn takes one as well.
     */
    boolean isShowMenuHintsOn(Context context);
    boolean needsToAcceptDisclaimer();
    void removeHelpSpace();
    void setAuthToken(String authToken);
    void setAuthType(Account.AuthType authType);
    void setAvailable(boolean a);
    void setAvatar(Avatar avatar);
    void setDisclaimerAccepted(boolean disclaimerAccepted);
    void setEmail(String email);
    void setEnterprises(SparseArray<Enterprise> enterprises);
    /**
     * Fills fields from one Account in a single call, as opposed to the per-field setters.
     */
    void setFromAccount(Account account);
    void setHelpSpaceSessionId(String helpSpaceSessionId);
    void setHelpSpaceUrl(Context appCtxt, String helpSpaceUrl);
    void setId(Serializable id);
    void setIncomingContactRequests(Map<Serializable, ContactRequest> contactRequests);
    void setIsExpert(boolean b);
    void setIsExpertOnCall(boolean b);
    void setLicenseType(LicenseType licenseType);
    void setLocation(String l);
    void setMobilePhone(String mp);
    void setName(String name);
    void setOauth2(Oauth2 auth2);
    void setOutgoingContactRequests(Map<Serializable, ContactRequest> contactRequests);
    void setRecentCalls(ArrayList<RecentCall> calls);
    void setRecentGaldrSessions(HashMap<String, GaldrSession> sessions);
    void setRefreshToken(String refreshToken);
    void setShowMenuHintsOn(Context appCtxt, boolean v);
    void setStatus(String status);
    void setTitle(String title);
    void setUnavailableExpiresAt(Date d);
    void setUsername(String username);
    /**
     * Takes an untyped Object array, so the order and types of its elements are defined by each
     * implementation.
     */
    void updateTokens(Object[] tokens);
}
