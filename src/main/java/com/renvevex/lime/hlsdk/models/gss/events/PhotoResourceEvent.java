/*
 * Bundles a PhotoModes value, an int usePhotoState and a localIsInitiator flag. None of the fields
 * are final, though no setter exists.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.PhotoModes;

public class PhotoResourceEvent {

    private PhotoModes photoMode;
    /**
     * Stored as a raw int; the class defines no range and no named constants for it.
     */
    private int usePhotoState;
    private boolean localIsInitiator;

    public PhotoResourceEvent(PhotoModes photoMode, int usePhotoState, boolean localIsInitiator) {
        this.photoMode = photoMode;
        this.usePhotoState = usePhotoState;
        this.localIsInitiator = localIsInitiator;
    }

    public PhotoModes getPhotoMode() {
        return photoMode;
    }

    public int getUsePhotoState() {
        return usePhotoState;
    }

    public boolean isLocalIsInitiator() {
        return localIsInitiator;
    }

}
