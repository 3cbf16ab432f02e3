/*
 * A singleton for the whole process that caches bitmap-backed TextureFile instances by name and
 * destroys them all on tearDown.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {

    private static TextureManager instance = null;

    public static synchronized TextureManager getInstance() {

        if (instance == null) {
            instance = new TextureManager();
        }

        return instance;
    }

    // Instance Variables
    private HashMap<String, Texture> textures = new HashMap<>();

    // Methods
    public Texture createTexture(String name, int resourceId) {
        // A name that is already cached returns the existing texture even if resourceId differs;
        // only a new name loads a bitmap.
        Texture texture = this.textures.get(name);

        if (texture != null) {
            return texture;
        }

        texture = new TextureFile(name, resourceId);
        this.textures.put(name, texture);
        return texture;

    }

    public void setup() {}

    /**
     * Destroys the GL object of each texture, then empties the cache so that later createTexture
     * calls load them again.
     */
    public void tearDown() {

        for (Map.Entry<String, Texture> entry : this.textures.entrySet()) {
            entry.getValue().destroy();
        }

        this.textures.clear();
    }
}
