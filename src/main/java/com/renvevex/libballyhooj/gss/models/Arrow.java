/*
 * Owned 2D arrow defined by start and end PointFs, with a color and a zIndex. The getter and
 * setter are named getzIndex and setzIndex, while the backing field is zindex.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

public class Arrow extends Ownable {

    private PointF start;
    private PointF end;

    private String color;
    private float zindex;

    public String getColor() {
        return color;
    }

    public PointF getEnd() {
        return end;
    }

    public PointF getStart() {
        return start;
    }

    public float getzIndex() {
        return zindex;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setEnd(PointF end) {
        this.end = end;
    }

    public void setStart(PointF start) {
        this.start = start;
    }

    public void setzIndex(float zIndex) {
        this.zindex = zIndex;
    }
}
