/*
 * Builds schema-4 photo-sharing state from a decoded params map. The constructor reads, in order,
 * the helper and receiver ids, the nested "photo_resource" entry (state, initiator, uri, mode),
 * the per-element photo locks and an optional transform matrix. Later setters keep the locks tied
 * to the photo state: turning the mode off or setting the state to 0 empties the lock map. Every
 * constructor path leaves photoLocks as a non-null map.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;
import android.opengl.Matrix;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.Maps;

/**
 * Params for schema 4.
 */
public class ParamsSchema4 extends ParamsSchema3 implements com.renvevex.libballyhooj.gss.models.state.Params {

    /**
     * Starts as OFF for the no-argument constructor; the map constructor always overwrites it.
     */
    public PhotoModes photoMode = PhotoModes.PHOTO_MODE_OFF;

    public ParamsSchema4() {
        super();
    }

    public ParamsSchema4(Map<String, Object> params) {
        if (params.containsKey("helper"))
            helperId = (String) params.get("helper");
        else
            helperId = "";

        if (params.containsKey("receiver"))
            receiverId = (String) params.get("receiver");
        else
            receiverId = "";


        // "photo_resource" must be present, and it must hold non-null "use_photo" and "use_mode"
        // values, because both are unboxed to int.
        Map<String, Object> useResource = (Map<String, Object>) params.get("photo_resource");
        usePhotoState = (Integer) useResource.get("use_photo");

        usePhotoInitiator = (String) useResource.get("use_photo_initiator");
        // The "photo_uri" string is appended as a path segment to resourceUri.
        usePhotoUri = Uri.withAppendedPath(resourceUri, (String) useResource.get("photo_uri"));

        int useMode = (int) useResource.get("use_mode");
        PhotoModes[] modes = PhotoModes.values();
        // The number is an index in PhotoModes declaration order, e.g. 1 gives PHOTO_MODE_FREEZE,
        // while -1 or 5 fall back to OFF.
        photoMode = useMode >= 0 && useMode < modes.length ? modes[useMode] : PhotoModes.PHOTO_MODE_OFF;

        // An absent, null or empty "photo_locks" entry gives an empty map, never null, so later
        // put and clear calls need no null check.
        if (params.containsKey("photo_locks")) {

            Map<String, Object> locks = (Map) params.get("photo_locks");
            if (locks != null && !locks.isEmpty()) {

                photoLocks = new ConcurrentHashMap<>(locks.size());
                Maps.forEach(locks, this::putPhotoLock);
            }
            else {

                photoLocks = new ConcurrentHashMap<>(0);
            }
        }
        else {

            photoLocks = new ConcurrentHashMap<>(0);
        }

        if (params.containsKey("photo_transform_matrix")) {

            // Each element is read as a Number, so both integer and floating values become floats.
            // The length is not checked. If the key is absent, the matrix keeps whatever value it
            // had before.
            Object[] transform = (Object[]) params.get("photo_transform_matrix");
            if (transform != null) {

                photoTransformMatrix = new float[transform.length];
                for (int transformIndex = 0; transformIndex < transform.length; transformIndex++)
                    photoTransformMatrix[transformIndex] = ((Number) transform[transformIndex]).floatValue();
            }
        }
    }

    private void putPhotoLock(String key, Object value) {

        // Each raw lock value is converted by its string name. The previous mapping that put
        // returns is ignored.
        PhotoLockType currentValue = photoLocks.put(key, PhotoLockType.fromLockName(value.toString()));
    }


    @Override
    public float[] getPhotoTransformMatrix() {
        return photoTransformMatrix;
    }

    @Override
    public PhotoModes getUsePhotoMode() {
        return photoMode;
    }

    @Override
    public boolean isFrozen() {
        // Only FREEZE counts as frozen; GHOP does not.
        return photoMode == PhotoModes.PHOTO_MODE_FREEZE;
    }

    @Override
    public void setUsePhotoMode(PhotoModes newMode) {
        photoMode = newMode;
        // Switching the mode off drops every element lock.
        if (photoMode == PhotoModes.PHOTO_MODE_OFF)
            photoLocks.clear();
    }

    @Override
    public void setUsePhotoState(int newState) {
        usePhotoState = newState;
        // A state of 0 also drops every element lock.
        if (newState == 0)
            photoLocks.clear();
    }

    @Override
    public void setPhotoTransformMatrix(float[] matrix) {
        // A null matrix becomes a 4x4 identity matrix. Any other matrix is cloned, so later edits
        // the caller makes to its array do not change this object.
        if (matrix == null) {

            matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
        }

        photoTransformMatrix = matrix.clone();
    }

    @Override
    public void setPhotoLocks(Map<String, PhotoLockType> photoLocks) {

        // A null argument becomes an empty map. A non-null map is stored as given.
        this.photoLocks = photoLocks != null ? photoLocks : new ConcurrentHashMap<>(0);
    }
}
