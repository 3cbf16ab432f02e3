/*
 * Callback interface that receives a background check's boolean outcome.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface BackgroundCheckCallback {
    void onResult(boolean result);
}
