package com.renvevex.lime.hlsdk.models.gss;

/**
 * A simple class linking a value to an arbitrary key
 */
public class KeyedValue <T> {
    /**
     * Not final, but nothing in this class reassigns it after construction.
     */
    private T value;
    private final String key;

    public KeyedValue(String key, T value) {
        this.value = value;
        this.key = key;
    }

    public T getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }
}
