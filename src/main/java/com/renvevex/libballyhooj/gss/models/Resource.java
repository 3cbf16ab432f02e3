/*
 * Adds a description and a MIME type string to what Ownable carries, with plain getters and
 * setters that store values as given, null included.
 */
package com.renvevex.libballyhooj.gss.models;

public class Resource extends Ownable {
    private String description;
    private String mimeType;

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
