/*
 * Holds one call-history entry in fields set only by the constructor; Lombok generates
 * m-prefix-free getters such as getCallId() and isOutgoing(), and no setters.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;

import java.util.Date;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(prefix = "m")
@SuppressWarnings({"unused", "WeakerAccess"})
public class RecentCall {
    private String mCallId;
    private Callable mCallable;
    private int mDuration;
    private String mReason;
    private Date mStartTime;
    private boolean mSuccessful;
    // The array reference is stored as passed, so later changes to the caller's array show through
    // getTags().
    private String[] mTags;
    private boolean mOutgoing;
    private String mContactToken;

    // Parameter order differs from field order, with callId and contactToken last, so positional
    // calls must follow this signature.
    public RecentCall(Callable callable,
                      boolean outgoing,
                      Date startTime,
                      int duration,
                      String reason,
                      boolean successful,
                      String[] tags,
                      String callId,
                      String contactToken) {
        mCallable = callable;
        mOutgoing = outgoing;
        mStartTime = startTime;
        mDuration = duration;
        mReason = reason;
        mSuccessful = successful;
        mTags = tags;
        mCallId = callId;
        mContactToken = contactToken;
    }
}
