/*
 * Base for a drawable video source. It keeps the frame size, mirror flags, last render bounds, and
 * a needsUpdate flag that subclasses raise when their texture transform must be recomputed.
 * bindTextureAttributes wires one texture into a shader's sampler, matrix uniform and coordinate
 * attribute. computeTransformMatrixFrom builds that matrix from four inputs: the texture's
 * coordinate window, its mirror flags, an optional input matrix, and the plane and texture aspect
 * ratios. Subclasses supply enable, disable, the input image type, their textures, and how a
 * buffer handle updates them.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Renderable {
    /**
     * Raised and cleared with compareAndSet so setters never overwrite each other's change.
     */
    public AtomicBoolean needsUpdate = new AtomicBoolean(false);
    public long timestamp = -1;
    public int width = 0; //width of data/buffer
    public int height = 0;
    public boolean mirrorX = false;
    public boolean mirrorY = false;
    public int boundsWidth = 0; //width of the render bounds
    public int boundsHeight = 0;
    private String streamId = "";

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long newTimestamp) {
        timestamp = newTimestamp;
    }

    public void bindTextureAttributes(TextureRaw texture,
                                      Shader shader,
                                      String samplerName,
                                      int samplerIndex,
                                      String coordinateName,
                                      String textureMatrixName,
                                      float[] textureMatrix,
                                      FloatBuffer textureCoords) {
        int samplerLocation = shader.getUniformLocation(samplerName);
        int coordinateLocation = shader.getAttribLocation(coordinateName);
        int matrixLocation = shader.getUniformLocation(textureMatrixName);

        // samplerIndex is both the texture unit and the sampler uniform's value, so each texture
        // in one draw needs its own index.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + samplerIndex);
        texture.bind();
        GLES30.glUniform1i(samplerLocation, samplerIndex);
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, textureMatrix, 0);
        // glVertexAttribPointer with a client buffer reads from the buffer's current position, so
        // it is rewound first; each vertex takes two tightly packed floats.
        textureCoords.position(0);

        GLES30.glVertexAttribPointer(coordinateLocation, 2, GLES30.GL_FLOAT, false, 0, textureCoords);
        GLES30.glEnableVertexAttribArray(coordinateLocation);
    }

    public float[] computeTransformMatrix(TextureRaw texture, RectF renderPlane) {
        float[] textureMatrix = new float[16];
        Matrix.setIdentityM(textureMatrix, 0);
        return computeTransformMatrixFrom(texture, renderPlane, textureMatrix);
    }

    // renderable transform
    public float[] computeTransformMatrixFrom(TextureRaw texture, RectF renderPlane, float[] inputMatrix) {
        // A null input matrix is treated as identity.
        if (inputMatrix == null) {
            inputMatrix = new float[16];
            Matrix.setIdentityM(inputMatrix, 0);
        }

        float renderWidth = 1.0f;
        float renderHeight = 1.0f;
        float renderRatio = 4.0f/3.0f;
        // A zero-height plane or texture falls back to a 1x1 size with a 4:3 ratio, avoiding
        // division by zero.
        if (renderPlane.height() != 0.0f) {
            renderWidth = renderPlane.width();
            renderHeight = renderPlane.height();
            renderRatio = renderWidth / renderHeight;
        }

        float textureWidth = 1.0f;
        float textureHeight = 1.0f;
        float textureRatio = 4.0f/3.0f;
        if (texture.getHeight() != 0) {
            textureWidth = (float) texture.getWidth();
            textureHeight = (float) texture.getHeight();
            textureRatio = textureWidth / textureHeight;
        }

        // Only the first four entries are read: window width is [2]-[0] and height is [3]-[1].
        float[] textureCoordinates = texture.coordinates;
        float rawWidth = textureCoordinates[2] - textureCoordinates[0];
        float rawHeight = textureCoordinates[3] - textureCoordinates[1];

        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // The mirror flags are crossed: mirrorY negates the x scale and mirrorX negates the y
        // scale.
        Matrix.scaleM(matrix,
                0,
                texture.isMirrorY() ? (float) (rawWidth * -1.0) : rawWidth,
                texture.isMirrorX() ? (float) (rawHeight * -1.0) : rawHeight,
                1.0f);

        // translateM post-multiplies, so the shift acts on coordinates before the negative scale:
        // with width 1, x becomes -(x - 1) = 1 - x, which keeps the flipped range inside 0..1.
        if (texture.isMirrorX()) {
            Matrix.translateM(matrix, 0, 0.0f, -1.0f, 0.0f);
        }

        if (texture.isMirrorY()) {
            Matrix.translateM(matrix, 0, -1.0f, 0.0f, 0.0f);
        }

        // The copy is needed because multiplyMM must not write into one of its inputs; the input
        // matrix acts on coordinates before the mirror and window scale.
        float[] multipliedMatrix = matrix.clone();
        Matrix.multiplyMM(matrix, 0, multipliedMatrix, 0, inputMatrix, 0);

        //scale according to the ratios
        float trueRatio = renderRatio / textureRatio;
        // These last two steps act first on coordinates: x becomes r*x + 0.5*(1 - r), centred on
        // 0.5. For a 1920x1080 plane (1.778) and a 640x480 texture (1.333), r is 1.333 and x runs
        // from -0.167 to 1.167. With r below 1, only a central strip of the texture is sampled.
        Matrix.translateM(matrix, 0, 0.5f * (1.0f - trueRatio), 0.0f, 0.0f);
        Matrix.scaleM(matrix, 0, trueRatio, 1.0f, 1.0f);

        return matrix;
    }

    public abstract void disable(Shader shader);

    public abstract void enable(Shader shader, int positionOffset, RectF renderBounds);

    public float getHeight() {
        return height;
    }

    public abstract Buffer.ImageEnum getInputImageType();

    /**
     * Number of texture units the renderable binds; RenderRoleCooperation adds it to find the
     * second renderable's first unit.
     */
    public int getNumberOfLocations() {
        return 1;
    }

    /**
     * Falls back to 4:3 until a frame has set the height.
     */
    public float getRenderableAspectRatio() {
        if (height == 0) {
            return 4.0f / 3.0f;
        } else {
            return ((float) width / (float) height);
        }
    }

    public String getStreamId() {
        return streamId;
    }

    public abstract Texture[] getTextures();

    public float getWidth() {
        return width;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setup() {
    }

    public void tearDown() {
    }

    public abstract void updateWithHandle(BufferHandle newBufferHandle);
}
