/*
 * An on-call group modelled as a reachable Callable of type ON_CALL_GROUP. Its description is kept
 * in the inherited extended-info slot 1, alongside the id of the enterprise it belongs to.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;

import java.io.Serializable;

public class Group extends Callable<Serializable> {
    private Serializable enterpriseId;

    public Group(Serializable id, Serializable enterpriseId, String name, Avatar avatar, boolean favorite, String description) {
        super(id, name, avatar, favorite, Callable.CallableType.ON_CALL_GROUP, true);
        setExtendedInfo1(description);
        this.enterpriseId = enterpriseId;
    }

    public String getDescription() {
        return getExtendedInfo1();
    }

    public Serializable getEnterpriseId() {
        return this.enterpriseId;
    }
}
