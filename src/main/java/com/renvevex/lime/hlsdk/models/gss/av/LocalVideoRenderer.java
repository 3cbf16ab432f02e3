/*
 * Shows local camera frames on an OpenGL ES 2 surface view that draws only when asked. Each frame
 * from onFrame goes to a FrameRenderer bound to the local participant, then a draw is requested.
 * setVisible and the surface's visibility hook keep the view hidden while the renderer's active
 * flag is false. Style and mirroring calls pass straight to the renderer.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

// wrapper class for GlSurfaceView
public class LocalVideoRenderer extends BaseVideoRenderer {
    private final GlSurface surface;
    private final FrameRenderer renderer;

    public LocalVideoRenderer(Context context) {
        surface = new GlSurface(context);
        surface.setId(View.generateViewId());
        surface.setEGLContextClientVersion(2); // must be set first
        renderer = new FrameRenderer();
        renderer.setParticipant(HLGssVideoManager.getInstance().getLocalParticipant());
        surface.setRenderer(renderer);
        // With this mode nothing draws on its own, so each frame must call requestRender.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        surface.setZOrderMediaOverlay(true);
    }

    public void setVisible(boolean visible) {
        if (renderer != null && surface != null) {
            renderer.setVisible(visible);
            if(!visible) {
                // One more draw runs after the renderer learns it is hidden.
                surface.requestRender();
                surface.setVisibility(View.INVISIBLE);
            }
            else
                surface.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView() {
        return surface;
    }

    @Override
    public void onFrame(Frame frame) {
        // Frames are dropped unless the local role is FACE_TO_FACE.
        if(HLGssVideoManager.getInstance().getLocalRoleType() != RoleType.FACE_TO_FACE)
            return;

        if(!renderer.active)
            return;

        renderer.setFrame(frame);
        surface.requestRender();
    }

    @Override
    public void onPause() {
        surface.onPause();
    }

    @Override
    public void onResume() {
        surface.onResume();
    }

    @Override
    public void onVideoPropertiesChanged(boolean mirrored) {
        // The flag is inverted: mirrored true gives setMirrored(false).
        renderer.setMirrored(!mirrored);
    }

    @Override
    public void setStyle(String key, String value) {
        // Only the scale key is handled; any other value leaves scaling unchanged.
        if("STYLE_VIDEO_SCALE".equals(key))
            if("STYLE_VIDEO_FIT".equals(value))
                renderer.setScaleToFit(true);
            else if("STYLE_VIDEO_FILL".equals(value))
                renderer.setScaleToFit(false);
    }

    /**
     * An inner class, not static, so it can read the outer renderer's active flag.
     */
    public class GlSurface extends GLSurfaceView {
        public GlSurface(Context context) {
            super(context);
        }

        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);

            // stay hidden while the renderer is not active
            if(visibility == View.VISIBLE)
                if(!renderer.active)
                    this.setVisibility(View.INVISIBLE);
        }
    }
}
