/*
 * Presents one RGBA frame as a single texture. updateWithHandle uploads each new frame and marks
 * the transform dirty when size or mirroring changes; the photo transformation event marks it
 * dirty too. enable recomputes the matrix when dirty or when the render bounds change, then binds
 * the texture for the draw. The event subscription exists only between setup and tearDown, so the
 * two calls must be paired.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class RenderableARGB extends Renderable {

    private final String className = getClass().getName();
    private TextureRaw texture = null;
    private float[] textureMatrix;
    private FloatBuffer texCoords;
    private String coordAttribName;
    private String samplerName;
    private String matrixUniformName;

    public RenderableARGB(String texName, int w, int h) {
        texCoords = TextureCoordinates.createDefaultBuffer();
        coordAttribName = null;
        samplerName = null;

        // texture
        texture = new TextureRaw(texName, w, h, GLES30.GL_RGBA, InternalImageFormat.RGB);
        // These names must match the variables declared in the shader sources; for a texName of
        // cam the sampler is s_camRGBA.
        coordAttribName = "a_" + texName + "RGBACoordinate";
        samplerName = "s_" + texName + "RGBA";
        matrixUniformName = "u_" + texName + "TextureMatrix";
        // transform
        textureMatrix = new float[16];
        Matrix.setIdentityM(textureMatrix, 0);

        // Starts dirty so the first enable computes the matrix instead of drawing with the
        // identity.
        needsUpdate.compareAndSet(false, true);
        timestamp = -1;
    }


    @Subscribe
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent event) {
        // Only marks the transform dirty; the new inverted matrix is read on the next enable.
        needsUpdate.compareAndSet(false, true);
    }

    @Override
    public void disable(Shader shader) {
        shader.disableVertexAttrib(coordAttribName);
    }


    @Override
    public void enable(Shader shader,
                       int positionOffset,
                       RectF renderBounds) {
        // positionOffset is the texture unit assigned by the caller, used here as the sampler
        // index.
        updateTextureCoordinates(renderBounds);
        bindTextureAttributes(
                texture,
                shader,
                samplerName,
                positionOffset,
                coordAttribName,
                matrixUniformName,
                textureMatrix,
                texCoords
        );
    }

    @Override
    public Buffer.ImageEnum getInputImageType() {
        return Buffer.ImageEnum.ARGB;
    }

    @Override
    public int getNumberOfLocations() {
        return 1;
    }

    @Override
    public Texture[] getTextures() {
        // A fresh one-element array each call, wrapping the same texture object.
        Texture[] ts = new Texture[1];
        ts[0] = texture;
        return ts;
    }

    @Override
    public void setup() {
        super.setup();
        EventBus.getDefault().register(this);
    }

    @Override
    public void tearDown() {
        super.tearDown();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void updateWithHandle(BufferHandle newBufferHandle) {
        // A null handle is ignored and the last uploaded frame stays.
        if (newBufferHandle == null) {
            return;
        }

        ByteBuffer newPixels = newBufferHandle.getBufferData();
        int newWidth = newBufferHandle.getBuffer().getWidth();
        int newHeight = newBufferHandle.getBuffer().getHeight();
        boolean newMirrorX = newBufferHandle.getBuffer().mirrorX;
        boolean newMirrorY = newBufferHandle.getBuffer().mirrorY;

        // Rewound so the upload reads the frame from its first byte.
        newPixels.position(0);
        texture.update(newPixels, newWidth, newHeight, newBufferHandle.getBuffer().mirrorX, newBufferHandle.getBuffer().mirrorY);

        // New pixel content alone leaves the transform alone; only a change in size or mirroring,
        // which the matrix depends on, marks it dirty.
        if (newWidth != width
                || newHeight != height
                || newMirrorX != mirrorX
                || newMirrorY != mirrorY) {
            this.width = newWidth;
            this.height = newHeight;
            this.mirrorX = newMirrorX;
            this.mirrorY = newMirrorY;
            needsUpdate.compareAndSet(false, true);
        }
    }

    private void updateTextureCoordinates(RectF renderAreaSize) {
        // Recomputes when dirty or when the bounds differ from the last ones used; the stored
        // bounds are truncated to ints.
        if (needsUpdate.get() || renderAreaSize.width() != boundsWidth || renderAreaSize.height() != boundsHeight) {
            Timber.v("Updating texture coordinates for Rect: " + renderAreaSize.width() + "x" + renderAreaSize.height());
            boundsWidth = (int) renderAreaSize.width();
            boundsHeight = (int) renderAreaSize.height();
            // The inverted photo transform acts on coordinates before mirroring and aspect
            // scaling; null yields identity.
            float[] inputMatrix = HLGssVideoManager.getInstance().getInvertedPhotoTransformationMatrix();
            textureMatrix = computeTransformMatrixFrom(texture, renderAreaSize, inputMatrix);

            // Clears the flag only if it is still set.
            needsUpdate.compareAndSet(true, false);
        }
    }
}
