/*
 * Builds and draws a filled rounded rectangle as one triangle fan: a center vertex followed by
 * four corner arcs sampled every angleStep degrees. updatePosition places the arc points around
 * centers inset by cornerRadius from the edges and writes x,y,z floats with z at 0 into a direct
 * buffer. It also builds indices that run through every point and back to the first arc point. It
 * returns early when bounds and radius are unchanged, so calling it every frame costs only a
 * comparison.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DrawableRoundedRectangle extends Drawable {
    private RectF bounds = null;
    private int angleStep = 5;
    private int cornerRadius = 0;

    private FloatBuffer vertexBuffer = null;
    private int floatCount = 0;

    private ShortBuffer indexBuffer = null;
    private int indexCount = 0;

    public DrawableRoundedRectangle(String name, RectF bounds, int cornerRadius) {
        super(name);
        // center point plus 4 corner arcs of (90 / angleStep + 1) points each, 3 floats per point
        floatCount = 3*(1 + 4*(90/angleStep + 1));
        // every point once, plus the first arc point again to close the fan
        indexCount = floatCount/3 + 1;
        updatePosition(bounds, cornerRadius);
    }

    @Override
    public void render(int program) {
        int positionHandle = GLES30.glGetAttribLocation(program, "position");
        GLES30.glVertexAttribPointer(positionHandle, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glEnableVertexAttribArray(positionHandle);

        GLES30.glDrawElements(GLES30.GL_TRIANGLE_FAN, indexCount, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
    }

    public void updatePosition(RectF bounds, int cornerRadius) {
        // check if the co-ords have changed or not
        if ((this.bounds != null) &&
                (this.bounds.left == bounds.left) &&
                (this.bounds.right == bounds.right) &&
                (this.bounds.top == bounds.top) &&
                (this.bounds.bottom == bounds.bottom) &&
                (this.cornerRadius == cornerRadius) ) {
            // no need to update the co-ords
            return;
        }

        // The bounds are copied, so later changes to the caller's RectF cannot alter the cached
        // comparison.
        this.bounds = new RectF(bounds);
        this.cornerRadius = cornerRadius;
        PointF centerPoint = new PointF((bounds.right + bounds.left) / 2, (bounds.top + bounds.bottom) / 2);
        float buf[] = new float[floatCount];

        // center point
        buf[0] = centerPoint.x;
        buf[1] = centerPoint.y;
        buf[2] = 0.0F;

        // top-left quadrant center
        PointF topLeftQuadrantCenterPoint = new PointF(
                centerPoint.x - bounds.width() / 2 + cornerRadius,
                centerPoint.y + bounds.height() / 2 - cornerRadius);

        // top-right quadrant center
        PointF topRightQuadrantCenterPoint = new PointF(
                centerPoint.x + bounds.width() / 2 - cornerRadius,
                centerPoint.y + bounds.height() / 2 - cornerRadius);

        // bottom -right quadrant center
        PointF bottomRightQuadrantCenterPoint = new PointF(
                centerPoint.x + bounds.width() / 2 - cornerRadius,
                centerPoint.y - bounds.height() / 2 + cornerRadius);

        // bottom -left quadrant center
        PointF bottomLeftQuadrantCenterPoint = new PointF(
                centerPoint.x - bounds.width() / 2 + cornerRadius,
                centerPoint.y - bounds.height() / 2 + cornerRadius);

        // Each loop spans 90 degrees and includes both ends, producing 90/angleStep+1 points by
        // integer division, so the loops fill exactly floatCount floats. Angles decrease, so the
        // arcs run clockwise with y up, and consecutive arcs are joined by straight edges.
        // Example: bounds 0..100 by 0..50 with radius 10 put the center at (50,25) and the first
        // quadrant center at (10,40). The first arc point, at 180 degrees, is then (0,40).
        int bufIndex = 3;

        // top-left quadrant
        for (int angle = 180; angle >= 90; angle -= angleStep) {
            buf[bufIndex++] = (float)(topLeftQuadrantCenterPoint.x + cornerRadius * Math.cos(angle * Math.PI / 180));
            buf[bufIndex++] = (float)(topLeftQuadrantCenterPoint.y + cornerRadius * Math.sin(angle * Math.PI / 180));
            buf[bufIndex++] = 0.0F;
        }

        // top-right quadrant
        for (int angle = 90; angle >= 0; angle -= angleStep) {
            buf[bufIndex++] = (float)(topRightQuadrantCenterPoint.x + cornerRadius * Math.cos(angle * Math.PI / 180));
            buf[bufIndex++] = (float)(topRightQuadrantCenterPoint.y + cornerRadius * Math.sin(angle * Math.PI / 180));
            buf[bufIndex++] = 0.0F;
        }

        // bottom-right quadrant
        for (int angle = 360; angle >= 270; angle -= angleStep) {
            buf[bufIndex++] = (float)(bottomRightQuadrantCenterPoint.x + cornerRadius * Math.cos(angle * Math.PI / 180));
            buf[bufIndex++] = (float)(bottomRightQuadrantCenterPoint.y + cornerRadius * Math.sin(angle * Math.PI / 180));
            buf[bufIndex++] = 0.0F;
        }

        // bottom-left quadrant
        for (int angle = 270; angle >= 180; angle -= angleStep) {
            buf[bufIndex++] = (float)(bottomLeftQuadrantCenterPoint.x + cornerRadius * Math.cos(angle * Math.PI / 180));
            buf[bufIndex++] = (float)(bottomLeftQuadrantCenterPoint.y + cornerRadius * Math.sin(angle * Math.PI / 180));
            buf[bufIndex++] = 0.0F;
        }

        ByteBuffer bb = ByteBuffer.allocateDirect(buf.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(buf);
        vertexBuffer.position(0);

        // triangle index buffer (starting from center out)
        short[] index = new short[indexCount];
        for (short i = 0; i < indexCount - 1; i++) {
            index[i] = i;
        }
        // The last index repeats point 1, the first arc point, to close the fan; index 0 is the
        // center shared by every triangle.
        index[indexCount - 1] = 1;

        ByteBuffer dlb = ByteBuffer.allocateDirect(indexCount * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        indexBuffer.put(index);
        indexBuffer.position(0);
    }
}
