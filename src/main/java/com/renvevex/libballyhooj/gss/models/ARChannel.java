/*
 * Names an AR channel by its wire string. fromString compares case-insensitively and falls back to
 * NONE for unknown or null input; for example "Video" gives VIDEO and "foo" gives NONE.
 */
package com.renvevex.libballyhooj.gss.models;

public enum ARChannel {

    NONE("none"),
    OPENTOK("opentok"),
    VIDEO("video");

    private final String arChannel;

    ARChannel(String arChannel) {
        this.arChannel = arChannel;
    }

    public String getArChannel() {
        return arChannel;
    }

    public static ARChannel fromString(String channel) {
        for (ARChannel value : values()) {
            if(value.getArChannel().equalsIgnoreCase(channel)) {
                return value;
            }
        }

        return NONE;
    }
}
