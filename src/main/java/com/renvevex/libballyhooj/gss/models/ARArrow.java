/*
 * Owned AR arrow stored as a mesh: a flat float vertex array, short indices into it, a color
 * string and a correction matrix. The getters and setters store and return these arrays by
 * reference, so any change a caller makes to a returned array also changes this object.
 */
package com.renvevex.libballyhooj.gss.models;

public class ARArrow extends Ownable {

    private float[] vertices;
    private short[] vertexIndices;
    private String color;
    private float[] correctionMatrix;

    public String getColor() {
        return color;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public short[] getVertexIndices() {
        return vertexIndices;
    }

    public float[] getVertices() {
        return vertices;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }

    public void setVertexIndices(short[] vertexIndices) {
        this.vertexIndices = vertexIndices;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }
}
