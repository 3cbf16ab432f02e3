/*
 * Declares the camera handling that the in-call screen drives. As an ActivityLifecycleCallbacks it
 * receives activity lifecycle calls, and beyond those it takes activity results and changes of
 * role, call profile and photo mode, along with requests for torch, camera swap and freeze. The
 * interface holds no state, so each implementation decides how these calls interact.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.torvator.camera.FrozenState;

/**
 * The camera handling the in-call screen drives by hand, following its own lifecycle.
 */
public interface CameraControls extends Application.ActivityLifecycleCallbacks {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRoleChanged(boolean sameRoleMode, RoleType previousRole);

    void onCallProfileChanged(CallProfileChanged callProfileChanged);

    void onPhotoModeChanged(PhotoModes newMode);

    FrozenState getFrozenState();

    boolean isTorched();

    boolean toggleTorch();

    void openActiveCamera();

    void swapCamera();

    void onCameraFreezeClicked(boolean isFrozen);

    void markNotChecking();

    void onCameraControlsChanged(boolean isAvailable, boolean isBackgroundCheckerAvailable);
}
