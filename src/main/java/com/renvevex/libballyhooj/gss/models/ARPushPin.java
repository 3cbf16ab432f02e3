/*
 * Owned AR push pin holding a pose array, a zIndex, a color and a correction matrix. Its getters
 * and setters store and return the arrays by reference, so any change a caller makes to an array
 * also changes this object.
 */
package com.renvevex.libballyhooj.gss.models;

public class ARPushPin extends Ownable {

    private float zIndex;
    private float[] pose;
    private String color;
    private float[] correctionMatrix;

    public String getColor() {
        return color;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public float[] getPose() {
        return pose;
    }

    public float getzIndex() {
        return zIndex;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }

    public void setPose(float[] pose) {
        this.pose = pose;
    }

    public void setzIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
