/*
 * Owned AR curve whose points are 3D WorldPoints, with a color, a correction matrix and an
 * allNewPoints flag. Points arrive either as WorldPoint lists or as flat Object arrays that
 * toWorldPoints converts.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.List;

public class ARCurve extends Ownable {

    private String color;
    private boolean allNewPoints;
    private float[] correctionMatrix;
    private List<WorldPoint> points = new ArrayList<>();

    /**
     * Reads the array as consecutive x, y, z Doubles and emits a point after every third value.
     * For example, 7 values give 2 points and the seventh is dropped. Any element that is not a
     * Double throws ClassCastException, and null input returns null.
     */
    private static List<WorldPoint> toWorldPoints(Object[] value) {
        if(value == null) {
            return null;
        }

        List<WorldPoint> worldPoints = new ArrayList<>();
        double[] point = new double[3];
        for (int i = 0; i < value.length; i++) {
            int index = i % 3;
            point[index] = (Double) value[i];
            if(index == 2) {
                worldPoints.add(new WorldPoint((float)point[0], (float)point[1], (float)point[2]));
            }
        }

        return worldPoints;
    }

    /**
     * Appends to the existing points and leaves allNewPoints unchanged, unlike setPoints.
     */
    public void addPoints(List<WorldPoint> points) {
        this.points.addAll(points);
    }

    public void addPoints(Object[] points) {
        if(points != null) {
            addPoints(toWorldPoints(points));
        }
    }

    public String getColor() {
        return color;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    /**
     * Returns a copy, so changing the returned list does not alter the curve.
     */
    public List<WorldPoint> getPoints() {
        return new ArrayList<>(points);
    }

    public boolean isAllNewPoints() {
        return allNewPoints;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }

    public void setIsAllNewPoints(boolean allNewPoints) {
        this.allNewPoints = allNewPoints;
    }

    /**
     * Null is ignored, and the list is then kept by reference. A non-null list sets allNewPoints
     * to true; the flag is reset only through setIsAllNewPoints.
     */
    public void setPoints(List<WorldPoint> points) {
        if(points != null) {
            this.points = points;
            allNewPoints = true;
        }
    }

    /**
     * A null array makes toWorldPoints return null, which the list overload then ignores.
     */
    public void setPoints(Object[] points) {
        setPoints(toWorldPoints(points));
    }
}
