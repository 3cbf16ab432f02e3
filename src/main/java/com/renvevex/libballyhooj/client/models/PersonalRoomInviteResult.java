/*
 * Immutable pair of a success flag and a GaldrSession; Lombok strips the m prefix, giving
 * isSuccess() and getSession().
 */
package com.renvevex.libballyhooj.client.models;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(prefix = "m")
public class PersonalRoomInviteResult {
    private final GaldrSession mSession;
    private final boolean mSuccess;

    public PersonalRoomInviteResult(boolean success, GaldrSession session) {
        mSuccess = success;
        mSession = session;
    }
}
