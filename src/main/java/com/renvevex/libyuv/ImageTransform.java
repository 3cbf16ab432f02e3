/*
 * Exposes native image routines from the library named "yuv", which is loaded once when the class
 * initialises, so that library must be packaged for these calls to link.
 */
package com.renvevex.libyuv;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageTransform {
    static {
        System.loadLibrary("yuv");
    }

    public static native int processImage(Image image,
                                          ByteBuffer out,
                                          int w, int h);

    public static native int scaleYuv(ByteBuffer inBuffer, int inWidth, int inHeight,
                                      ByteBuffer outBuffer, int outWidth, int outHeight);
}
