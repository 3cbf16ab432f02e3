package com.renvevex.lime.hlsdk.models.gss;

/**
 * Simple immutable holder for a string value
 */
public class ValueHolder {
    /**
     * Final and set only by the constructor; it may hold null.
     */
    private final String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
