/*
 * Holds the schema 1 role parameters: helper, receiver, pen-only and frozen, either parsed from
 * the incoming parameter map or set later. Photo-related getters return empty values instead of
 * the base-class nulls, and the photo setters ignore their input. The observer id is not
 * overridden, so it stays null.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;

@SuppressWarnings("unused")
public class ParamsSchema1 extends ParamsBase implements Params {

    /**
     * Declared here rather than in ParamsBase. ParamsSchema3 keeps the field but stops reporting
     * it.
     */
    public boolean penOnly;

    public ParamsSchema1() {
    }

    public ParamsSchema1(Map<String, Object> parameters) {
        // Missing keys give "" for the ids and false for the flags. A key present with a null
        // value leaves a null id, while a null flag fails unboxing with NullPointerException.
        this.helperId = (parameters.containsKey("helper")) ? (String) parameters.get("helper") : "";
        this.receiverId = (parameters.containsKey("receiver")) ? (String) parameters.get("receiver") : "";
        this.penOnly = (parameters.containsKey("pen_only")) && (boolean) parameters.get("pen_only");
        this.frozen = (parameters.containsKey("frozen")) && (boolean) parameters.get("frozen");
    }

    @Override
    public boolean isPenOnly() {
        return penOnly;
    }

    @Override
    public String getHelperId() {
        return helperId;
    }

    @Override
    public String getReceiverId() {
        return receiverId;
    }

    @Override
    public int getUsePhotoState() {
        return 0;
    }

    @Override
    public String getUsePhotoInitiator() {
        return "";
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return null;
    }

    @Override
    public String getUsePhotoResourceId() {
        return "";
    }

    @Override
    public Uri getUsePhotoUri() {
        // Returns Uri.EMPTY rather than null, so callers can call Uri methods on the result
        // without a check.
        return Uri.EMPTY;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }
    
    @Override
    public void setPenOnly(boolean penOnly) {
        this.penOnly = penOnly;
    }

    @Override
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public void setHelperId(String helperId) {
        this.helperId = helperId;
    }

    @Override
    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {

    }

    @Override
    public void setUsePhotoInitiator(String usePhotoInitiator) {

    }

    @Override
    public void setUsePhotoMode(PhotoModes mode) {
    }

    @Override
    public void setUsePhotoUri(String usePhotoUri) {

    }

}
