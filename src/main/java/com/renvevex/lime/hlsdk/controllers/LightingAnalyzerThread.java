package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Judges frames for the background check off the camera thread, one at a time: a frame is "just
 * black" when its mean luma is below BLACK_LUMA. Each verdict goes to the checker as one vote.
 */
public class LightingAnalyzerThread extends HandlerThread {
    private static final int BLACK_LUMA = 40;

    private final BackgroundChecker checker;
    private Handler handler;
    private volatile boolean busy;

    public LightingAnalyzerThread(BackgroundChecker checker) {
        super("lighting_analyzer");
        this.checker = checker;
    }

    @Override
    protected void onLooperPrepared() {
        handler = new Handler(getLooper());
    }

    public boolean isBusy() {
        return busy || handler == null;
    }

    public void analyze(Bitmap bitmap) {
        busy = true;
        handler.post(() -> {
            boolean justBlack = meanLuma(bitmap) < BLACK_LUMA;
            busy = false;
            checker.recordVote(justBlack);
        });
    }

    private static int meanLuma(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int pixel : pixels) {
            sum += (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
        }
        return pixels.length == 0 ? 0 : (int) (sum / pixels.length);
    }
}
