/*
 * Mutable holder pairing a label string with a drawable icon and an integer index; the constructor
 * sets all three, setters replace each one, and no value is validated, so nulls are stored as
 * given.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.drawable.Drawable;

public class LabelIcon {

    private String text;
    private Drawable icon;
    private int index;

    public LabelIcon(String labelText, Drawable labelIcon, int position){
        this.text = labelText;
        this.icon = labelIcon;
        this.index = position;
    }

    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    public void setText(String text) {
        this.text = text;
    }

    public Drawable getIcon() {
        return this.icon;
    }
    public String getText() {
        return text;
    }


}
