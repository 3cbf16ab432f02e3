/*
 * Enums for a widget's kind, its horizontal gravity and its image scaling mode.
 */
package com.symbol.zebrahud

enum class WidgetType {
    TEXT,
    IMAGE
}

enum class GravityType {
    LEFT,
    RIGHT,
    CENTER
}

enum class ImageScale {
    FIT_XY,
    FIT_START,
    FIT_END,
    FIT_CENTER,
    MATRIX,
    CENTER,
    CENTER_CROP,
    CENTER_INSIDE
}
