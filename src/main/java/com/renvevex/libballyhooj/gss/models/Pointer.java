/*
 * Owned 2D pointer made of a PointF location and a color.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

public class Pointer extends Ownable {

    private PointF location;

    private String color;

    public String getColor() {
        return color;
    }

    public PointF getLocation() {
        return location;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setLocation(PointF location) {
        this.location = location;
    }

}
