/*
 * Base for a render role: holds the renderables it draws and the last viewport size, with a
 * default render step that refreshes the view matrix and viewport.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;
import android.opengl.GLES30;

public abstract class RenderRole {
    public int width;
    public int height;
    public Renderable[] renderables;

    public RenderRole(Renderable[] renderables) {
        this.renderables = renderables;
    }

    public abstract void blackout();

    public void render(Rect renderRect) {
        RenderModel.getInstance().getShaderManager().updateViewMatrix(renderRect);

        width = renderRect.width();
        height = renderRect.height();
        // The viewport always starts at the origin; only the rect's size is used, not its offset.
        GLES30.glViewport(0, 0, width, height);
    }

    public abstract void reset(Renderable[] renderables);

    public void setup(boolean clear) {
        if (clear) {
            BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.NV21);
            BufferManager.getInstance().blackoutBuffer(Buffer.ImageEnum.I420);
        }
    }

    public void tearDown() {
    }

    public void update() {
    }
}
