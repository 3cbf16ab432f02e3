/*
 * Gives every Params member a fixed default. Getters return null, false, 0, an empty float array,
 * ARChannel.NONE or TWO_D, while the setters and addPhotoLock do nothing. Schema subclasses
 * override only what their schema supports, so writes to fields a schema lacks are silently
 * dropped. The public fields hold the data those overrides read. isFrozen is not implemented here
 * and is left to subclasses.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

public abstract class ParamsBase implements Params {

    public final String resourcePrefix = "hl://resource";
    /**
     * Base Uri that ParamsSchema2 appends photo ids to. It is built by parsing the Uri.encode form
     * of the prefix, not the prefix itself.
     */
    public final Uri resourceUri = Uri.parse(Uri.encode(resourcePrefix));

    public String helperId;
    public String receiverId;
    public String observerId;
    public boolean frozen;
    /**
     * Defaults to 0, which is also the value ParamsSchema2 uses when use_photo is absent.
     */
    public int usePhotoState;
    public String usePhotoInitiator;
    public String usePhotoResourceId;

    public Uri usePhotoUri;

    public Map<String, PhotoLockType> photoLocks;
    public float[] photoTransformMatrix;


    @Override
    public boolean isPenOnly() {
        return false;
    }

    @Override
    public String getObserverId() {
        return null;
    }

    @Override
    public String getHelperId() {
        return null;
    }

    @Override
    public String getReceiverId() {
        return null;
    }

    @Override
    public int getUsePhotoState() {
        return 0;
    }

    @Override
    public String getUsePhotoInitiator() {
        return null;
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return null;
    }

    @Override
    public String getUsePhotoResourceId() {
        return null;
    }

    @Override
    public Uri getUsePhotoUri() {
        return null;
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        return null;
    }

    @Override
    public float[] getPhotoTransformMatrix() {
        // Returns a new empty array on each call rather than null, so callers can test its length
        // without a null check.
        return new float[0];
    }

    @Override
    public ARChannel getSessionArChannel() {
        // Defaults for schemas without AR support: no AR channel, and the 2D telestration mode
        // below.
        return ARChannel.NONE;
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return SessionTelestrationMode.TWO_D;
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        return null;
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return null;
    }

    //-------------------- SETTERS ----------------------------

    @Override
    public void setPenOnly(boolean penOnly) {

    }

    @Override
    public void setFrozen(boolean frozen) {

    }

    @Override
    public void setObserverId(String observerId) {

    }

    @Override
    public void setHelperId(String helperId) {

    }

    @Override
    public void setReceiverId(String receiverId) {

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

    @Override
    public void setPhotoLocks(Map<String, PhotoLockType> photoLocks) {

    }

    @Override
    public void setPhotoTransformMatrix(float[] photoTransformMatrix) {

    }

    @Override
    public void setSessionArChannel(ARChannel sessionArChannel) {

    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode) {

    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {

    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus) {

    }

    //---------------- Map Helpers ------------------------

    @Override
    public void addPhotoLock(String participantId, PhotoLockType photoLockType) {

    }

    @Override
    public PhotoLockType removePhotoLock(String participantId) {
        // Null matches what a real map returns when no lock was held.
        return null;
    }

}
