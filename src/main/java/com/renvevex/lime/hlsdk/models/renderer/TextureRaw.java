package com.renvevex.lime.hlsdk.models.renderer;

import android.opengl.GLES30;

import java.nio.ByteBuffer;

/**
 * A texture filled from raw frame bytes: one plane of a YUV frame (GL_LUMINANCE, or
 * GL_LUMINANCE_ALPHA for interleaved chroma) or RGBA pixels. The GL texture is made on the first
 * update or bind, so the object may be built off the GL thread.
 */
public class TextureRaw extends Texture {

    private final int glFormat;
    private int textureId = 0;
    private boolean mirrorX = false;
    private boolean mirrorY = false;

    public TextureRaw(String name, int width, int height, int glFormat, InternalImageFormat imageFormat) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.glFormat = glFormat;
    }

    private void createTexture() {
        if (textureId != 0) {
            return;
        }
        int[] ids = new int[1];
        GLES30.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads width x height texels starting at the buffer's position.
     */
    public void update(ByteBuffer pixels, int width, int height, boolean mirrorX, boolean mirrorY) {
        createTexture();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
                GLES30.GL_UNSIGNED_BYTE, pixels);
        this.width = width;
        this.height = height;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    @Override
    public void bind() {
        createTexture();
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
    }

    @Override
    public void destroy() {
        if (textureId != 0) {
            GLES30.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
    }
}
