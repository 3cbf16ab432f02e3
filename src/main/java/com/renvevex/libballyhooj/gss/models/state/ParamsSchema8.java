/*
 * Extends schema-5 parsing with AR and telestration session state: photo AR metadata, the AR
 * channel, the tracking status and the telestration mode. super(params) first fills every schema-5
 * field. Each new key is then read with a fallback, so a map without them still yields non-null
 * metadata and enum values chosen by the enums' own lookups. The getters and setters here store
 * and return these fields directly.
 */
package com.renvevex.libballyhooj.gss.models.state;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

import java.util.Map;

/**
 * Params for schema 8.
 */
public class ParamsSchema8 extends ParamsSchema5 implements com.renvevex.libballyhooj.gss.models.state.Params {
    /**
     * After the map constructor this is never null: a missing entry yields identity matrices with
     * no mirroring.
     */
    public PhotoArMetaData photoArMetaData;
    public ARChannel sessionArChannel;
    public SessionArTrackingStatus sessionArTrackingStatus;
    public SessionTelestrationMode sessionTelestrationMode;

    public ParamsSchema8(Map<String, Object> params) {
        // Runs all schema-5 parsing, including the required "photo_resource" and "observers"
        // entries, before the AR keys are read.
        super(params);

        Object photoArMetaDataObj = params.get("photo_ar_meta_data");
        if (photoArMetaDataObj != null) {
            photoArMetaData = new PhotoArMetaData((Map) photoArMetaDataObj);
        } else {
            photoArMetaData = new PhotoArMetaData(null);
        }

        // A missing key passes an empty string or 0 to the enum lookup. A key that is present but
        // holds null fails the Integer unboxing in the next two lines.
        sessionArChannel = ARChannel.fromString(params.containsKey("session_ar_channel") ? (String)params.get("session_ar_channel") : "");
        sessionArTrackingStatus = SessionArTrackingStatus.fromInt(params.containsKey("session_ar_tracking_status") ? (Integer)params.get("session_ar_tracking_status") : 0);

        sessionTelestrationMode = SessionTelestrationMode.fromInt(params.containsKey("session_telestration_mode") ? (Integer)params.get("session_telestration_mode") : 0);
    }

    @Override
    public ARChannel getSessionArChannel() {
        return sessionArChannel;
    }

    @Override
    public void setSessionArChannel(ARChannel sessionArChannel) {
        this.sessionArChannel = sessionArChannel;
    }

    @Override
    public PhotoArMetaData getPhotoArMetaData() {
        return photoArMetaData;
    }

    @Override
    public void setPhotoArMetaData(PhotoArMetaData photoArMetaData) {
        this.photoArMetaData = photoArMetaData;
    }

    @Override
    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }

    @Override
    public void setSessionArTrackingStatus(SessionArTrackingStatus status) {
        this.sessionArTrackingStatus = status;
    }

    @Override
    public SessionTelestrationMode getSessionTelestrationMode() {
        return sessionTelestrationMode;
    }

    @Override
    public void setSessionTelestrationMode(SessionTelestrationMode sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    @Override
    public String toString() {
        // This dump lists the AR fields first, then the same fields as schema 5. The telestration
        // mode is not included.
        return ">>>>>>> Params " + getClass().getSimpleName() + "\n" +
                String.format("sessionArChannel \t%s\n", sessionArChannel) +
                String.format("photoArMetaData \t%s\n", photoArMetaData) +
                String.format("sessionArTrackingStatus \t%s\n", sessionArTrackingStatus) +
                String.format("Photo Mode \t%s\n", photoMode) +
                String.format("Helper \t%s\n", helperId) +
                String.format("Receiver \t%s\n", receiverId) +
                String.format("Observer \t%s\n", observerId) +
                String.format("Frozen \t%s\n", frozen) +
                String.format("Photo State \t%s\n", usePhotoState);
    }
}
