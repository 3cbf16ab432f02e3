/*
 * Password requirements: a description string plus a list of PasswordRule entries.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.ArrayList;

public class PasswordPolicy {
    private String passwordRequiredDescription;
    private ArrayList<PasswordRule> rules;

    /**
     * Starts with an empty, mutable rule list and a null description.
     */
    public PasswordPolicy() {
        this.rules = new ArrayList<>();
    }

    public PasswordPolicy(String description, ArrayList<PasswordRule> rules) {
        this.passwordRequiredDescription = description;
        this.rules = rules;
    }

    public String getPasswordRequiredDescription() {
        return this.passwordRequiredDescription;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect this policy.
     */
    public ArrayList<PasswordRule> getRules() {
        return this.rules;
    }
}
