/*
 * Adds schema 2 photo sharing to schema 1: the photo state, its initiator, the photo Uri and a map
 * of photo locks keyed by participant. The map constructor parses the schema 1 keys itself instead
 * of chaining to ParamsSchema1's map constructor, then reads the new keys.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class ParamsSchema2 extends ParamsSchema1 implements Params {

    public ParamsSchema2() {
    }

    public ParamsSchema2(Map<String, Object> parameters) {

        this.helperId = (parameters.containsKey("helper")) ? (String) parameters.get("helper") : "";
        this.receiverId = (parameters.containsKey("receiver")) ? (String) parameters.get("receiver") : "";
        this.penOnly = (parameters.containsKey("pen_only")) && (boolean) parameters.get("pen_only");
        this.frozen = (parameters.containsKey("frozen")) && (boolean) parameters.get("frozen");

        //Schema 2
        this.usePhotoState = (parameters.containsKey("use_photo")) ? (int) parameters.get("use_photo") : 0;
        this.usePhotoInitiator = (parameters.containsKey("use_photo_initiator")) ? (String) parameters.get("use_photo_initiator") : "";
        // The photo id is appended to resourceUri even when it is empty, so usePhotoUri is never
        // null after this constructor.
        String photo_uri = (parameters.containsKey("photo_uri")) ? (String) parameters.get("photo_uri") : "";
        this.usePhotoUri = Uri.withAppendedPath(resourceUri, photo_uri);
        // Only this constructor creates the lock map. After the no-arg constructor, photoLocks is
        // null and the lock methods throw NullPointerException. ConcurrentHashMap also rejects
        // null ids and null lock types.
        this.photoLocks = new ConcurrentHashMap<>(0);
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        return photoLocks;
    }

    @Override
    public void addPhotoLock(String participantId, PhotoLockType photoLockType) {
        photoLocks.put(participantId, photoLockType);
    }

    @Override
    public PhotoLockType removePhotoLock(String participantId) {
        return photoLocks.remove(participantId);
    }

    @Override
    public String getUsePhotoInitiator() {
        return usePhotoInitiator;
    }

    /**
     * Returns the last path segment only when the Uri has more than one segment. For example,
     * segments [a, b] give b, while a single segment gives "".
     */
    @Override
    public String getUsePhotoResourceId() {
        // Resource Id format: hl://resource/<some_id>
        if (usePhotoUri != null && usePhotoUri.getPathSegments().size() > 1)
            return usePhotoUri.getLastPathSegment();
        return "";
    }

    @Override
    public int getUsePhotoState() {
        return usePhotoState;
    }

    @Override
    public Uri getUsePhotoUri() {
        return usePhotoUri;
    }

    @Override
    public void setUsePhotoInitiator(String usePhotoInitiator) {
        this.usePhotoInitiator = usePhotoInitiator;
    }

    @Override
    public void setUsePhotoState(int usePhotoState) {
        this.usePhotoState = usePhotoState;
    }

    @Override
    public void setUsePhotoUri(String usePhotoUri) {
        // Takes the id, not a full Uri, and rebuilds usePhotoUri from resourceUri in the same way
        // as the constructor.
        this.usePhotoUri = Uri.withAppendedPath(resourceUri, usePhotoUri);
    }

}
