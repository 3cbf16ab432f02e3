/*
 * Wraps ActivityCompat.checkSelfPermission for the camera, microphone and storage permissions. It
 * also interprets the parallel permission and result arrays delivered after a permission request.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    public static boolean checkCameraPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkMicrophonePermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permissions must be granted; the microphone is not checked when the camera is denied.
     */
    public static boolean checkCameraMicrophonePermissions(Context context) {
        return checkCameraPermission(context) && checkMicrophonePermission(context);
    }

    public static boolean checkStoragePermissions(Context context) {
        int permissionStatus = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Pairs each grant result with the permission at the same index; if permissions is shorter,
     * the exception is caught and that result is skipped. For example, results {GRANTED, DENIED,
     * GRANTED} for {CAMERA, RECORD_AUDIO} yield [CAMERA].
     */
    public static List<String> getGrantedPermissions(String[] permissions, int[] grantResults) {
        List<String> result = new ArrayList<>();
        if (grantResults.length < 1) {
            return result;
        }

        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                try {
                    result.add(permissions[i]);
                } catch (IndexOutOfBoundsException exc) {
                    exc.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * True only when there is at least one result and every result is PERMISSION_GRANTED; an empty
     * array counts as not granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
