package com.renvevex.lime.hlsdk.models.renderer.camera;

import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import java.util.Collection;

/**
 * Told by the AR camera, on its camera thread, about anchors that ARCore moved and about changes
 * of the camera's tracking state.
 */
public interface ARCameraDelegate {

    void onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors);

    void onCameraStatusChanged(ARCamera camera, TrackingState trackingState, TrackingFailureReason trackingFailureReason);
}
