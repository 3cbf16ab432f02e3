/*
 * Holds enterprise branding and normalises its input on construction. An empty or null product
 * name or default avatar URL becomes null, and the accent colour string is parsed into an Android
 * colour int.
 */
package com.renvevex.libballyhooj.client.models;

import android.graphics.Color;
import android.text.TextUtils;

import timber.log.Timber;

public class BrandingV421 {
    private final boolean enabled;
    private final String productName;
    private Integer accentColor;
    private final String bigLogoUrl;
    private final String defaultAvatarUrl;

    public BrandingV421(boolean enabled, String productName, String accentColor, String bigLogoUrl, String defaultAvatarUrl) {
        this.enabled = enabled;
        this.productName = TextUtils.isEmpty(productName) ? null : productName;
        // Any exception from parsing is logged and leaves accentColor null, so callers of
        // getAccentColor must handle null. For example, the empty string cannot be parsed.
        try {
            this.accentColor = Integer.valueOf(Color.parseColor(accentColor));
        } catch (Exception e) {
            Timber.e(e, "error parsing branding color (accentColor = '" + accentColor + "'", new Object[0]);
        }
        // Unlike the product name and the default avatar URL, an empty bigLogoUrl is kept as
        // given.
        this.bigLogoUrl = bigLogoUrl;
        this.defaultAvatarUrl = TextUtils.isEmpty(defaultAvatarUrl) ? null : defaultAvatarUrl;
    }

    public Integer getAccentColor() {
        return this.accentColor;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getBigLogoUrl() {
        return this.bigLogoUrl;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getDefaultAvatarUrl() {
        return this.defaultAvatarUrl;
    }
}
