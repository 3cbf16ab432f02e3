/*
 * Holds an avatar's image URL, timestamp and a default flag. Both shorter constructors set the
 * flag to true, so only the three-argument form can create a non-default avatar. The URL and
 * timestamp can be changed later, but the flag cannot.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.Date;

public class Avatar {
    private boolean defaultFlag;
    private Date timestamp;
    private String url;

    public Avatar() {
        // Gives an empty URL and a null timestamp.
        this(true, "", null);
    }

    public Avatar(String url, Date timestamp) {
        this(true, url, timestamp);
    }

    public Avatar(boolean defaultFlag, String url, Date timestamp) {
        this.url = url;
        this.timestamp = timestamp;
        this.defaultFlag = defaultFlag;
    }

    public boolean isDefault() {
        return this.defaultFlag;
    }

    public String getUrl() {
        return this.url;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
