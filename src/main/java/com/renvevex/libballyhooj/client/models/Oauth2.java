/*
 * Holds an OAuth2 provider name with its logout and account URLs. Both URLs are parsed into
 * Android Uri objects once at construction, so the getters return the parsed Uri instead of the
 * original string.
 */
package com.renvevex.libballyhooj.client.models;

import android.net.Uri;

public class Oauth2 {
    private Uri accountUrl;
    private Uri logoutUrl;
    private String provider;

    public Oauth2(String logoutUrl, String provider, String accountUrl) {
        this.logoutUrl = Uri.parse(logoutUrl);
        this.provider = provider;
        this.accountUrl = Uri.parse(accountUrl);
    }

    public Uri getLogoutUrl() {
        return this.logoutUrl;
    }

    public String getProvider() {
        return this.provider;
    }

    public Uri getAccountUrl() {
        return this.accountUrl;
    }
}
