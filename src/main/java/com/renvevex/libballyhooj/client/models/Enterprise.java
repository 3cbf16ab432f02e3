/*
 * Models an enterprise with an id, name, token, disclaimer flag, member contacts and branding.
 * Both constructors start with an empty contact list and always set a branding object, falling
 * back to a disabled one built from empty strings. getColor, getProductName and
 * getDefaultAvatarUrl all read through that branding. update overwrites the id, name, disclaimer
 * flag, branding and token from another Enterprise.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasToken;
import com.renvevex.libballyhooj.model.NamedEntity;

import java.util.ArrayList;
import java.util.List;

public class Enterprise extends NamedEntity<Integer> implements HasToken {
    private BrandingV421 branding;
    private List<BriefContact> contacts;
    private boolean disclaimerEnabled;
    private String name2;
    private String token;

    public Enterprise() {
        // Uses id 0 and a null name. The fallback branding's empty colour string fails to parse,
        // so getColor returns null.
        super(Integer.valueOf(0), null);
        this.contacts = new ArrayList<>();
        this.branding = new BrandingV421(false, "", "", "", "");
    }

    public Enterprise(int id, String name, BrandingV421 input, String token, boolean disclaimerEnabled) {
        super(Integer.valueOf(id), name);
        this.contacts = new ArrayList<>();
        this.token = token;
        this.disclaimerEnabled = disclaimerEnabled;
        // A null branding argument gets the same disabled fallback, so getBranding is non-null
        // right after construction.
        if (input != null) {
            this.branding = input;
        } else {
            this.branding = new BrandingV421(false, "", "", "", "");
        }
    }

    @Override // com.renvevex.libballyhooj.model.HasToken
    public String getToken() {
        return this.token;
    }

    public boolean isDisclaimerEnabled() {
        return this.disclaimerEnabled;
    }

    public BrandingV421 getBranding() {
        return this.branding;
    }

    public List<BriefContact> getContacts() {
        return this.contacts;
    }

    public void setContacts(List<BriefContact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Accepts null. After that, getColor, getProductName and getDefaultAvatarUrl throw
     * NullPointerException.
     */
    public void setBranding(BrandingV421 branding) {
        this.branding = branding;
    }

    public String name() {
        return this.name2;
    }

    public void setName() {
        this.name2 = this.name2;
    }

    public void setDisclaimerEnabled(boolean disclaimerEnabled) {
        this.disclaimerEnabled = disclaimerEnabled;
    }

    /**
     * Shares the other enterprise's branding object instead of copying it, and leaves this
     * enterprise's contact list untouched.
     */
    public void update(Enterprise enterprise) {
        setId(enterprise.getId());
        setName(enterprise.getName());
        setDisclaimerEnabled(enterprise.isDisclaimerEnabled());
        setBranding(enterprise.getBranding());
        this.token = enterprise.getToken();
    }

    public Integer getColor() {
        return getBranding().getAccentColor();
    }

    public String getProductName() {
        return getBranding().getProductName();
    }

    public String getDefaultAvatarUrl() {
        return getBranding().getDefaultAvatarUrl();
    }
}
