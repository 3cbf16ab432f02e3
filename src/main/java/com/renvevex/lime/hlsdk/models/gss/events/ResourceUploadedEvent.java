/*
 * Carries a resource id string in a public mutable field, which the getter also returns.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class ResourceUploadedEvent {

    public String resourceId;

    public ResourceUploadedEvent(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

}
