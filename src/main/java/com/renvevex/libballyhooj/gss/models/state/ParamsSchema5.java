/*
 * Parses a schema-5 params map the same way as schema 4 and also reads an "observers" array, whose
 * first entry becomes the observer id. The constructor repeats the schema-4 parsing, because it
 * runs the implicit no-argument super constructor rather than ParamsSchema4's map constructor. It
 * adds a debug log of the raw map, a null-safe observer getter and a multi-line toString dump.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.net.Uri;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.Maps;

import timber.log.Timber;

/**
 * Params for schema 5.
 */
public class ParamsSchema5 extends ParamsSchema4 implements com.renvevex.libballyhooj.gss.models.state.Params {

    public ParamsSchema5(Map<String, Object> params) {
        if (params.containsKey("helper"))
            helperId = (String) params.get("helper");
        else
            helperId = "";

        if (params.containsKey("receiver"))
            receiverId = (String) params.get("receiver");
        else
            receiverId = "";

        // "observers" must be present as an array. Its length is read without a null check.
        Object[] obs = (Object[])params.get("observers");

        // Only the first observer is kept. An empty array leaves observerId unchanged.
        if (obs.length > 0)
            setObserverId(String.valueOf(obs[0]));

        // Logs the whole incoming map at debug level.
        Timber.d("params: %s", params);
        Map<String, Object> useResource = (Map<String, Object>) params.get("photo_resource");
        usePhotoState = (Integer) useResource.get("use_photo");

        usePhotoInitiator = (String) useResource.get("use_photo_initiator");
        usePhotoUri = Uri.withAppendedPath(resourceUri, (String) useResource.get("photo_uri"));

        int useMode = (int) useResource.get("use_mode");
        PhotoModes[] modes = PhotoModes.values();
        // This uses the same ordinal mapping as schema 4: an out-of-range value gives OFF.
        photoMode = useMode >= 0 && useMode < modes.length ? modes[useMode] : PhotoModes.PHOTO_MODE_OFF;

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

            Object[] transform = (Object[]) params.get("photo_transform_matrix");
            if (transform != null) {

                photoTransformMatrix = new float[transform.length];
                for (int transformIndex = 0; transformIndex < transform.length; transformIndex++) {

                    photoTransformMatrix[transformIndex] = ((Number) transform[transformIndex]).floatValue();
                }
            }
        }

    }

    /**
     * ParamsSchema4's putPhotoLock is private, so this class needs its own copy for the method
     * reference used above.
     */
    private void putPhotoLock(String key, Object value) {

        PhotoLockType currentValue = photoLocks.put(key, PhotoLockType.fromLockName(value.toString()));
    }

    @Override
    public String getObserverId() {
        // A missing observer reads as an empty string, not null.
        return observerId != null ? observerId : "";
    }

    @Override
    public void setObserverId(String observerId)
    {
        this.observerId = observerId;
    }

    @Override
    public String toString() {
        // Builds one tab-separated line per field. The frozen value is the inherited field, not
        // the result of isFrozen().
        return ">>>>>>> Params " + getClass().getSimpleName() + "\n" +
                String.format("Photo Mode \t%s\n", photoMode) +
                String.format("Helper \t%s\n", helperId) +
                String.format("Receiver \t%s\n", receiverId) +
                String.format("Observer \t%s\n", observerId) +
                String.format("Frozen \t%s\n", frozen) +
                String.format("Photo State \t%s\n", usePhotoState);
    }
}
