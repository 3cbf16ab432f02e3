/*
 * Keeps one process-wide virtual display, backed by an ImageReader surface, on which views can be
 * shown and then rendered to JPEG bytes. getDisplayContext builds the display on first use at
 * 640x400 and returns a context bound to it. notifyHudConnection rebuilds it when a different
 * positive size is reported. createJpegFromView reads the current display size, so one of the
 * other two must run first, or the lateinit field throws.
 */
package com.symbol.zebrahud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.view.View
import java.io.ByteArrayOutputStream

object HudVirtualDisplay {
    private val TAG: String = "ZebraHud"
    private val NAME = "HudVirtualDisplay"

    private val DEFAULT_WIDTH = 640
    private val DEFAULT_HEIGHT = 400
    private val DEFAULT_IMAGE_FORMAT = PixelFormat.RGB_565
    private val DEFAULT_BITMAP_FORMAT = Bitmap.Config.RGB_565
    private lateinit var virtualDisplay: VirtualDisplay
    private lateinit var imageReader: ImageReader

    /**
     * Releases the old display and reader before creating new ones so they are not left open; the
     * reader holds at most one image at a time.
     */
    private fun recreateVirtualDisplay(context: Context, width: Int, height: Int) {
        if (::virtualDisplay.isInitialized) {
            virtualDisplay.release()
        }
        if (::imageReader.isInitialized) {
            imageReader.surface.release()
            imageReader.close()
        }
        imageReader = ImageReader.newInstance(width, height, DEFAULT_IMAGE_FORMAT, 1)
        virtualDisplay = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .createVirtualDisplay(
                NAME,
                width,
                height,
                /* densityDpi= */160,
                imageReader.surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            )
    }

    fun getDisplayContext(context: Context): Context {
        if (!::virtualDisplay.isInitialized) {
            recreateVirtualDisplay(context, DEFAULT_WIDTH, DEFAULT_HEIGHT)
        }
        return context.createDisplayContext(virtualDisplay.display)
    }

    fun createJpegFromView(view: View): ByteArray {
        val size = Point()
        virtualDisplay.display.getSize(size)
        // Measures and lays out the view at exactly the display size, for example 640x400, so its
        // drawing fills the whole bitmap whatever its own layout parameters ask for.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, size.x, size.y)
        val returnedBitmap = Bitmap.createBitmap(
            size.x,
            size.y, DEFAULT_BITMAP_FORMAT
        )
        val canvas = Canvas(returnedBitmap)
        view.draw(canvas)
        val stream = ByteArrayOutputStream()
        // Quality 100 keeps the most detail, and the bitmap is recycled afterwards because only
        // the compressed bytes are returned.
        returnedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteArray: ByteArray = stream.toByteArray()
        returnedBitmap.recycle()
        return byteArray
    }

    /**
     * Returns true only when the display was rebuilt. Non-positive sizes and an unchanged size
     * return false; for example, 640x400 reported after the default display exists leaves it as
     * is.
     */
    fun notifyHudConnection(context: Context, displayWidth: Int, displayHeight: Int): Boolean {
        if (displayWidth <= 0 || displayHeight <= 0) {
            return false
        }
        if (::virtualDisplay.isInitialized) {
            val size = Point()
            virtualDisplay.display.getSize(size)
            if (size.x == displayWidth && size.y == displayHeight) {
                return false
            }
        }

        recreateVirtualDisplay(context, displayWidth, displayHeight)
        return true
    }
}
