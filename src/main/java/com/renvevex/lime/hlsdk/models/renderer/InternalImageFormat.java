/*
 * Enumerates the image plane formats Y, U, V, UV, VU and RGB.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public enum InternalImageFormat {
    Y, U, V, UV, VU, RGB
}
