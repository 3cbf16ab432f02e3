/*
 * Owned 2D curve made of PointFs, with a color and a zIndex. addPoints appends to the current
 * list, setPoints replaces it by reference, and getPoints hands out a copy.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Curve extends Ownable {

    private float zIndex;
    private String color;
    private List<PointF> points = new ArrayList<>();

    public void addPoints(List<PointF> points) {
        this.points.addAll(points);
    }

    public String getColor() {
        return color;
    }

    public List<PointF> getPoints() {
        return new ArrayList<>(points);
    }

    public float getzIndex() {
        return zIndex;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setPoints(List<PointF> points) {
        this.points = points;
    }

    public void setzIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
