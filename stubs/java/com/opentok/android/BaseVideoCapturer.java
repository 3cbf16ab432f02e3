/*
 * Stand-in of the video service's capturer base: the frames a capturer provides are converted to
 * I420 and handed to its publisher, which passes them to its renderer and subscribers.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {
    private static final int NV21 = 1;
    private static final int I420 = 3;
    private static final int ARGB = 10;

    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
    }

    PublisherKit publisher;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Rotation, mirrorX and metadata are ignored in this stub, so frames reach the renderer and
     * subscribers as given; the SDK uses rotation and mirrorX to turn and mirror the frame.
     */
    protected void provideBufferFrame(ByteBuffer frame, int format, int width, int height, int rotation, boolean mirrorX, byte[] metadata) {
        PublisherKit target = publisher;
        if (target != null) {
            target.deliverFrame(toI420(frame.duplicate(), format, width, height), width, height);
        }
    }

    protected void provideByteArrayFrame(byte[] frame, int format, int width, int height, int rotation, boolean mirrorX) {
        provideBufferFrame(ByteBuffer.wrap(frame), format, width, height, rotation, mirrorX, null);
    }

    private static byte[] toI420(ByteBuffer src, int format, int width, int height) {
        int ySize = width * height;
        int chromaWidth = (width + 1) / 2;
        int cSize = chromaWidth * ((height + 1) / 2);
        byte[] out = new byte[ySize + 2 * cSize];
        src.position(0);
        switch (format) {
            case I420:
                src.get(out, 0, Math.min(out.length, src.remaining()));
                break;
            case NV21:
                src.get(out, 0, ySize);
                for (int i = 0; i < cSize; i++) {
                    out[ySize + cSize + i] = src.get(ySize + 2 * i);
                    out[ySize + i] = src.get(ySize + 2 * i + 1);
                }
                break;
            case ARGB:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = src.getInt((y * width + x) * 4);
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int b = pixel & 0xff;
                        out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                        if (y % 2 == 0 && x % 2 == 0) {
                            int c = (y / 2) * chromaWidth + x / 2;
                            out[ySize + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                            out[ySize + cSize + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown frame format " + format);
        }
        return out;
    }
}
