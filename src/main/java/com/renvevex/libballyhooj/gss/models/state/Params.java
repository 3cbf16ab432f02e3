/*
 * Defines the role parameters of a session state as getter and setter pairs, with photo locks
 * managed through addPhotoLock and removePhotoLock. ParamsBase supplies defaults for every member,
 * and each ParamsSchema class overrides the members its schema carries.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

public interface Params {

    boolean isPenOnly();

    boolean isFrozen();

    String getObserverId();

    String getHelperId();

    String getReceiverId();

    int getUsePhotoState();

    String getUsePhotoInitiator();

    PhotoModes getUsePhotoMode();

    /**
     * Has no setter. In ParamsSchema2 it is derived from the photo Uri.
     */
    String getUsePhotoResourceId();

    /**
     * Returned as a Uri, while setUsePhotoUri takes a plain string that the shown implementations
     * append to a base resource Uri.
     */
    Uri getUsePhotoUri();

    Map<String, PhotoLockType> getPhotoLocks();

    float[] getPhotoTransformMatrix();

    ARChannel getSessionArChannel();

    SessionTelestrationMode getSessionTelestrationMode();

    PhotoArMetaData getPhotoArMetaData();

    SessionArTrackingStatus getSessionArTrackingStatus();

    //-------------------- SETTERS ----------------------------

    void setPenOnly(boolean penOnly);

    void setFrozen(boolean frozen);

    void setObserverId(String observerId);

    void setHelperId(String helperId);

    void setReceiverId(String receiverId);

    void setUsePhotoState(int usePhotoState);

    void setUsePhotoInitiator(String usePhotoInitiator);

    void setUsePhotoMode(PhotoModes mode);

    void setUsePhotoUri(String usePhotoUri);

    void setPhotoLocks(Map<String, PhotoLockType> photoLocks);

    void setPhotoTransformMatrix(float[] photoTransformMatrix);

    void setSessionArChannel(ARChannel sessionArChannel);

    void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode);

    void setPhotoArMetaData(PhotoArMetaData photoArMetaData);

    void setSessionArTrackingStatus(SessionArTrackingStatus sessionArTrackingStatus);

    void addPhotoLock(String participantId, PhotoLockType photoLockType);

    /**
     * Returns the lock that was removed, or null when none was held; ParamsSchema2 implements this
     * with ConcurrentHashMap.remove.
     */
    PhotoLockType removePhotoLock(String participantId);

}
