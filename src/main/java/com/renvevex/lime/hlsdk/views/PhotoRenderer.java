/*
 * Drives the shared render model on the GL thread: each frame clears the buffers, updates and
 * renders into the current view rect, and, when a capture has been requested, reads the frame back
 * into a bitmap for the video manager. Surface size changes are forwarded to the video manager and
 * the telestration model. The first surface creation sets the render model up, while later ones
 * pause and resume it.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

/**
 * Renderer for the open gl view.
 */
public class PhotoRenderer implements GLSurfaceView.Renderer {
    /**
     * Starts at 640x480 until the first size change reports the real surface.
     */
    private Rect      getViewRect;
    private boolean   surfaceReady;
    private boolean   captureRequested;
    public PhotoRenderer()
    {
        this.getViewRect = new Rect(0,0,640,480);
        surfaceReady = false;
        captureRequested = false;
    }

    public Rect getViewRect() {
        return this.getViewRect;
    }

    public void setCaptureRequested(boolean capture)
    {
        this.captureRequested = capture;
    }

    /**
     * The outer catch logs any Throwable as a warning so a failing frame does not escape the draw
     * callback.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

            RenderModel.getInstance().update();
            RenderModel.getInstance().render(getViewRect);

            // The request is one-shot: the finally clears it whether or not the capture succeeds.
            if (captureRequested) {
                try {
                    int w = getViewRect.width();
                    int h = getViewRect.height();
                    // Two full-frame buffers hold the raw read and the reordered pixels; a
                    // 1080x1920 view needs about 2.07 million ints in each.
                    int b[] = new int[w * h];
                    int bt[] = new int[w * h];
                    IntBuffer ib = IntBuffer.wrap(b);
                    GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ib);
                    // flip the rows vertically and swap the red and blue channels
                    for (int i = 0; i < h; i++) {
                        int source = i * w;
                        // GL rows start at the bottom, so row i lands at h - i - 1; with h = 480,
                        // row 0 becomes row 479.
                        int dest = (h - i - 1) * w;
                        for (int j = 0; j < w; j++) {
                            int pix = b[source + j];
                            int pb = (pix >> 16) & 0xff;
                            int pr = (pix << 16) & 0x00ff0000;
                            // Bits 16-23 and 0-7 trade places while the 0xff00ff00 mask keeps the
                            // others, so 0xAA112233 becomes 0xAA332211.
                            int pix1 = (pix & 0xff00ff00) | pr | pb;
                            bt[dest + j] = pix1;
                        }
                    }
                    Bitmap snapbitmap = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
                    HLGssVideoManager.getInstance().onScreenCaptured(snapbitmap);
                } catch (Exception e) {
                    Timber.d(e);
                } finally{
                    captureRequested = false;
                }
            }

        }catch(Throwable t){
            Timber.w(t);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        Timber.v("onSurfaceChanged");

        // only react when there is no rect yet or the size actually changed
        if(getViewRect==null || getViewRect.width() != width || getViewRect.height() != height){
            getViewRect     = new Rect(0, 0, width, height);
            // inform the gss with the new view window size
            HLGssVideoManager.getInstance().updateViewWindow(width, height);
            // update the scale of the telestration model
            TelestrationManager.getInstance().getTelestrationModel().updateScaleMatrix(getViewRect);
        }

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        Timber.v("onSurfaceCreated");

        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);

        // the first creation sets the render model up, later re-creations pause and resume it
        if(!surfaceReady) {
            RenderModel.getInstance().tearDown();
            RenderModel.getInstance().setup();
            surfaceReady = true;
        }else{
            RenderModel.getInstance().pause();
            RenderModel.getInstance().resume();
        }

    }

}
