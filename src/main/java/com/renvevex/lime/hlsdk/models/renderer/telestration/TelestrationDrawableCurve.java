/*
 * Draws a freehand stroke as a triangle strip. Touch points arrive as ControlPoints, and
 * putNewPointsInTargetSpace maps each one with toViewPoint and appends it to the world points.
 * render passes this object to CurveSmoother.smooth and draws only when that returns true. The
 * SmoothableCurve accessors expose the control points, world points, translatedPointsBuffer,
 * pointsIndex and needsUpdate to it. generateTriangles walks translatedPointsBuffer in x, y, z
 * triples and emits a pair of vertices on either side of the path for each segment.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class TelestrationDrawableCurve extends TelestrationDrawable implements SmoothableCurve
{
    /**
     * Touch points in the order they were added. They are cleared and refilled when update sees a
     * different point count.
     */
    private LinkedList<ControlPoint> controlPoints = new LinkedList<>();
    private float widthScale = 1.0f;
    /**
     * Mapped points carrying zIndex as their depth, appended by putNewPointsInTargetSpace.
     */
    private final List<WorldPoint> pointsBuffer = new ArrayList<>();
    /**
     * Read as x, y, z triples by generateTriangles. It is set through setTranslatedPointsBuffer,
     * and setup and a reset in update set it to null.
     */
    private FloatBuffer translatedPointsBuffer = null;

    private FloatBuffer triangleVertexBuffer = null;
    private ShortBuffer triangleIndexBuffer = null;
    /**
     * Number of indices written by the last generateTriangles; drawCurve uses it as the draw
     * count.
     */
    private int indexCount = 0;

    private volatile boolean needsUpdate = true;

    private float[] modelMatrix;

    /**
     * Stroke width in pixels from resources. Half of it, times widthScale, is the offset applied
     * on each side.
     */
    private int lineWidth;

    /**
     * Reset to 0 by setup and by a point-count change in update.
     */
    private int pointsIndex = 0;


    public TelestrationDrawableCurve(String instigator, String uid, List<PointF> points, float zIndex)
    {
        this(instigator, uid, points, zIndex, DEFAULT_COLOR);
    }


    public TelestrationDrawableCurve(String instigator, String uid, List<PointF> points, float zIndex, String hexColor)
    {
        super(instigator, uid, zIndex, hexColor);

        drawableType = "curves";
        Resources res = HLGssVideoManager.getInstance().getContext().getResources();
        lineWidth = res.getDimensionPixelSize(R.dimen.telestration_line_width);

        initPoints(points);
        modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
    }


    /**
     * Pushes two vertices perpendicular to angleOfAttack, each halfLineWidth away from the given
     * point. For example, angle 0 with half-width 2 at (10,5) gives left (10,7) and right (10,3).
     * Their indices continue from indexCount, so in a strip each new pair forms a quad with the
     * previous pair.
     */
    private void addSegment(float[] left, double angleOfAttack, float halfLineWidth)
    {
        float deltaX = (float)(halfLineWidth * Math.sin(angleOfAttack));
        float deltaY = (float)(halfLineWidth * Math.cos(angleOfAttack));

        float[] newLeft = new float[3];
        float[] newRight = new float[3];

        newLeft[0] = left[0] - deltaX;
        newLeft[1] = left[1] + deltaY;
        newLeft[2] = left[2];

        newRight[0] = left[0] + deltaX;
        newRight[1] = left[1] - deltaY;
        newRight[2] = left[2];

        triangleVertexBuffer.put(newLeft);
        triangleVertexBuffer.put(newRight);

        triangleIndexBuffer.put((short)indexCount);
        triangleIndexBuffer.put((short)(indexCount + 1));
        indexCount += 2;
    }


    /**
     * Advances translatedPointsBuffer by three floats. FloatBuffer.get throws
     * BufferUnderflowException if fewer remain.
     */
    private float[] readPoint()
    {
        float[] point = new float[3];
        point[0] = translatedPointsBuffer.get();
        point[1] = translatedPointsBuffer.get();
        point[2] = translatedPointsBuffer.get();
        return point;
    }


    /**
     * GL reads the vertex and index buffers from their current positions, so all three buffers are
     * returned to 0.
     */
    private void rewindBuffers()
    {
        triangleVertexBuffer.position(0);
        triangleIndexBuffer.position(0);
        translatedPointsBuffer.position(0);
    }




    private void drawCurve(Shader shader, Rect screenSize)
    {
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        int glPosition = shader.getAttribLocation("position");
        int glColor = shader.getUniformLocation("color");

        GLES30.glUniform3fv(glColor, 1, colorBuffer);
        GLES30.glVertexAttribPointer(glPosition, 3, GLES30.GL_FLOAT, false, 0, triangleVertexBuffer);
        GLES30.glEnableVertexAttribArray(glPosition);
        // Only the first indexCount indices are drawn, so allocated space that was never filled is
        // skipped.
        GLES30.glDrawElements(GLES30.GL_TRIANGLE_STRIP, indexCount, GLES30.GL_UNSIGNED_SHORT, triangleIndexBuffer);
        GLES30.glDisableVertexAttribArray(glPosition);

        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
    }


    private void initPoints(List<PointF> points)
    {
        addPoints(points);
    }


    public void setWidthScale(float scale)
    {
        // Equal values are ignored, so no refresh is requested.
        if(widthScale != scale)
        {
            widthScale = scale;
            needsUpdate = true;
        }
    }

    public synchronized void addPoints(List<PointF> newPoints)
    {
        Timber.v("addPoints: %s", newPoints);
        for (PointF point : newPoints)
        {
            controlPoints.add(new ControlPoint(point));
        }
    }



// SMOOTHABLE CURVE IMPLEMENTATION

    @Override
    public void generateTriangles()
    {
        // Ten segments per world point. The loop consumes one x, y, z triple per iteration, so
        // translatedPointsBuffer must hold at least numSegments * 3 floats.
        int numSegments = pointsBuffer.size() * 10;
        indexCount = 0;

        // Allocates room for 12 floats and 4 indices per segment. Each addSegment writes 6 floats
        // and 2 indices, and indexCount records how many were actually written.
        triangleVertexBuffer = ByteBuffer.allocateDirect(numSegments * 6 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        triangleIndexBuffer = ByteBuffer.allocateDirect(numSegments * 4 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

        rewindBuffers();

        float halfLineWidth = widthScale * (lineWidth/2f);
        for(int idx = 0; idx < numSegments; ++idx)
        {
            float[] first = readPoint();

            if(idx != numSegments - 1)
            {
                // don't read one past the end
                float[] second = readPoint();
                // Steps back one point, so the next iteration's first point is this iteration's
                // second, walking overlapping pairs.
                translatedPointsBuffer.position(translatedPointsBuffer.position() - 3);

                // Consecutive identical positions add no vertices.
                if(first[0] != second[0] || first[1] != second[1])
                {
                    double angleOfAttack = Math.atan2(second[1] - first[1], second[0] - first[0]);

                    if(indexCount == 0)
                    {
                        // first segment, use "first" as left vertex
                        addSegment(first, angleOfAttack, halfLineWidth);
                    }
                    else
                    {
                        // not first segment, use "second" as left vertex (it's overlapping the previous "first")
                        addSegment(second, angleOfAttack, halfLineWidth);
                    }
                }
            }
        }

        // Rewinds again so drawCurve hands GL the buffers from their start.
        rewindBuffers();
    }


    @Override
    public LinkedList<ControlPoint> getControlPoints()
    {
        return controlPoints;
    }


    @Override
    public FloatBuffer getTranslatedPointsBuffer()
    {
        return translatedPointsBuffer;
    }


    @Override
    public List<WorldPoint> getWorldPoints()
    {
        return pointsBuffer;
    }

    @Override
    public int getPointsIndex(){return pointsIndex;}

    @Override
    public boolean isNeedsUpdate()
    {
        return needsUpdate;
    }


    @Override
    public void putNewPointsInTargetSpace(Rect screenSize, ControlPoint controlPoint)
    {
        // The state goes to TRANSLATING, then to TRANSLATED once the mapped WorldPoint is stored.
        controlPoint.setState(ControlPoint.State.TRANSLATING);
        // transform new touch point from this component's space (0-viewWidth, 0-viewHeight) into world space
        PointF mappedCoords = TelestrationManager.getInstance().getTelestrationModel().toViewPoint(controlPoint.getTouchPoint(), screenSize);
        controlPoint.setTranslatedPoint(new WorldPoint(mappedCoords.x, mappedCoords.y, zIndex));

        controlPoint.setState(ControlPoint.State.TRANSLATED);

        synchronized(pointsBuffer)
        {
            pointsBuffer.add(controlPoint.getTranslatedPoint());
        }
    }

    @Override
    public synchronized void render(Shader shader, Rect screenSize)
    {
        // This class has no setupGL of its own, so this only sets initialized.
        setupGL();

        if(CurveSmoother.smooth(this, screenSize))
        {
            drawCurve(shader, screenSize);
        }
    }


    @Override
    public void setNeedsUpdate(boolean flag)
    {
        needsUpdate = flag;
    }

    @Override
    public void setPointsIndex(int index){pointsIndex = index;}


    @Override
    public void setTranslatedPointsBuffer(FloatBuffer tpBuffer)
    {
        translatedPointsBuffer = tpBuffer;
    }

    @Override
    public void setZIndex(float zIndex)
    {
        super.setZIndex(zIndex);
        // Points carry zIndex as their depth, so the curve must be refreshed.
        needsUpdate = true;
    }

    @Override
    public void setup()
    {
        super.setup();

        // Clears the translated buffer, raises needsUpdate and resets pointsIndex to 0. It also
        // sets initialized directly.
        translatedPointsBuffer = null;
        needsUpdate = true;

        initialized = true;
        pointsIndex = 0;
    }
    @Override
    public void tearDown()
    {
        initialized = false;
    }

    /**
     * Update the values in this drawable, flagging the drawable as dirty if anything changed.
     *
     * @param newPoints a non-null, well-formed List of PointFs
     * @param newZIndex the new z-index value
     * @param newHexColor the new RRGGBB hex value of the color
     * @return true if anything was updated and the drawable is now dirty, false otherwise
     */
    public boolean update(List<PointF> newPoints, float newZIndex, String newHexColor)
    {
        boolean dirty = false;

        // Only the count is compared. A list the same length as the current world points keeps the
        // old positions, while a different length rebuilds everything from the new list.
        if(newPoints.size() != getWorldPoints().size())
        {
            // The number of points changed, so just reset everything.
            ArrayList<PointF> modPoints = new ArrayList<>(newPoints);

            // The reset holds the same lock as the synchronized render, so a frame never runs
            // while the lists are half cleared.
            synchronized(this)
            {
                getWorldPoints().clear();
                getControlPoints().clear();
                setPointsIndex(0);
                setTranslatedPointsBuffer(null);
                addPoints(modPoints);
            }
            dirty = true;
        }

        if(newZIndex != zIndex)
        {
            setZIndex(newZIndex);
            dirty = true;
        }

        // TextUtils.equals tolerates null on either side.
        if(!TextUtils.equals(newHexColor, getHexColor()))
        {
            setColorHex(newHexColor);
            dirty = true;
        }

        if(!isNeedsUpdate() && dirty)
        {
            setNeedsUpdate(true);
        }

        return dirty;
    }
}
