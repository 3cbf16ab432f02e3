/*
 * Draws one arrow between a start point and an end point. buildVertices lays out a shaft and a
 * triangular head along +x from the origin, and computeTransform rotates, moves and scales that
 * shape onto the view. Setters and update only store points and raise dirty under the object's
 * lock. render snapshots the points, clears the flag and rebuilds the geometry only when needed.
 * setupGL creates the fixed index buffer once, and tearDown clears initialized so that the next
 * render recreates it.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A renderable arrow-- lines with arrow heads.
 */

public class TelestrationDrawableArrow extends TelestrationDrawable
{
    /**
     * Multiplies the head length, the head width and the line width read from resources. Changing
     * it marks the arrow dirty so the next render rebuilds the vertices.
     */
    private float arrowWidthScale = 1.0f;

    /**
     * Set when a point, scale or z-index changes. render rebuilds the vertices and transform only
     * while this is set, no vertices exist yet or the screen size changed.
     */
    private volatile boolean dirty = false;
    private PointF startPoint = null;
    private PointF endPoint = null;

    private FloatBuffer vertexBuffer = null;
    private ShortBuffer indexBuffer = null;

    private float[] transformationMatrix = new float[16];
    private Rect lastScreenSize = null;

    public TelestrationDrawableArrow(String owner, String uid, PointF startPoint, PointF endPoint, float zIndex)
    {
        this(owner, uid, startPoint, endPoint, zIndex, DEFAULT_COLOR);
    }


    public TelestrationDrawableArrow(String owner, String uid, PointF startPoint, PointF endPoint, float zIndex, String hexColor)
    {
        super(owner, uid, zIndex, hexColor);
        drawableType = "arrows";
        createArrow(startPoint, endPoint);
    }



    private void buildVertices(PointF start, PointF end)
    {
        Resources res = HLGssVideoManager.getInstance().getContext().getResources();

        // Straight-line distance between the two view points; for example (0,0) to (30,40) gives
        // 50.
        float legLength = (float)Math.sqrt(Math.pow(end.x - start.x, 2) + Math.pow(end.y - start.y, 2));
        float arrowHeadLength = res.getDimensionPixelSize(R.dimen.telestration_arrow_head_length) * arrowWidthScale;
        float arrowHeadWidth = res.getDimensionPixelSize(R.dimen.telestration_arrow_head_width) * arrowWidthScale;
        float lineWidth = res.getDimensionPixelSize(R.dimen.telestration_line_width) * arrowWidthScale;
        float skinnyPortion = 0; // if legLength > arrowHeadLength, leg goes skinny up to (legLength - arrowHeadLength)

        // With a 20px head, a 100px leg gives a shaft from 0 to 80 and a head from 80 to 100. A
        // 10px leg leaves skinnyPortion at 0, so the shaft collapses and the head still spans 0 to
        // 20, reaching past the end point.
        if(legLength > arrowHeadLength)
        {
            skinnyPortion = legLength - arrowHeadLength;
        }

        // Seven vertices in a local frame where the arrow points along +x from the origin, each
        // with zIndex as its depth. Entries 0 to 3 form the shaft rectangle and 4 to 6 the head,
        // matching the index buffer built in setupGL.
        float vertices[] = {
                0, -lineWidth / 2, zIndex,                              // left-back
                0, lineWidth / 2, zIndex,                               // right-back
                skinnyPortion, lineWidth / 2, zIndex,                   // right-mid-top
                skinnyPortion, -lineWidth / 2, zIndex,                   // left-mid-top
                skinnyPortion, arrowHeadWidth / 2, zIndex,              // right-top
                skinnyPortion, -arrowHeadWidth / 2, zIndex,             // left-top
                skinnyPortion + arrowHeadLength, 0, zIndex   // front
        };
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices).position(0);
    }


    private void computeTransform(PointF start, PointF end, Rect screenSize)
    {
        double deltaX = end.x - start.x;
        double deltaY = end.y - start.y;
        // atan2 gives a direction from -180 to 180 degrees. A drag from (0,0) to (10,-10) yields
        // -45, which becomes 315 below; both values produce the same rotation.
        double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));

        if(angle < 0)
        {
            // make sure it's positive.
            angle += 360.0;
        }

        float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.rotateM(rotationMatrix, 0, (float)angle, 0, 0, 1);

        float[] positionMatrix = new float[16];
        Matrix.setIdentityM(positionMatrix, 0);
        Matrix.translateM(positionMatrix, 0, start.x, start.y, 0);

        float[] sizeMatrix = new float[16];
        Matrix.setIdentityM(sizeMatrix, 0);
        Matrix.scaleM(sizeMatrix, 0, 1.0f/screenSize.width(),1.0f/screenSize.height(), 1);

        float[] tempMatrix = new float[16];
        // The result is size * position * rotation. Each local vertex is first turned to the
        // arrow's angle, then moved to the start point, then divided by the screen width and
        // height.
        Matrix.multiplyMM(tempMatrix, 0, positionMatrix, 0, rotationMatrix, 0);
        transformationMatrix = new float[16];
        Matrix.multiplyMM(transformationMatrix, 0, sizeMatrix, 0, tempMatrix, 0);
    }


    /**
     * Called from inside render's synchronized block; the lock is reentrant, so no deadlock
     * occurs.
     */
    private boolean isReadyToDraw()
    {
        synchronized(this)
        {
            return startPoint != null && endPoint != null && dirty;
        }
    }


    public void createArrow(PointF start, PointF end)
    {
        synchronized(this)
        {
            startPoint = start;
            endPoint = end;


            dirty = true;
        }
    }



    @Override
    public void render(Shader shader, Rect screenSize)
    {
        // Nothing is drawn until both points have been supplied.
        if(startPoint == null || endPoint == null)
        {
            return;
        }

        // After the first call this returns at once. It must run before glDrawElements, because it
        // creates the index buffer.
        setupGL();

        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        PointF localStartPoint;
        PointF localEndPoint;
        PointF rawStartPoint;
        PointF rawEndPoint;
        boolean rebuild;

        // The points are read and the flag cleared together, so later frames reuse these
        // vertices until a setter flags a change again.
        synchronized(this)
        {
            rawStartPoint = startPoint;
            rawEndPoint = endPoint;
            // The geometry is rebuilt when a setter raised dirty, when no vertices exist yet, or
            // when the screen size differs from the one used last time. lastScreenSize is null on
            // the first frame, and Rect.equals(null) is false.
            rebuild = isReadyToDraw() || vertexBuffer == null || !screenSize.equals(lastScreenSize);
            dirty = false;
        }

        // Mapping with toViewPoint happens outside the lock, on the snapshot taken above.
        localStartPoint = TelestrationManager.getInstance().getTelestrationModel().toViewPoint(rawStartPoint, screenSize);
        localEndPoint = TelestrationManager.getInstance().getTelestrationModel().toViewPoint(rawEndPoint, screenSize);

        if(rebuild)
        {
            synchronized(this)
            {
                buildVertices(localStartPoint, localEndPoint);
                computeTransform(localStartPoint, localEndPoint, screenSize);
                // This is a copy, so later changes to the caller's Rect do not affect the
                // comparison in the next frame.
                lastScreenSize = new Rect(screenSize);
            }
        }

        int glPosition = shader.getAttribLocation("position");
        int glColor = shader.getUniformLocation("color");
        int glTransformationMatrix = shader.getUniformLocation("transformationMatrix");

        GLES30.glUniformMatrix4fv(glTransformationMatrix, 1, false, transformationMatrix, 0);
        GLES30.glUniform3fv(glColor, 1, colorBuffer);
        GLES30.glVertexAttribPointer(glPosition, 3, GLES30.GL_FLOAT, false, 0, vertexBuffer);
        GLES30.glEnableVertexAttribArray(glPosition);
        // Nine indices: two triangles for the shaft and one for the head.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 9, GLES30.GL_UNSIGNED_SHORT, indexBuffer);
        GLES30.glDisableVertexAttribArray(glPosition);

        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }


    public void setArrowWidthScale(float scale)
    {
        // Equal values are ignored, so the arrow is not rebuilt needlessly.
        if(arrowWidthScale != scale)
        {
            arrowWidthScale = scale;
            dirty = true;
        }
    }


    public void setEndPosition(PointF end)
    {
        synchronized(this)
        {
            endPoint = end;
            dirty = true;
        }
    }


    @Override
    public void setZIndex(float zIndex)
    {
        super.setZIndex(zIndex);
        // z is written into every vertex, so a new z-index requires rebuilt vertices.
        dirty = true;
    }


    @Override
    public void setupGL()
    {
        if(initialized)
        {
            return;
        }

        short indices[] = {
                0, 1, 2,
                0, 2, 3,        // rectangle
                4, 5, 6         // head
        };
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = byteBuffer.asShortBuffer();
        indexBuffer.put(indices).position(0);
        super.setupGL();
    }


    @Override
    public void tearDown()
    {
        // Only initialized is cleared; the next render's setupGL then builds the index buffer
        // again.
        initialized = false;
    }

    /**
     * Update the values in this drawable, flagging the drawable as dirty if anything changed.
     *
     * @param newEndPoint a non-null, well-formed PointF to set as the new end point
     * @param newZIndex the new z-index value
     * @param newHexColor the new RRGGBB hex value of the color
     * @return true if anything was updated and the drawable is now dirty, false otherwise
     */
    public synchronized boolean update(PointF newEndPoint, float newZIndex, String newHexColor)
    {
        // This local flag shadows the field. It reports whether this call changed anything, while
        // this.dirty is the flag that render checks.
        boolean dirty = false;


        // PointF.equals compares coordinates, so the same position given as a new object is not a
        // change. A null end point is ignored.
        if(newEndPoint != null && !newEndPoint.equals(this.endPoint))
        {
            this.endPoint = newEndPoint;
            dirty = true;
        }


        if(newZIndex != zIndex)
        {
            setZIndex(newZIndex);
            dirty = true;
        }


        if(!newHexColor.equals(getHexColor()))
        {
            // setColorHex rebuilds colorBuffer, which render uploads every frame.
            setColorHex(newHexColor);
            dirty = true;
        }

        if(!this.dirty && dirty)
        {
            this.dirty = true;
        }

        return dirty;
    }

}
