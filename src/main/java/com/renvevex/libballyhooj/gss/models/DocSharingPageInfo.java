/*
 * Holds one resource id, taken from the constructor argument.
 */
package com.renvevex.libballyhooj.gss.models;

public class DocSharingPageInfo {

    private String resourceId;

    public DocSharingPageInfo(String docline) {
        this.resourceId = docline;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

}
