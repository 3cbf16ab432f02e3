/*
 * Models a user account with contact details, presence, expert flags, the authentication kind,
 * OAuth2 links and a license type. There are two ways to fill one in. The long constructor
 * converts the raw authType and licenseType strings itself. Builder instead gathers values and, in
 * build, copies each one through the static setXxx2 methods into an Account made by the private
 * two-argument constructor. After construction those static setters are the only code here that
 * writes the fields, and instances expose getters only.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.HasUsername;
import com.renvevex.libballyhooj.model.NamedEntity;

import java.io.Serializable;
import java.util.Date;

public class Account extends NamedEntity<Serializable> implements HasUsername, HasEmail {
    private boolean available;
    private String email;
    private String location;
    private String status;
    private String title;
    private String username;
    /**
     * Starts as a fresh default Avatar, so an Account from the private constructor has a non-null
     * avatar until build replaces it with Builder's value.
     */
    private Avatar avatar = new Avatar();
    private Date unavailableExpiresAt;
    private boolean expert;
    private boolean expertOnCall;
    /**
     * This is null only when the Account comes from Builder and setAuthType was never called. The
     * long constructor always picks one of the two constants.
     */
    private AuthType authType;
    private Oauth2 oauth2;
    private boolean disclaimerAccepted;
    private String phoneNumber;
    /**
     * Set through LicenseType.fromString in the long constructor, so an unknown or null string
     * there becomes EXPERT.
     */
    private LicenseType licenseType;

    public enum AuthType {
        OAUTH_2,
        PASSWORD
    }

    /**
     * Sets only the id and name. Builder is the only caller, and its build method fills in every
     * other field.
     */
    private Account(Serializable id, String name) {
        super(id, name);
    }

    /**
     * authType must not be null, because equals is called on it. The match is exact and
     * case-sensitive, so "OAUTH2" yields PASSWORD. licenseType may be null or unknown.
     */
    public Account(Serializable id, String name, String username, String email, String status, Avatar avatar, boolean available, Date unavailableExpiresAt, boolean expert, boolean expertOnCall, String authType, Oauth2 oauth2, boolean disclaimerAccepted, String title, String location, String phoneNumber, String licenseType) {
        super(id, name);
        this.username = username;
        this.email = email;
        this.status = status;
        this.avatar = avatar;
        this.available = available;
        this.unavailableExpiresAt = unavailableExpiresAt;
        this.expert = expert;
        this.expertOnCall = expertOnCall;
        // anything other than "oauth2" is treated as password authentication
        this.authType = !authType.equals("oauth2") ? authType.equals("password") ? AuthType.PASSWORD : AuthType.PASSWORD : AuthType.OAUTH_2;
        this.oauth2 = oauth2;
        this.disclaimerAccepted = disclaimerAccepted;
        this.title = title;
        this.location = location;
        this.phoneNumber = phoneNumber;
        // fromString never returns null, so an Account built this way always has a license type.
        this.licenseType = LicenseType.fromString(licenseType);
    }

    // Static setters used by Builder; each returns the value it stored.
    public static AuthType setAuthType2(Account account, AuthType authType) {
        account.authType = authType;
        return authType;
    }

    public static Avatar setAvatar2(Account account, Avatar avatar) {
        account.avatar = avatar;
        return avatar;
    }

    public static LicenseType setLicenseType2(Account account, LicenseType licenseType) {
        account.licenseType = licenseType;
        return licenseType;
    }

    public static Oauth2 setOauth22(Account account, Oauth2 oauth2) {
        account.oauth2 = oauth2;
        return oauth2;
    }

    public static String setUsername2(Account account, String username) {
        account.username = username;
        return username;
    }

    public static Date setUnavailableExpiresAt2(Account account, Date unavailableExpiresAt) {
        account.unavailableExpiresAt = unavailableExpiresAt;
        return unavailableExpiresAt;
    }

    public static boolean setDisclaimerAccepted2(Account account, boolean disclaimerAccepted) {
        account.disclaimerAccepted = disclaimerAccepted;
        return disclaimerAccepted;
    }

    public static String setTitle2(Account account, String title) {
        account.title = title;
        return title;
    }

    public static boolean setAvailable2(Account account, boolean available) {
        account.available = available;
        return available;
    }

    public static String setLocation2(Account account, String location) {
        account.location = location;
        return location;
    }

    public static boolean setExpert2(Account account, boolean expert) {
        account.expert = expert;
        return expert;
    }

    public static String setPhoneNumber2(Account account, String phoneNumber) {
        account.phoneNumber = phoneNumber;
        return phoneNumber;
    }

    public static boolean setExpertOnCall2(Account account, boolean expertOnCall) {
        account.expertOnCall = expertOnCall;
        return expertOnCall;
    }

    public static String setEmail2(Account account, String email) {
        account.email = email;
        return email;
    }

    public static String setStatus2(Account account, String status) {
        account.status = status;
        return status;
    }

    @Override // com.renvevex.libballyhooj.model.HasUsername
    public String getUsername() {
        return this.username;
    }

    @Override // com.renvevex.libballyhooj.model.HasEmail
    public String getEmail() {
        return this.email;
    }

    public AuthType getAuthType() {
        return this.authType;
    }

    public Avatar getAvatar() {
        return this.avatar;
    }

    public Date getUnavailableExpiresAt() {
        return this.unavailableExpiresAt;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public boolean isExpert() {
        return this.expert;
    }

    public boolean isExpertOnCall() {
        return this.expertOnCall;
    }

    public boolean isDisclaimerAccepted() {
        return this.disclaimerAccepted;
    }

    public Oauth2 getOauth2() {
        return this.oauth2;
    }

    public String getTitle() {
        return this.title;
    }

    public String getStatus() {
        return this.status;
    }

    public String getLocation() {
        return this.location;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public LicenseType getLicenseType() {
        return this.licenseType;
    }

    /**
     * Keeps its own copy of every field and writes nothing into the Account until build. Its
     * defaults match the Account's: a fresh Avatar, false flags and null for everything else.
     */
    public static class Builder {
        /**
         * Created once in the constructor and returned by every build call. Building twice
         * therefore returns the same object, and the second call overwrites the fields of the
         * first result.
         */
        private Account account;
        private boolean available;
        private boolean disclaimerAccepted;
        private String email;
        private String location;
        private String status;
        private String title;
        private String username;
        private Avatar avatar = new Avatar();
        private Date unavailableExpiresAt;
        private boolean expert;
        private boolean expertOnCall;
        private AuthType authType;
        private Oauth2 oauth2;
        private String phoneNumber;
        private LicenseType licenseType;

        /**
         * Creates the target Account immediately, so its id and name are fixed before any setter
         * runs.
         */
        public Builder(Serializable id, String name) {
            this.account = new Account(id, name);
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * A null argument is stored as is, and the built Account's getAvatar then returns null.
         */
        public Builder setAvatar(Avatar avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setAvailable(boolean available) {
            this.available = available;
            return this;
        }

        public Builder setUnavailableExpiresAt(Date unavailableExpiresAt) {
            this.unavailableExpiresAt = unavailableExpiresAt;
            return this;
        }

        public Builder setExpert(boolean expert) {
            this.expert = expert;
            return this;
        }

        public Builder setExpertOnCall(boolean expertOnCall) {
            this.expertOnCall = expertOnCall;
            return this;
        }

        /**
         * Uses the same mapping as the long constructor but tolerates null: "oauth2".equals(null)
         * is false, so null becomes PASSWORD. If this method is never called, authType stays null.
         */
        public Builder setAuthType(String authType) {
            this.authType = "oauth2".equals(authType) ? AuthType.OAUTH_2 : AuthType.PASSWORD;
            return this;
        }

        public Builder setDisclaimerAccepted(boolean disclaimerAccepted) {
            this.disclaimerAccepted = disclaimerAccepted;
            return this;
        }

        public Builder setOauth2(Oauth2 oauth2) {
            this.oauth2 = oauth2;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        /**
         * Converts the string immediately, ignoring case, so "Team" gives TEAM. If this method is
         * never called, licenseType stays null rather than EXPERT.
         */
        public Builder setLicenseType(String licenseType) {
            this.licenseType = LicenseType.fromString(licenseType);
            return this;
        }

        /**
         * Copies all fifteen gathered values, including unset ones. Any field not set on Builder
         * therefore overwrites the Account with Builder's default (false, null or the fresh
         * Avatar). Afterwards it returns the Account shared with earlier build calls.
         */
        public Account build() {
            Account.setUsername2(this.account, this.username);
            Account.setEmail2(this.account, this.email);
            Account.setStatus2(this.account, this.status);
            Account.setAvatar2(this.account, this.avatar);
            Account.setAvailable2(this.account, this.available);
            Account.setUnavailableExpiresAt2(this.account, this.unavailableExpiresAt);
            Account.setExpert2(this.account, this.expert);
            Account.setExpertOnCall2(this.account, this.expertOnCall);
            Account.setAuthType2(this.account, this.authType);
            Account.setOauth22(this.account, this.oauth2);
            Account.setDisclaimerAccepted2(this.account, this.disclaimerAccepted);
            Account.setTitle2(this.account, this.title);
            Account.setLocation2(this.account, this.location);
            Account.setPhoneNumber2(this.account, this.phoneNumber);
            Account.setLicenseType2(this.account, this.licenseType);
            return this.account;
        }
    }
}
