/*
 * A password rule made of display text, a regex, and a required flag, all final.
 */
package com.renvevex.libballyhooj.client.models;

public class PasswordRule {
    private final String text;
    private final String regex;
    private final boolean required;

    public PasswordRule(String text, String regex, boolean required) {
        this.text = text;
        this.regex = regex;
        this.required = required;
    }
}
