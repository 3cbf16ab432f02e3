/*
 * Base for named GL shapes: setup and tearDown do nothing by default, and render draws with the
 * given shader program.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public abstract class Drawable {
    private String name = null;

    public Drawable(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public void setup() {}

    public void tearDown() {}

    public abstract void render(int program);
}
