/*
 * Base for telestration shapes. It holds an owner, a unique id, a z-index and a color, which it
 * keeps both as a hex string and as a direct float buffer ready for a GL uniform. Subclasses set
 * drawableType and override render, setupGL and tearDown, and they call this setupGL last so that
 * initialized turns true only once their own buffers exist.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import timber.log.Timber;

public abstract class TelestrationDrawable
{
    public static final String DEFAULT_COLOR = "#FF0000";    // red

    public String owner = "";
    public String uid = null;
    public String drawableType = "";

    public String hexColor = DEFAULT_COLOR;
    public float zIndex;
    /**
     * Three native-order floats (red, green, blue, each 0 to 1) at position 0. applyColor rebuilds
     * it, and the subclasses pass it to glUniform3fv.
     */
    public FloatBuffer colorBuffer = null;


    public boolean initialized = false;


    public TelestrationDrawable(String owner, String uid, float zIndex)
    {
        this(owner, uid, zIndex, DEFAULT_COLOR);
    }


    public TelestrationDrawable(String owner, String uid, float zIndex, String hexColor)
    {
        this.owner = owner;
        this.zIndex = zIndex;

        // A null or empty uid falls back to the identity hash, so getUid always has a value.
        if(uid == null || uid.equals(""))
        {
            this.uid = String.valueOf(this.hashCode());
        }
        else
        {
            this.uid = uid;
        }

        applyColor(hexColor);
    }

    public void render(Shader shader, Rect screenSize)
    {

    }


    public void setup()
    {
    }

    public void tearDown()
    {
    }

    public void setZIndex(float zIndex)
    {
        this.zIndex = zIndex;
    }


    public void setupForSize(Rect screenSize)
    {
    }

    public void applyColor(String hexColor)
    {
        Timber.d(">>>>> color is 1: %s", hexColor);
        // Values without the leading '#' are accepted, so "00FF00" becomes "#00FF00" before
        // parsing.
        if(hexColor.charAt(0) != '#' )
        {
            hexColor = "#" + hexColor;
        }
        Timber.d(">>>>> color is 2: %s", hexColor);
        // Color.parseColor throws IllegalArgumentException on text it cannot parse. hexColor is
        // assigned only after this line, so a bad value leaves the previous color and buffer in
        // place.
        int baseColor = Color.parseColor(hexColor);
        this.hexColor = hexColor;
        Timber.d(">>>>> color is 3: %s", hexColor);

        // Alpha is dropped. For example "#FF8000" gives 255/255, 128/255 and 0/255, about (1.0,
        // 0.502, 0.0).
        float[] color = new float[3];
        color[0] = (float)Color.red(baseColor) / 255.0f;
        color[1] = (float)Color.green(baseColor) / 255.0f;
        color[2] = (float)Color.blue(baseColor) / 255.0f;

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(12);
        byteBuffer.order(ByteOrder.nativeOrder());
        colorBuffer = byteBuffer.asFloatBuffer();
        colorBuffer.put(color).position(0);
    }


// Public Methods

    public boolean isLocalOwner()
    {
        // TextUtils.equals treats two nulls as equal and a single null as unequal.
        return TextUtils.equals(owner, HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId());
    }

    public String getDrawableType()
    {
        return drawableType;
    }

    public String getHexColor()
    {
        return hexColor;
    }

    public String getOwner()
    {
        return owner;
    }


    public String getUid()
    {
        return uid;
    }


    public boolean isInitialized()
    {
        return initialized;
    }

    public void setColorHex(String hexColor)
    {
        Timber.d(">>>>> setColorHex::%s", hexColor);
        applyColor(hexColor);
    }

    public void setupGL()
    {
        initialized = true;
    }
}
