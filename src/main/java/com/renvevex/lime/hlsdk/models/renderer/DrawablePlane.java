/*
 * Draws an axis-aligned rectangle as two triangles from a direct buffer of four 2D vertices and a
 * fixed six-entry index buffer. updatePosition maps a RectF to the four corners. setVertices
 * rebuilds the vertex buffer only when a corner has changed. render binds the vertices to the
 * program's "position" attribute, draws, and disables the attribute again.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class DrawablePlane extends Drawable {
    private PointF bottomLeft = null;
    private PointF bottomRight = null;
    private PointF topLeft = null;
    private PointF topRight = null;

    private FloatBuffer vertexBuffer = null;
    private ShortBuffer indexBuffer = null;

    public DrawablePlane(String name, RectF bounds) {
        super(name);

        updatePosition(bounds);

        // index buffer used to draw the co-ords as 2 triangles using INT16 datatype
        ByteBuffer dlb = ByteBuffer.allocateDirect(6 * 2);
        dlb.order(ByteOrder.nativeOrder());
        indexBuffer = dlb.asShortBuffer();
        // Vertices are ordered bottom-left, top-left, top-right, bottom-right (0 to 3). These
        // indices form triangles 0-1-2 and 0-2-3, which share the bottom-left to top-right
        // diagonal.
        short[] index = new short[]{0, 1, 2, 0, 2, 3};
        indexBuffer.put(index);
        indexBuffer.position(0);
    }

    private void setVertices(PointF bL, PointF bR, PointF tR, PointF tL) {
        // check if the co-ords have changed or not
        if ((topLeft != null) && (topLeft.x == tL.x) &&
                (topLeft.y == tL.y) &&
                (topRight != null) && (topRight.x == tR.x) &&
                (topRight.y == tR.y) &&
                (bottomRight != null) && (bottomRight.x == bR.x) &&
                (bottomRight.y == bR.y) &&
                (bottomLeft != null) && (bottomLeft.x == bL.x) &&
                (bottomLeft.y == bL.y)) {
            // no need to update the co-ords
            return;
        }

        bottomLeft = bL;
        bottomRight = bR;
        topLeft = tL;
        topRight = tR;

        float buf[] = new float[] {
                bottomLeft.x, bottomLeft.y,
                topLeft.x, topLeft.y,
                topRight.x, topRight.y,
                bottomRight.x, bottomRight.y
        };

        // 8 floats times 4 bytes gives 32 bytes; native byte order is needed because GL reads this
        // memory directly.
        ByteBuffer bb = ByteBuffer.allocateDirect(buf.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(buf);
        vertexBuffer.position(0);
    }

    @Override
    public void render(int program) {
        int positionHandle = GLES30.glGetAttribLocation(program, "position");
        // Two floats per vertex with stride 0, so the four points are read as tightly packed x,y
        // pairs.
        GLES30.glVertexAttribPointer(positionHandle, 2, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glEnableVertexAttribArray(positionHandle);

        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, indexBuffer);

        GLES30.glDisableVertexAttribArray(positionHandle);
    }

    public void updatePosition(RectF bounds) {
        this.setVertices(new PointF(bounds.left, bounds.bottom), new PointF(bounds.right, bounds.bottom),
                new PointF(bounds.right, bounds.top), new PointF(bounds.left, bounds.top));
    }

}
