/*
 * The immutable outcome of a one-time-use link invite: whether the invitee is a registered user, a
 * status code each for the email and SMS invites, and the email and phone number used.
 */
package com.renvevex.libballyhooj.client.models;

public class OneTimeUseLinkInviteResult {
    /**
     * Named status codes for emailInviteStatus and smsInviteStatus. The constructor does not
     * restrict either value, so other codes can be stored as well.
     */
    public static final int IGNORED = 1;
    public static final int SUCCEEDED = 0;
    private final String email;
    private final int emailInviteStatus;
    private final String phoneNumber;
    private final boolean registeredUser;
    private final int smsInviteStatus;

    public OneTimeUseLinkInviteResult(boolean registeredUser, int emailInviteStatus, int smsInviteStatus, String email, String phoneNumber) {
        this.registeredUser = registeredUser;
        this.emailInviteStatus = emailInviteStatus;
        this.smsInviteStatus = smsInviteStatus;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public boolean isRegisteredUser() {
        return this.registeredUser;
    }

    public int getEmailInviteStatus() {
        return this.emailInviteStatus;
    }

    public int getSmsInviteStatus() {
        return this.smsInviteStatus;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }
}
