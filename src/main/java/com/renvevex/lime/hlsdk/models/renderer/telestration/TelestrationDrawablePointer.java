/*
 * Draws a laser-pointer marker. It is a 64-pixel square plane textured with the laser_pointer
 * image, tinted with the drawable's color and centred on the stored point after that point is
 * mapped with toViewPoint. setupGL loads the texture and its coordinates once; pause drops the
 * texture and resume loads it again. No dirty flag is kept, since render recomputes the plane's
 * bounds every frame.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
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

public class TelestrationDrawablePointer extends TelestrationDrawable
{
    public DrawablePlane plane = null;
    public Texture texture = null;
    /**
     * Side of the square in pixels. It sets both the plane's initial rect and the bounds computed
     * in render.
     */
    public int size = 64; //pixels
    public PointF point = null;

    public FloatBuffer texCoordBuffer = null;


    public TelestrationDrawablePointer(String owner, String uid, PointF point, String hexColor)
    {
        super(owner, uid, 0.0f, hexColor);
        drawableType = "pointers";

        createPointer(point);

        plane = new DrawablePlane("laserPlane", new RectF(0, 0, size, size));
    }


    private void loadTextureCoords()
    {
        texture = TextureManager.getInstance().createTexture("LaserPointer", R.raw.laser_pointer);

        // Four u,v pairs, one per plane corner. u comes from entries 0 and 2 of the texture's
        // coordinates and v from entries 1 and 3.
        float textureCoordinateData[] =
                {
                        texture.getCoordinates()[0], texture.getCoordinates()[3],
                        texture.getCoordinates()[0], texture.getCoordinates()[1],
                        texture.getCoordinates()[2], texture.getCoordinates()[1],
                        texture.getCoordinates()[2], texture.getCoordinates()[3]
                };
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(textureCoordinateData.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuffer.asFloatBuffer();
        texCoordBuffer.put(textureCoordinateData).position(0);
    }


    public void createPointer(PointF point)
    {
        this.point = point;
    }


    public void pause()
    {
        texture = null;
    }

    @Override
    public void render(Shader shader, Rect screenSize)
    {
        if(point == null)
        {
            return;
        }


        // On the first frame, or the first frame after tearDown, the texture is loaded before it
        // is bound below.
        if(!initialized)
        {
            setupGL();
        }

        int glTextureCoordinate = shader.getAttribLocation("a_textureCoordinate");
        int glTexture = shader.getUniformLocation("s_texture");
        int glColor = shader.getUniformLocation("color");

        GLES30.glEnable(GLES30.GL_BLEND);
        // Alpha blending, so transparent texels of the image do not cover what lies beneath.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        texture.bind();
        GLES30.glUniform1i(glTexture, 0);

        GLES30.glVertexAttribPointer(glTextureCoordinate, 2, GLES30.GL_FLOAT, false, 0, texCoordBuffer);
        GLES30.glEnableVertexAttribArray(glTextureCoordinate);

        GLES30.glUniform3fv(glColor, 1, colorBuffer);

        PointF mappedCoords = TelestrationManager.getInstance().getTelestrationModel().toViewPoint(point, screenSize);
        // A centred square. With the mapped point at (100,200) and size 64, left is 68, right 132,
        // top 232 and bottom 168; top holds the larger y.
        RectF bounds = new RectF(mappedCoords.x - (size/2), mappedCoords.y + (size/2), mappedCoords.x + (size/2), mappedCoords.y - (size/2));
        plane.updatePosition(bounds);
        plane.render(shader.program());
        GLES30.glDisable(GLES30.GL_BLEND);
    }


    public void resume()
    {
        // Reloads the texture and its coordinates after pause dropped the texture; initialized is
        // left as it is.
        loadTextureCoords();
    }


    public void setColor(String hexColor)
    {
        Timber.d(">>>>> setColor::%s", hexColor);
        applyColor(hexColor);
    }


    public void setPoint(PointF point)
    {
        this.point = point;
    }


    @Override
    public void setupGL()
    {
        if(initialized)
        {
            return;
        }

        loadTextureCoords();

        super.setupGL();
    }


    @Override
    public void tearDown()
    {
        // Only initialized is cleared, so the next render reloads the texture through setupGL.
        initialized = false;
    }


    /**
     * Update the values in this drawable, flagging the drawable as dirty if anything changed.
     *
     * @param newHexColor a non-null, well-formed hex color (RRGGBB)
     * @param newPoint a non-null, well-formed PointF
     * @return true if anything was updated and the drawable is now dirty, false otherwise
     */
    public boolean update(String newHexColor, PointF newPoint)
    {
        boolean dirty = false;

        if(!TextUtils.equals(newHexColor, getHexColor()))
        {
            setColor(newHexColor);
            dirty = true;
        }

        // newPoint must not be null, since equals is called on it. PointF.equals compares
        // coordinates.
        if(!newPoint.equals(point))
        {
            setPoint(newPoint);
            dirty = true;
        }

        // Nothing is stored as dirty; the next render picks up the new point and color anyway.
        return dirty;
    }
}
