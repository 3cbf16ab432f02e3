/*
 * Base type for GL textures that holds a name, a size and a four-value coordinate rectangle,
 * leaving bind and destroy to subclasses such as TextureFile.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public abstract class Texture {
    public String name = null;
    public int width = 0;
    public int height = 0;
    public float[] coordinates = new float[] {0, 0, 1, 1};

    public abstract void bind();
    public abstract void destroy();

    public float[] getCoordinates() {
        return this.coordinates;
    }

    public int getHeight() {
        return this.height;
    }
    public String getName() {
        return this.name;
    }
    public int getWidth() {
        return this.width;
    }
}
