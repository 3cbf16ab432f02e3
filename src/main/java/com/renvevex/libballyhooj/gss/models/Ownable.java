/*
 * Abstract base that adds an owner string to an IdentifiedEntity with String ids. The drawable
 * shape models extend it.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.IdentifiedEntity;

public abstract class Ownable extends IdentifiedEntity<String> {

    private String owner;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
