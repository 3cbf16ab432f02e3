/*
 * Holds an enterprise disclaimer: its text, whether acceptance is needed, and whether the user is
 * deleted on decline. All fields are final and set once, and the boxed ones may be null.
 */
package com.renvevex.libballyhooj.client.models;

public class Disclaimer {
    private final Integer enterpriseId;
    private final String enterpriseName;
    private final Boolean needsAcceptance;
    private final String text;
    private final Boolean deleteUserUponDecline;

    public Disclaimer(Integer enterpriseId, String enterpriseName, Boolean needsAcceptance, String text,
                      Boolean deleteUserUponDecline) {
        this.enterpriseId = enterpriseId;
        this.enterpriseName = enterpriseName;
        this.needsAcceptance = needsAcceptance;
        this.text = text;
        this.deleteUserUponDecline = deleteUserUponDecline;
    }
}
