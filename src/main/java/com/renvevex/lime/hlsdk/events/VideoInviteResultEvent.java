/*
 * Outcome of a video invite to one contact. The contact-only constructor reports success; the
 * other constructor also carries the error.
 */
package com.renvevex.lime.hlsdk.events;

public class VideoInviteResultEvent extends SuccessOrErrorEvent {

    private final String contact;

    public VideoInviteResultEvent(String contact) {
        this.contact = contact;
    }

    public VideoInviteResultEvent(Throwable error, String contact) {
        super(error);
        this.contact = contact;
    }

    public String getContact() {
        return contact;
    }
}
