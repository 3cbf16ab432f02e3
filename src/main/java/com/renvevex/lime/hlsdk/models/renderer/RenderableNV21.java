/*
 * Uploads an NV21 frame as two textures, a single-channel Y plane and a two-channel interleaved VU
 * plane, and binds them to a shader. updateWithHandle reads the size and mirroring from each
 * incoming buffer and marks the texture matrices stale when either changes. enable recomputes the
 * matrices when they are stale or the drawing rect has changed, then binds the planes to two
 * consecutive texture units.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import timber.log.Timber;

/**
 * Implements NV21 format (YUV 4:2:0)
 */
public class RenderableNV21 extends Renderable {

    private TextureRaw yTexture;
    private TextureRaw vuTexture;

    private FloatBuffer yCoordinates = TextureCoordinates.createDefaultBuffer();
    private FloatBuffer vuCoordinates = TextureCoordinates.createDefaultBuffer();

    private String yCoordinateAttrib;
    private String vuCoordinateAttrib;

    private String ySampler;
    private String vuSampler;

    private float[] yMatrix;
    private float[] vuMatrix;
    private final String yMatrixUniform;
    private final String vuMatrixUniform;

    public RenderableNV21(String name, int width, int height) {

        super();

        this.yTexture = new TextureRaw(name + "Y", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.Y);
        // GL_LUMINANCE_ALPHA packs each V,U byte pair into one texel, so the chroma plane is
        // uploaded at half width and half height with two channels.
        this.vuTexture = new TextureRaw(name + "VU", width, height, GLES30.GL_LUMINANCE_ALPHA, InternalImageFormat.VU);

        // For the name "local" these become a_localYCoordinate, s_localVU, u_localTextureVUMatrix
        // and so on, and they must match the shader program's variable names.
        this.yCoordinateAttrib = "a_" + name + "YCoordinate";
        this.vuCoordinateAttrib = "a_" + name + "VUCoordinate";

        this.ySampler = "s_" + name + "Y";
        this.vuSampler = "s_" + name + "VU";

        this.yMatrixUniform = "u_" + name + "TextureYMatrix";
        this.vuMatrixUniform = "u_" + name + "TextureVUMatrix";

        this.yMatrix = new float[16];
        this.vuMatrix = new float[16];

        Matrix.setIdentityM(this.yMatrix, 0);
        Matrix.setIdentityM(this.vuMatrix, 0);

        // Setting the flag here makes the first enable compute the matrices.
        this.needsUpdate.compareAndSet(false, true);

        this.timestamp = -1;
    }

    private void updateCoordinates(RectF rect) {
        // Both matrices are recomputed when needsUpdate is set or the rect size differs from the
        // stored bounds, and the flag is then cleared.
        if (needsUpdate.get() || rect.width() != this.boundsWidth || rect.height() != this.boundsHeight) {
            Timber.v("Updating texture coordinates for Rect: %sx%s", rect.width(), rect.height());

            this.boundsWidth = (int) rect.width();
            this.boundsHeight = (int) rect.height();

            this.yMatrix = computeTransformMatrix(this.yTexture, rect);
            this.vuMatrix = computeTransformMatrix(this.vuTexture, rect);

            needsUpdate.compareAndSet(true, false);
        }
    }

    @Override
    public void disable(Shader shader) {
        shader.disableVertexAttrib(this.yCoordinateAttrib);
        shader.disableVertexAttrib(this.vuCoordinateAttrib);
    }

    @Override
    public void enable(Shader shader, int index, RectF rect) {
        // Y goes to texture unit index and VU to index+1, which is why getNumberOfLocations
        // returns 2.
        updateCoordinates(rect);

        // set the Y coordinate
        bindTextureAttributes(
                this.yTexture,
                shader,
                this.ySampler,
                index,
                this.yCoordinateAttrib,
                this.yMatrixUniform,
                this.yMatrix,
                this.yCoordinates
        );

        // set the VU coordinate
        index++; // going to the next GL TEXTURE index
        bindTextureAttributes(
                this.vuTexture,
                shader,
                this.vuSampler,
                index,
                this.vuCoordinateAttrib,
                this.vuMatrixUniform,
                this.vuMatrix,
                this.vuCoordinates
        );
    }

    @Override
    public Buffer.ImageEnum getInputImageType() {
        return Buffer.ImageEnum.NV21;
    }

    @Override
    public int getNumberOfLocations() {
        return 2;
    }

    @Override
    public Texture[] getTextures() {
        return new Texture[] {this.yTexture, this.vuTexture};
    }

    @Override
    public void updateWithHandle(BufferHandle handle) {

        if (handle == null) {
            return;
        }

        // The expected layout is a w*h Y plane followed by interleaved VU data for (w/2)*(h/2)
        // pairs; for a 640x480 frame the VU data starts at offset 307200.
        ByteBuffer buffer = handle.getBufferData();

        int w = handle.getBuffer().getWidth();
        int h = handle.getBuffer().getHeight();

        boolean mirrorX = handle.getBuffer().mirrorX;
        boolean mirrorY = handle.getBuffer().mirrorY;


        // Also update the YUV textures
        int pos = 0;
        buffer.position(pos);
        this.yTexture.update(buffer, w, h, handle.getBuffer().mirrorX, handle.getBuffer().mirrorY);

        pos += w * h;
        buffer.position(pos);
        this.vuTexture.update(buffer, w / 2, h / 2, handle.getBuffer().mirrorX, handle.getBuffer().mirrorY);

        // Mirroring comes from the buffer rather than a setter, so it is compared with the last
        // stored values, and any change in size or mirroring sets needsUpdate.
        if (w != this.width || h != this.height || mirrorX != this.mirrorX || mirrorY != this.mirrorY) {
            this.width = w;
            this.height = h;
            this.mirrorX = mirrorX;
            this.mirrorY = mirrorY;
            needsUpdate.compareAndSet(false, true);
        }
    }
}
