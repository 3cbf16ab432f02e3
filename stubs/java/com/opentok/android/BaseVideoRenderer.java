/*
 * Stand-in of the video service's renderer base: it gets each frame of the stream it renders as
 * I420 (a Y plane, then the U and V planes at half width and height).
 */
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {
    public static class Frame {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;

        Frame(byte[] i420, int width, int height) {
            this.buffer = ByteBuffer.wrap(i420);
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public void destroy() {
        }
    }

    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    public abstract void onVideoPropertiesChanged(boolean videoMirrored);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();
}
