/*
 * Fluent builder for HLVideoEntryInfo: it starts from a session id and token and fills in the
 * user's display data. Each setter overwrites the field and returns the same builder, so later
 * calls win, and build() passes any field never set as null.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.lime.hlsdk.client.model.HLVideoEntryInfo;

import java.io.Serializable;

public class VideoEntryInfoBuilder {
    private String sessionId;
    private String sessionToken;
    private String name;
    private String avatarUrl;
    private String title;
    private Serializable id;

    public VideoEntryInfoBuilder(String sessionId, String sessionToken) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    public HLVideoEntryInfo build() {
        return new HLVideoEntryInfo(
                this.sessionId,
                this.sessionToken,
                this.name,
                this.avatarUrl,
                id,
                title
        );
    }

    public VideoEntryInfoBuilder withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Replaces the session id and token given to the constructor.
     */
    public VideoEntryInfoBuilder fromSession(GaldrSession session) {
        this.sessionId = session.getId();
        this.sessionToken = session.getToken();

        return this;
    }

    /**
     * Sets id as well as name and avatar. A later withId or withName call overrides these; for
     * example, fromUser(u).withId(x) builds with x as the id.
     */
    public VideoEntryInfoBuilder fromUser(User user) {
        this.avatarUrl = user.getAvatarUrl();
        this.name = user.getName();
        this.id = user.getId();

        return this;
    }

    /**
     * Typed Serializable so it can hold the id taken from User as well as a caller-supplied value.
     */
    public VideoEntryInfoBuilder withId(Serializable id) {
        this.id = id;

        return this;
    }

    public VideoEntryInfoBuilder withAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public VideoEntryInfoBuilder withName(String name) {
        this.name = name;
        return this;
    }
}
