/*
 * Stands in for a user that is not there, so callers can read user fields without null checks.
 * Most getters return a fixed placeholder: an empty string, false, a fixed enum value, or a new
 * empty collection or default model object. Only the auth token and the id are stored. Every other
 * setter throws its argument away, and removeHelpSpace and updateTokens do nothing. Each
 * collection or model getter builds a new instance on every call, so any change a caller makes to
 * a returned object is lost on the next call.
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
import com.renvevex.lime.hlsdk.client.model.HLFullClientUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Null Object used as effective null in {@link UserInterface}
 */
public class NullUser implements UserInterface, HLFullClientUser {

    /**
     * Starts as an empty string so getAuthToken does not return null before setAuthToken runs;
     * after that it holds whatever setAuthToken was given, null included.
     */
    private String authToken = "";
    /**
     * Stays null until setId is called, so getId is the one getter here that can return null.
     */
    private Serializable userId;

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public Account.AuthType getAuthType() {
        // Fixed value that setAuthType cannot change, even though no OAuth2 tokens are held.
        return Account.AuthType.OAUTH_2;
    }

    @Override
    public Avatar getAvatar() {
        // A new Avatar on every call, so edits to the returned object are not kept; Enterprise and
        // Oauth2 below behave the same way.
        return new Avatar();
    }

    @Override
    public Enterprise getDefaultEnterprise() {
        return new Enterprise();
    }

    @Override
    public String getEmail() {
        return "";
    }

    @Override
    public SparseArray<Enterprise> getEnterprises() {
        // A new empty array with capacity zero on every call; the map and list getters below work
        // the same way and ignore their setters.
        return new SparseArray<>(0);
    }

    @Override
    public String getHelpSpaceSessionId() {
        return "";
    }

    @Override
    public String getHelpSpaceUrl() {
        return "";
    }

    @Override
    public String getHelpSpaceUrlForGaldr() {
        return "";
    }

    @Override
    public Serializable getId() {
        return userId;
    }

    @Override
    public Map<Serializable, ContactRequest> getIncomingContactRequests() {
        return new HashMap<>(0);
    }

    @Override
    public LicenseType getLicenseType() {
        // Fixed value that setLicenseType does not change.
        return LicenseType.EXPERT;
    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public String getMobilePhone() {
        return "";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Oauth2 getOauth2() {
        // Built from three empty strings, matching the empty getRefreshToken and getAuthToken
        // defaults.
        return new Oauth2("","","");
    }

    @Override
    public Map<Serializable, ContactRequest> getOutgoingContactRequests() {
        return new HashMap<>(0);
    }

    @Override
    public ArrayList<RecentCall> getRecentCalls() {
        return new ArrayList<>(0);
    }

    @Override
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return new HashMap<>(0);
    }

    @Override
    public String getRefreshToken() {
        return "";
    }

    @Override
    public String getStatus() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public Date getUnavailableExpiresAt() {
        // Returns the current time when called, so two calls can give different instants;
        // setUnavailableExpiresAt has no effect on it.
        return new Date();
    }

    @Override
    public String getUsername() {
        return "";
    }

    @Override
    public boolean hasHelpSpace() {
        return false;
    }

    @Override
    public boolean inEnterprise() {
        return false;
    }

    @Override
    public boolean isAnonymous() {
        // Reports false, so code that branches on anonymous users will not treat this placeholder
        // as one.
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isDisclaimerAccepted() {
        return false;
    }

    @Override
    public boolean isExpert() {
        return false;
    }

    @Override
    public boolean isExpertOnCall() {
        return false;
    }

    @Override
    public boolean isShowMenuHintsOn(Context appContext) {
        return false;
    }

    @Override
    public boolean needsToAcceptDisclaimer() {
        return false;
    }

    /**
     * There is no help space to drop, so nothing happens.
     */
    @Override
    public void removeHelpSpace() {

    }

    @Override
    public void setAuthToken(String token) {
        // One of only two setters that keep their value; getAuthToken returns it afterwards.
        authToken = token;
    }

    @Override
    public void setAuthType(Account.AuthType authType) {

    }

    @Override
    public void setAvailable(boolean available) {

    }

    @Override
    public void setAvatar(Avatar a) {
    }

    @Override
    public void setDisclaimerAccepted(boolean disclaimerAccepted) {

    }

    @Override
    public void setEmail(String email) {

    }

    @Override
    public void setEnterprises(SparseArray<Enterprise> enterprises) {

    }

    /**
     * The Account is ignored, so every getter except getAuthToken and getId still returns its
     * placeholder afterwards.
     */
    @Override
    public void setFromAccount(Account account) {

    }

    @Override
    public void setHelpSpaceSessionId(String sessionId) {

    }

    @Override
    public void setHelpSpaceUrl(Context appContext, String url) {

    }

    @Override
    public void setId(Serializable id) {
        // Stored so that getId returns it; this and setAuthToken are the only state changes on
        // this object.
        this.userId = id;
    }

    @Override
    public void setIncomingContactRequests(Map<Serializable, ContactRequest> incomingContactRequests) {

    }

    @Override
    public void setIsExpert(boolean isExpert) {

    }

    @Override
    public void setIsExpertOnCall(boolean isExpertOnCall) {

    }

    @Override
    public void setLicenseType(LicenseType licenseType) {

    }

    @Override
    public void setLocation(String l) {
    }

    @Override
    public void setMobilePhone(String mobilePhone) {

    }

    @Override
    public void setName(String n) {
    }

    @Override
    public void setOauth2(Oauth2 oauth2) {

    }

    @Override
    public void setOutgoingContactRequests(Map<Serializable, ContactRequest> outgoingContactRequests) {

    }

    @Override
    public void setRecentCalls(ArrayList<RecentCall> recentCalls) {

    }

    @Override
    public void setRecentGaldrSessions(HashMap<String, GaldrSession> galdrSessions) {

    }

    @Override
    public void setRefreshToken(String refreshToken) {

    }

    @Override
    public void setShowMenuHintsOn(Context appContext, boolean value) {

    }

    @Override
    public void setStatus(String s) {
    }

    @Override
    public void setTitle(String t) {
    }

    @Override
    public void setUnavailableExpiresAt(Date e) {
    }

    @Override
    public void setUsername(String u) {
    }

    /**
     * The array is ignored and authToken stays as it was; only setAuthToken changes it.
     */
    @Override
    public void updateTokens(Object[] tokens) {
    }
}
