/*
 * Draws one colored pin sprite at a telestration location. update and the setters record changes
 * to color, location, z-index and scale. render turns the stored location into a screen point,
 * rebuilds the model matrix when needed, binds the pin texture and draws a square plane around
 * that point. The dirty flag and the last screen point used for the matrix are shared between the
 * setters and render, so the matrix is recomputed only after a change. setupGL or resume must load
 * the texture before render binds it, and pause drops it again.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.Texture;
import com.renvevex.lime.hlsdk.models.renderer.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import timber.log.Timber;

public class TelestrationDrawablePushPin extends TelestrationDrawable {
    public DrawablePlane plane = null;
    public Texture texture = null;
    public FloatBuffer textureCoords = null;
    public float scale = 1;
    /**
     * Pin edge length in pixels is 64 scaled by the system display density, so with density 2.0
     * the pin is 128 pixels wide and high.
     */
    public int pinSize = (int)(64* Resources.getSystem().getDisplayMetrics().density);

    public PointF location = null;
    public float[] modelMatrix = new float[16];
    public boolean dirty = false;
    private PointF matrixPivot = null;

    /**
     * Each of color, point and z-index is applied only when it differs from the stored value, and
     * the result is true if any of them did. A new point also sets dirty through setPoint so
     * render rebuilds the matrix, while a color change leaves dirty as it is.
     */
    public boolean update(PointF point, float newZIndex, String newHexColor) {
        boolean shouldMarkDirty = false;

        if (!TextUtils.equals(newHexColor, this.getHexColor())) {
            shouldMarkDirty = true;
            setColor(newHexColor);
        }

        if (! point.equals(this.location)) {
            shouldMarkDirty = true;
            setPoint(point);
        }

        if (newZIndex != zIndex) {
            shouldMarkDirty = true;
            setZIndex(newZIndex);
        }

        return shouldMarkDirty;
    }


    // Shifts the pin rectangle by a fraction of the pin size
    private RectF offsetRect(RectF rect) {
        // With pinSize 128 the rectangle moves 12.8 pixels along x and 51.2 along y, and its width
        // and height stay the same.
        return new RectF(rect.left + 0.1f*pinSize,
                rect.top + 0.4f*pinSize,
                rect.right + 0.1f*pinSize,
                rect.bottom + 0.4f*pinSize
                );
    }

    public TelestrationDrawablePushPin(String uid, String ownderId, PointF point, String hexColor) {
        super(uid, ownderId, 0.0f, hexColor);
        drawableType = "push_pins";

        createPushPin(point);
        // The plane starts as a pinSize square at the origin, and render moves it to the pin with
        // updatePosition on every draw.
        plane = new DrawablePlane("PushPin", new RectF(0, 0, pinSize, pinSize));

        Matrix.setIdentityM(modelMatrix, 0);
        dirty = true;
    }

    public void createPushPin(PointF point)
    {
        location = point;
    }

    public void setPoint(PointF point)
    {
        location = point;
        dirty = true;
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float newScale)
    {
        if (newScale == scale)
            return;

        scale = newScale;
        dirty = true;
    }

    /**
     * Four texture corners are built from the texture's coordinates, taking x from indexes 0 and 2
     * and y from indexes 1 and 3, in the order (0,3), (0,1), (2,1), (2,3).
     */
    private void loadTextureCoords() {
        texture = TextureManager.getInstance().createTexture("PushPin", R.raw.icon2d_pin_on);
        float[] textureCoordinates = {
                texture.getCoordinates()[0], texture.getCoordinates()[3],
                texture.getCoordinates()[0], texture.getCoordinates()[1],
                texture.getCoordinates()[2], texture.getCoordinates()[1],
                texture.getCoordinates()[2], texture.getCoordinates()[3]
        };
        // GL reads vertex data from a direct buffer in native byte order. At 4 bytes per float the
        // 8 values need 32 bytes, and position(0) rewinds the buffer so glVertexAttribPointer
        // starts at the first coordinate.
        ByteBuffer byteBuff = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
        byteBuff.order(ByteOrder.nativeOrder());
        textureCoords = byteBuff.asFloatBuffer();
        textureCoords.put(textureCoordinates).position(0);
    }

    public void resume() {
        loadTextureCoords();
    }

    /**
     * Only the texture reference is dropped here. resume or setupGL has to reload it before render
     * runs again, because render calls texture.bind directly.
     */
    public void pause() {
        texture = null;
    }

    @Override
    public void setupGL() {
        // Once initialized, repeated calls are skipped. tearDown clears that flag, so the next
        // render reloads the texture and runs the base setup again.
        if (initialized) {
            return;
        }

        loadTextureCoords();

        super.setupGL();
    }

    @Override
    public void tearDown() {
        initialized = false;
    }

    public void setColor(String newHexColor)
    {
        Timber.d(">>>>> setColor::%s", newHexColor);
        applyColor(newHexColor);
    }

    /**
     * modelMatrix becomes translate(point) × scale × translate(-point), which scales around the
     * screen point instead of the origin. With scale 2 and point (100, 50), vertex (110, 50) moves
     * to (10, 0), scales to (20, 0) and returns to (120, 50). The z scale factor is 0, so z is
     * flattened.
     */
    public void updateMatrix(PointF point, Rect viewport) {
        float[] offset = new float[16];
        float[] offsetInverse = new float[16];
        float[] scaleMatrix = new float[16];
        float[] tmpMatrix = new float[16];

        Matrix.setIdentityM(offset, 0);
        Matrix.setIdentityM(offsetInverse, 0);
        Matrix.setIdentityM(scaleMatrix, 0);

        Matrix.translateM(offset, 0, -point.x, -point.y, 0);
        Matrix.translateM(offsetInverse, 0, point.x, point.y, 0);
        Matrix.scaleM(scaleMatrix, 0, scale, scale, 0);
        Matrix.multiplyMM(tmpMatrix, 0, scaleMatrix, 0, offset, 0);
        Matrix.multiplyMM(modelMatrix, 0, offsetInverse, 0, tmpMatrix, 0);
    }

    @Override
    public void render(Shader shader, Rect viewport) {
        if (location == null) {
            return;
        }

        if (!initialized) {
            setupGL();
        }
        PointF screenLocation = TelestrationManager.getInstance().getTelestrationModel().toViewPoint(location, viewport);
        // The matrix is rebuilt only after location, scale or the screen point changed.
        if (dirty || matrixPivot == null || !matrixPivot.equals(screenLocation.x, screenLocation.y)) {
            updateMatrix(screenLocation, viewport);
            matrixPivot = new PointF(screenLocation.x, screenLocation.y);
            dirty = false;
        }

        int vertexCoordLoc = shader.getAttribLocation("a_textureCoordinate");
        int textureLoc = shader.getUniformLocation("s_texture");
        int colorLoc = shader.getUniformLocation("color");
        int modelLoc = shader.getUniformLocation("modelMatrix");

        FloatBuffer matrixBuff = FloatBuffer.wrap(modelMatrix);
        GLES30.glUniformMatrix4fv(modelLoc, 1, false, matrixBuff);

        // Alpha blending is on only around this draw and is turned off at the end, so later draw
        // calls do not inherit it.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        // The texture is bound on unit 0, and the sampler uniform is set to that same unit.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        texture.bind();
        GLES30.glUniform1i(textureLoc, 0);

        GLES30.glVertexAttribPointer(vertexCoordLoc, 2, GLES30.GL_FLOAT, false, 0, textureCoords);
        GLES30.glEnableVertexAttribArray(vertexCoordLoc);
        GLES30.glUniform3fv(colorLoc, 1, colorBuffer);

        // The rectangle is centered on the screen point, with top at y + pinSize/2 and bottom at y
        // - pinSize/2. For point (200, 300) and pinSize 128 it spans x 136–264 and y 236–364
        // before the offset.
        RectF tmpRect = new RectF(screenLocation.x - pinSize/2.0f, screenLocation.y + pinSize/2.0f, screenLocation.x + pinSize/2.0f, screenLocation.y - pinSize/2.0f);
        tmpRect = offsetRect(tmpRect);


        plane.updatePosition(tmpRect);

        plane.render(shader.program());

        GLES30.glDisable(GLES30.GL_BLEND);
    }
}
