/*
 * Schema 3 role parameters: the schema 2 fields without pen-only. They are parsed from the
 * parameter map the same way, except that pen_only is skipped.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class ParamsSchema3 extends ParamsSchema2 implements Params {
    public ParamsSchema3() {
    }

    public ParamsSchema3(Map<String, Object> parameters) {

        this.helperId = (parameters.containsKey("helper")) ? (String) parameters.get("helper") : "";
        this.receiverId = (parameters.containsKey("receiver")) ? (String) parameters.get("receiver") : "";
        // pen_only is not read in schema 3
        this.frozen = (parameters.containsKey("frozen")) && (boolean) parameters.get("frozen");

        //Schema 2
        this.usePhotoState = (parameters.containsKey("use_photo")) ? (int) parameters.get("use_photo") : 0;
        this.usePhotoInitiator = (parameters.containsKey("use_photo_initiator")) ? (String) parameters.get("use_photo_initiator") : "";
        String photo_uri = (parameters.containsKey("photo_uri")) ? (String) parameters.get("photo_uri") : "";
        this.usePhotoUri = Uri.withAppendedPath(resourceUri, photo_uri);
        this.photoLocks = new ConcurrentHashMap<>(0);
    }

    /**
     * Always returns false. setPenOnly, inherited from ParamsSchema1, still stores the field, but
     * the value is never reported here.
     */
    @Override
    public boolean isPenOnly() {
        return false;
    }

    
}
