/*
 * Wraps a linked GL program id and caches attribute and uniform locations by variable name, so
 * repeated lookups during drawing avoid GL queries.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.opengl.GLES30;

import java.util.HashMap;
import java.util.Map;

public class Shader {

    private int programId;
    private int matrixHandle = -1;

    private final Map<String, Integer> uniformLocations = new HashMap<>();
    private final Map<String, Integer> attribLocations = new HashMap<>();

    public Shader(int programId) {
        this.programId = programId;
        // The location is looked up once here, and ShaderManager.activateShader uploads its view
        // matrix to it.
        this.matrixHandle = GLES30.glGetUniformLocation(this.programId, "modelViewProjectionMatrix");
    }

    /**
     * This queries the location on each call instead of using the attribute cache.
     */
    public void disableVertexAttrib(String variable) {
        GLES30.glDisableVertexAttribArray(GLES30.glGetAttribLocation(this.programId, variable));
    }

    public int getAttribLocation(String variable) {
        if (variable == null) {
            return -1;
        }

        Integer currLocation = this.attribLocations.get(variable);
        if (currLocation != null) {
            return currLocation;
        }

        // A name that is absent from the program gets -1 from GL, and that -1 is cached like any
        // other location.
        int newLocation = GLES30.glGetAttribLocation(this.programId, variable);
        this.attribLocations.put(variable, newLocation);
        return newLocation;
    }

    public int getMatrixHandle() {
        return this.matrixHandle;
    }

    /**
     * This caches in the same way as getAttribLocation, and a null name returns -1 without calling
     * GL.
     */
    public int getUniformLocation(String variable) {

        if (variable == null) {
            return -1;
        }

        Integer currLocation = this.uniformLocations.get(variable);
        if (currLocation != null) {
            return currLocation;
        }

        int newLocation = GLES30.glGetUniformLocation(this.programId, variable);
        this.uniformLocations.put(variable, newLocation);
        return newLocation;
    }

    public int program() {
        return this.programId;
    }
}
