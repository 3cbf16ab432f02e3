/*
 * Uploads an I420 frame as three single-channel textures (Y, U and V) and binds them to a shader
 * for drawing. updateWithHandle slices the frame buffer into its three planes and marks the
 * texture matrices stale when the frame size or the mirroring changes. enable recomputes the
 * matrices when they are stale or the target rect has changed, then binds the planes to three
 * consecutive texture units. All shader variable names come from the constructor's name, so each
 * renderable drawn by one shader needs a distinct name.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class RenderableI420 extends Renderable {

    /**
     * There is one texture per plane, and each is created at the constructor size with
     * GL_LUMINANCE, so every plane is sampled as a single channel.
     */
    private TextureRaw yTexture = null;
    private TextureRaw uTexture = null;
    private TextureRaw vTexture = null;

    private FloatBuffer yCoordinates = TextureCoordinates.createDefaultBuffer();
    private FloatBuffer uCoordinates = TextureCoordinates.createDefaultBuffer();
    private FloatBuffer vCoordinates = TextureCoordinates.createDefaultBuffer();

    private String yCoordinateAttrib = null;
    private String uCoordinateAttrib = null;
    private String vCoordinateAttrib = null;

    private String ySampler = null;
    private String uSampler = null;
    private String vSampler = null;

    /**
     * These are the 4x4 texture transforms for each plane; they stay identity until
     * updateCoordinates replaces them with computeTransformMatrix results.
     */
    private float[] yMatrix;
    private float[] uMatrix;
    private float[] vMatrix;

    private String yMatrixUniform;
    private String uMatrixUniform;
    private String vMatrixUniform;

    /**
     * setMirrorX and setMirrorY set these flags; the next updateWithHandle clears them and turns
     * them into a needsUpdate request.
     */
    private boolean mirrorXChanged = false;
    private boolean mirrorYChanged = false;

    public RenderableI420(String name, int width, int height) {

        super();

        this.yTexture = new TextureRaw(name + "Y", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.Y);
        this.uTexture = new TextureRaw(name + "U", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.U);
        this.vTexture = new TextureRaw(name + "V", width, height, GLES30.GL_LUMINANCE, InternalImageFormat.V);

        // For the name "remote" these become a_remoteYCoordinate, s_remoteY and
        // u_remoteTextureYMatrix. They must match the variables declared in the shader program,
        // because Shader resolves locations by these strings.
        this.yCoordinateAttrib = "a_" + name + "YCoordinate";
        this.uCoordinateAttrib = "a_" + name + "UCoordinate";
        this.vCoordinateAttrib = "a_" + name + "VCoordinate";

        this.ySampler = "s_" + name + "Y";
        this.uSampler = "s_" + name + "U";
        this.vSampler = "s_" + name + "V";

        this.yMatrixUniform = "u_" + name + "TextureYMatrix";
        this.uMatrixUniform = "u_" + name + "TextureUMatrix";
        this.vMatrixUniform = "u_" + name + "TextureVMatrix";

        this.yMatrix = new float[16];
        this.uMatrix = new float[16];
        this.vMatrix = new float[16];
        Matrix.setIdentityM(this.yMatrix, 0);
        Matrix.setIdentityM(this.uMatrix, 0);
        Matrix.setIdentityM(this.vMatrix, 0);

        // Setting the flag here makes the first enable compute the matrices, even when the rect
        // size matches the initial bounds.
        this.needsUpdate.compareAndSet(false, true);
        this.timestamp = -1;
    }

    private void updateCoordinates(RectF rect) {
        // All three matrices are recomputed when a frame update or mirror change has set
        // needsUpdate, or when the drawing rect size differs from the last one; the flag is then
        // cleared.
        if (needsUpdate.get() || rect.width() != this.boundsWidth || rect.height() != this.boundsHeight) {
            this.boundsWidth = (int) rect.width();
            this.boundsHeight = (int) rect.height();

            this.yMatrix = computeTransformMatrix(yTexture, rect);
            this.uMatrix = computeTransformMatrix(uTexture, rect);
            this.vMatrix = computeTransformMatrix(vTexture, rect);
            needsUpdate.compareAndSet(true, false);
        }
    }

    @Override
    public void disable(Shader shader) {
        shader.disableVertexAttrib(this.yCoordinateAttrib);
        shader.disableVertexAttrib(this.uCoordinateAttrib);
        shader.disableVertexAttrib(this.vCoordinateAttrib);
    }

    @Override
    public void enable(Shader shader, int index, RectF rect) {
        // Y uses texture unit index, U uses index+1 and V uses index+2, which is why
        // getNumberOfLocations returns 3.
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
        // set the U coordinate
        index++; // going to the next GL TEXTURE index
        bindTextureAttributes( // (+1 is U, +2 is V)
                this.uTexture,
                shader,
                this.uSampler,
                index,
                this.uCoordinateAttrib,
                this.uMatrixUniform,
                this.uMatrix,
                this.uCoordinates
        );
        // set the V coordinate
        index++; // going to the next glActive Texture index
        bindTextureAttributes( // (+1 is U, +2 is V)
                this.vTexture,
                shader,
                this.vSampler,
                index,
                this.vCoordinateAttrib,
                this.vMatrixUniform,
                this.vMatrix,
                this.vCoordinates
        );
    }

    @Override
    public Buffer.ImageEnum getInputImageType() {return Buffer.ImageEnum.I420;}

    @Override
    public int getNumberOfLocations() {
        return 3;
    }

    @Override
    public Texture[] getTextures() {
        return new Texture[] {this.yTexture, this.uTexture, this.vTexture};
    }

    /**
     * This only records the flag. The new value reaches the textures on the next updateWithHandle,
     * which passes it to each plane update and requests new matrices.
     */
    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
        this.mirrorXChanged = true;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
        this.mirrorYChanged = true;
    }

    @Override
    public void updateWithHandle(BufferHandle handle) {

        if (handle == null) {
            return;
        }

        // The buffer is read as tightly packed planar I420: a full-size Y plane, then U and V
        // planes at half width and half height.
        ByteBuffer buffer = handle.getBufferData();

        int w = handle.getBuffer().getWidth();
        int h = handle.getBuffer().getHeight();

        // Also update the YUV textures
        int pos = 0;
        buffer.position(pos);
        this.yTexture.update(buffer, w, h, this.mirrorX, this.mirrorY);

        // For a 640x480 frame the Y plane spans 307200 bytes, so U starts at 307200 and V starts
        // at 307200 + 320*240 = 384000.
        pos += w * h;
        buffer.position(pos);
        this.uTexture.update(buffer, w / 2, h / 2, this.mirrorX, this.mirrorY);

        pos += (w / 2) * (h / 2);
        buffer.position(pos);
        this.vTexture.update(buffer, w / 2, h / 2, this.mirrorX, this.mirrorY);

        // The matrices depend on frame size and mirroring, so a change in either sets needsUpdate
        // for the next enable.
        if (w != this.width || h != this.height || this.mirrorXChanged || this.mirrorYChanged) {
            this.width = w;
            this.height = h;
            this.mirrorXChanged = false;
            this.mirrorYChanged = false;
            needsUpdate.compareAndSet(false, true);
        }
    }
}
