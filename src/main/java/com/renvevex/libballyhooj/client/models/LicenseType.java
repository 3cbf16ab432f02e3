/*
 * License kinds, each tied to a lowercase string.
 */
package com.renvevex.libballyhooj.client.models;

public enum LicenseType {
    TEAM("team"),
    EXPERT("expert");
    
    private final String licenseString;

    LicenseType(String licenseString) {
        this.licenseString = licenseString;
    }

    public String getLicenseString() {
        return this.licenseString;
    }

    // unknown values fall back to EXPERT
    public static LicenseType fromString(String licenseString) {
        // The match ignores case, so "Team" gives TEAM. Null matches nothing and also yields
        // EXPERT.
        for (LicenseType lt : values()) {
            if (lt.getLicenseString().equalsIgnoreCase(licenseString)) {
                return lt;
            }
        }
        return EXPERT;
    }
}
