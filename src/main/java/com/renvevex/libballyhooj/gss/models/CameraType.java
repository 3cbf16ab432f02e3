/*
 * Camera kinds identified by wire string, each marked as AR or not. Only AR_KIT and AR_CORE report
 * isArCamera as true.
 */
package com.renvevex.libballyhooj.gss.models;

public enum CameraType {
    DEFAULT("default", false),
    AR_KIT("ar_kit", true),
    AR_CORE("ar_core", true),
    FRONT("front", false),
    BACK("back", false),
    ZEBRA("zebra", false);

    private final String cameraType;
    private final boolean arCamera;

    CameraType(String cameraType, boolean arCamera) {
        this.cameraType = cameraType;
        this.arCamera = arCamera;
    }

    public String getCameraType() {
        return cameraType;
    }

    public boolean isArCamera() {
        return arCamera;
    }

    /**
     * Matches case-insensitively and returns DEFAULT for unknown or null input.
     */
    public static CameraType fromString(String cameraType) {
        for(CameraType type: values()) {
            if(type.getCameraType().equalsIgnoreCase(cameraType)) {
                return type;
            }
        }
        return DEFAULT;
    }

    @Override
    public String toString() {
        // Yields the wire string, for example "ar_core", so fromString(toString()) gives back the
        // same constant.
        return (getCameraType() != null) ? getCameraType() : DEFAULT.toString();
    }

}
