/*
 * An analytics event made of a name and an optional value; the one-argument constructor leaves the
 * value null.
 */
package com.renvevex.lime.hlsdk.events;

public class AnalyticsEvent {

    private final String name;
    private final String value;

    public AnalyticsEvent(String name) {
        this(name, null);
    }

    public AnalyticsEvent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
