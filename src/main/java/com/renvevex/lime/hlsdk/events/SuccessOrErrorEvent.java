package com.renvevex.lime.hlsdk.events;

/**
 * Base of the events that report an outcome; a null error means success.
 */
public class SuccessOrErrorEvent {

    private final Throwable error;

    public SuccessOrErrorEvent() {
        this(null);
    }

    public SuccessOrErrorEvent(Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}
