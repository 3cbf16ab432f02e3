/*
 * A GLSurfaceView that draws through a PhotoRenderer on an OpenGL ES 3 context with 8-bit RGBA
 * channels, a 24-bit depth buffer and no stencil buffer. An optional TouchHandler follows the
 * view's lifecycle: it is started in the code-only constructor, registered on resume and
 * unregistered on pause, when the shared RenderModel is also paused. Captured frames reach
 * HLGssVideoManager through PixelCopy where available; otherwise a flag is set on the renderer.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PixelCopy;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;

import java8.util.Optional;

import timber.log.Timber;

public class VideoRenderView extends GLSurfaceView {

    private TouchHandler controller;
    private PhotoRenderer renderer;

    public VideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Timber.v( "RenderSurfaceView(Context, AttributeSet)");
        // The XML constructor has no TouchHandler, which is why onPause and onResume wrap it in
        // Optional.
        controller = null;
        this.setEGLContextClientVersion(3);
        this.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        this.renderer = new PhotoRenderer();
        this.setRenderer(renderer);
    }

    public VideoRenderView(Context context, TouchHandler controller) {
        super(context);
        Timber.v("RenderSurfaceView(Context)");
        // Draws this surface above other regular surface views in the window, still behind the
        // window's own views.
        setZOrderMediaOverlay(true);
        this.controller = controller;
        this.setEGLContextClientVersion(3);

        this.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
        this.renderer = new PhotoRenderer();
        this.setRenderer(this.renderer);
        // controller must be non-null here because it is started at once.
        controller.onStart();
    }

    private static void pauseRenderModel() {
        RenderModel.getInstance().pause();
    }

    public void captureFrame() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Handler handler = new Handler();
            // The bitmap matches the view's current size; the copy runs asynchronously, the
            // callback runs on the calling thread's looper, and failed copies are dropped.
            final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(this, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (copyResult == PixelCopy.SUCCESS) {
                        HLGssVideoManager.getInstance().onScreenCaptured(bitmap);
                    }
                }
            }, handler);
        } else {
            renderer.setCaptureRequested(true);
        }
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Rect getRendererRect() {
        return renderer.getViewRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves every touch unconsumed, so it goes back to the parent to handle.
        return false;
    }

    @Override
    public void onPause() {
        Timber.v("onPause");
        super.onPause();
        Optional.ofNullable(controller).ifPresent(TouchHandler::unregisterEventBus);
        Optional.ofNullable(controller).ifPresent(TouchHandler::onLayout);
        // queueEvent runs the pause on the GL thread rather than on the caller's thread.
        queueEvent( ()-> pauseRenderModel() );
    }

    @Override
    public void onResume() {
        Timber.v("onResume");
        super.onResume();
        Optional.ofNullable(controller).ifPresent(TouchHandler::registerEventBus);
    }
}
