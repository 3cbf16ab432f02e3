/*
 * One comment on a call, holding the text, the author and the time. The author's name and avatar
 * URL are read from the BriefContact each time they are requested.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.Date;

public class CallComment implements Comparable<CallComment> {
    private BriefContact author;
    private String comment;
    private Date time;

    public CallComment(String comment, BriefContact author, Date time) {
        this.comment = comment;
        this.author = author;
        this.time = time;
    }

    public String getAuthorName() {
        return this.author.getName();
    }

    public String getAuthorAvatarUrl() {
        return this.author.getAvatarUrl();
    }

    public Date getTime() {
        return this.time;
    }

    public String getComment() {
        return this.comment;
    }

    // newest comments first
    @Override
    public int compareTo(CallComment o) {
        // Negating Date.compareTo reverses the order. A 10:00 comment compared with a 09:00 one
        // gives a positive result, negated to a negative one, so the 10:00 comment sorts first. A
        // null time on either side throws NullPointerException.
        return -this.time.compareTo(o.getTime());
    }
}
