package com.renvevex.lime.hlsdk.models.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.nio.IntBuffer;

/**
 * A texture loaded from a drawable resource. Loading runs in the constructor, so a GL context must
 * be current there.
 */
public class TextureFile extends Texture {

    private int resourceId;
    private int textureId = -1;
    private IntBuffer textureIdBuffer = null;

    public TextureFile(String name, int resId) {
        super();

        this.name = name;
        this.resourceId = resId;

        loadTexture();
    }

    private void loadTexture() {
        // generate one texture pointer...
        this.textureIdBuffer = IntBuffer.allocate(1);
        // The buffer is kept so that destroy can pass the same one to glDeleteTextures.
        GLES30.glGenTextures(1, this.textureIdBuffer);
        // ...and read its id from the array
        this.textureId = this.textureIdBuffer.array()[0];

        // load the texture
        Context context = HLGssVideoManager.getInstance().getContext();
        // The bitmap is recycled at the end, once texImage2D has given GL its own copy.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), this.resourceId);

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textureId);

        // create nearest filtered texture
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
        // Neither filter uses mipmaps. The default minifying filter does, and no mipmap levels are
        // ever generated here.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

        // Use the Android GLUtils to specify a two-dimensional texture image from our bitmap
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);

        this.coordinates[0] = 0; // left
        this.coordinates[1] = 0; // bottom
        this.coordinates[2] = 1; // right
        this.coordinates[3] = 1; // top


        // Clean up
        bitmap.recycle();
    }

    @Override
    public void bind() {
        // Bind the texture currently being used
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textureId);
    }

    @Override
    public void destroy() {

        // A second call does nothing, since the id is zeroed and the buffer dropped below.
        if (this.textureId != 0 && this.textureIdBuffer != null) {
            GLES30.glDeleteTextures(1, textureIdBuffer);
        }

        this.textureId = 0;
        this.textureIdBuffer = null;
    }
}
