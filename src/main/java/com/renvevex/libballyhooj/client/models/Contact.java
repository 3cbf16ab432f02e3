/*
 * A full contact record, used as a reachable Callable of type CONTACT. It adds a username, email,
 * status, token, tags and enterprise ids, and exposes them through HasUsername, HasEmail and
 * HasToken. Both lists are held by reference: getTags and getEnterpriseIds return the stored
 * lists, and setTags stores the caller's list.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.HasEmail;
import com.renvevex.libballyhooj.model.HasToken;
import com.renvevex.libballyhooj.model.HasUsername;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact extends Callable<Serializable> implements HasUsername, HasEmail, HasToken {
    private String email;
    private List<Integer> enterpriseIds;
    private String status;
    private List<String> tags;
    private String token;
    private String username;

    public Contact(Serializable id, String name, String username, String email, String status, Avatar avatar, String token, boolean favorite, List<String> tags, List<Integer> enterpriseIds) {
        // Every Contact is created reachable, because the last argument is always true.
        super(id, name, avatar, favorite, Callable.CallableType.CONTACT, true);
        // The arguments below immediately replace these initial values, so a null email, tags or
        // enterpriseIds argument ends up stored as null.
        this.email = "";
        this.tags = new ArrayList<>();
        this.enterpriseIds = new ArrayList<>();
        this.username = username;
        this.email = email;
        this.status = status;
        this.token = token;
        this.tags = tags;
        this.enterpriseIds = enterpriseIds;
    }

    @Override // com.renvevex.libballyhooj.model.HasToken
    public String getToken() {
        return this.token;
    }

    @Override // com.renvevex.libballyhooj.model.HasUsername
    public String getUsername() {
        return this.username;
    }

    @Override // com.renvevex.libballyhooj.model.HasEmail
    public String getEmail() {
        return this.email;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Uses the same rule as BriefContact: the id is null, or its text contains "anon".
     */
    public boolean isAnonymous() {
        return getId() == null || getId().toString().contains("anon");
    }

    public List<String> getTags() {
        return this.tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Integer> getEnterpriseIds() {
        return this.enterpriseIds;
    }
}
