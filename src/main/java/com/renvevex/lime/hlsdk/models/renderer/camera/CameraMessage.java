package com.renvevex.lime.hlsdk.models.renderer.camera;

/**
 * Messages HLCamera handles on its camera thread; the ordinal is the Message.what.
 */
public enum CameraMessage {
    OPEN_CAMERA,
    RELEASE_CAMERA,
    START_PREVIEW,
    STOP_PREVIEW,
    FREEZE
}
