/*
 * Builds HUD screens as views and pushes them through Hud: static layouts, a header and message
 * screen, a single image, and pages described by jim text. Each function asks Hud.createHudView
 * for a frame, fills it, and hands it to Hud.sendHudView, passing back the JPEG bytes that call
 * returns; null means nothing was sent. hudDrawJim lays widgets out on a ConstraintLayout between
 * guidelines from the parsed screen data. It loads image data either from a file in the home or
 * given folder or from Base64. A null input to the message and image screens clears the display
 * instead of drawing.
 */
package com.symbol.zebrahud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.text.LineBreaker
import android.os.Build
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import java.io.File

/**
 * Draw screens
 */

/**
 * Below are examples of hudScreenXXX you can use as-is, modify, or remove!
 */

fun hudScreenStatic(hud: Hud, @LayoutRes layout: Int): ByteArray? {
    // Returns null when no view could be created, since sendHudView rejects a null view.
    val view = hud.createHudView(layout)
    val video = hud.sendHudView(view)
    return video
}

fun hudScreenAppInterrupted(hud: Hud): ByteArray? {
    // Hud calls this when the tracked context goes away with showInterrupt set.
    return hudScreenStatic(hud, R.layout.hud_app_interrupted)
}

// hudScreenMessage example
fun hudScreenMessage(hud: Hud, header: String?, message: String?): ByteArray? {
    // Both null clears the HUD. A null or blank field leaves whatever the hud_message layout shows
    // for it, and the result is null when the view cannot be created.
    return if (null == header && null == message) {
        // Blank out the screen
        hud.clearHudDisplay()
        null
    }
    else {
        val view = hud.createHudView(R.layout.hud_message)
        if (null != view) {
            header?.let {
                if (!header.isNullOrBlank()) {
                    val headerText: TextView? = view.findViewById(R.id.header_text)
                    headerText?.text = header
                }
            }
            message?.let {
                if (!message.isNullOrBlank()) {
                    val messageText: TextView? = view.findViewById(R.id.message_text)
                    messageText?.text = message
                }
            }
            hud.sendHudView(view)
        }
        else
            null
    }
}

fun hudScreenImage(hud: Hud, bitmap: Bitmap?): ByteArray? {
    // A null bitmap clears the display rather than sending an empty frame.
    return if (null == bitmap) {
        // Blank out the screen
        hud.clearHudDisplay()
        null
    }
    else {
        val view = hud.createHudView(R.layout.hud_image)
        if (null != view) {
            val imageView: ImageView? = view.findViewById(R.id.image)
            imageView?.setImageBitmap(bitmap)
            hud.sendHudView(view)
        }
        else
            null
    }
}

/**
 * hudDrawJim(...)
 *
 * Draws a Jim page: an optional background image plus text and image widgets
 * positioned between guidelines of a ConstraintLayout.
 */
fun hudDrawJim(context: Context,
               hud: Hud,
               jim: String?,
               directoryImages: String?,
               imageFilename: String?,
               jimBase: String?,
               jpegBackground: ByteArray?) : ByteArray? {
    // Parse Jim's for our values; jim is applied on top of jimBase
    var screenData = if (jimBase.isNullOrBlank()) null else createScreenData(jimBase, null)
    if (!jim.isNullOrBlank())
        screenData = createScreenData(jim, screenData)

    // Create the layout now
    val view = hud.createHudView(R.layout.hud_jim)
    if (null != view) {
        val constraint: ConstraintLayout = view.findViewById(R.id.constraint)
        // Frame size, color, etc.
        if (true == screenData?.showFrame) {
            // A blank frameColor leaves the layout's background, and an unparsable one falls back
            // to black. Without a frame the padding is removed so the content fills the screen.
            screenData.frameColor?.let {
                if (it.isNotBlank())
                    constraint.setBackgroundColor(parseColor(context, it, android.R.color.black))
            }
        }
        else {
            constraint.setPadding(0, 0, 0, 0)
        }

        // Background image
        val homeDir = if (directoryImages.isNullOrBlank()) FileUtil.getHomeDirectory(context) else File(directoryImages)
        var result = false  // Default to "not handled"
        // jpegBackground takes precedence over imageFilename. The image is added only when loading
        // reports success, and it is added before the guidelines and widgets, so they draw on top
        // of it.
        if (!imageFilename.isNullOrBlank() || !jpegBackground.isNullOrEmpty()) {
            val img = ImageView(context)
            img.id = View.generateViewId()
            img.layoutParams = LinearLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT, 0F)
            img.scaleType = ImageView.ScaleType.FIT_CENTER // Good default
            result = if (!jpegBackground.isNullOrEmpty()) {
                // From byte array
                val bitmap = BitmapFactory.decodeByteArray(jpegBackground, 0, jpegBackground.size)
                img.setImageBitmap(bitmap)
                true
            }
            else if (!imageFilename.isNullOrBlank()) {
                // From filename
                FileUtil.loadImageToView(img, File(homeDir, imageFilename))
            }
            else
                false
            if (result) {
                constraint.addView(img)
            }
        }

        // If no screen data, the screen is just a background image (or nothing at all)
        val widgetList = screenData?.listWidgets ?: return if (result) hud.sendHudView(view) else null

        // Create guidelines
        val idGuidelines: MutableList<Int> = ArrayList()
        for ((_, orientationVertical, guidePercent) in screenData.listGuidelines) {
            // Guidelines get ids in list order, and widget edges refer to them by that index. A
            // vertical guideline has zero width and full height, and guidePercent places it as a
            // fraction of the layout.
            val params = ConstraintLayout.LayoutParams(if (orientationVertical) 0 else ConstraintLayout.LayoutParams.MATCH_PARENT, if (orientationVertical) ConstraintLayout.LayoutParams.MATCH_PARENT else 0)
            params.orientation = if (orientationVertical) ConstraintLayout.LayoutParams.VERTICAL else ConstraintLayout.LayoutParams.HORIZONTAL
            params.guidePercent = guidePercent
            val view = Guideline(context)
            view.id = View.generateViewId()
            view.layoutParams = params
            constraint.addView(view)
            idGuidelines.add(view.id)
        }

        // Create the widgets
        for ((jimWidget, left, right, top, bottom) in widgetList) {
            // Draw data
            val params = ConstraintLayout.LayoutParams(0, 0)
            // getGuidelineViewID returns 0 for -1 or an index past the list, and ConstraintLayout
            // treats 0 as PARENT_ID, so that edge attaches to the parent.
            params.leftToLeft = getGuidelineViewID(left, idGuidelines)
            params.rightToRight = getGuidelineViewID(right, idGuidelines)
            params.topToTop = getGuidelineViewID(top, idGuidelines)
            params.bottomToBottom = getGuidelineViewID(bottom, idGuidelines)
            // view is the container holding the draw data
            val view = if (jimWidget.type === WidgetType.TEXT) AppCompatTextView(context) else null
            val image = if (jimWidget.type === WidgetType.IMAGE) ImageView(context) else null
            val color_foreground = parseColor(context, jimWidget.color, android.R.color.white)
            val widget = view ?: image
            if (null != widget) {
                widget.id = View.generateViewId()
                widget.layoutParams = params
                if (jimWidget.colorBack.isNotBlank())
                    widget.setBackgroundColor(parseColor(context, jimWidget.colorBack, android.R.color.black))
                // Custom widgets
                view?.let {
                    // Auto-size the text to fit the widget
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    // The horizontal flags share no bits with CENTER_VERTICAL, so + acts as a
                    // bitwise or; for example, RIGHT gives END combined with CENTER_VERTICAL.
                    val g = when (jimWidget.gravity) {
                        GravityType.LEFT -> Gravity.START
                        GravityType.RIGHT -> Gravity.END
                        else -> Gravity.CENTER_HORIZONTAL
                    } + Gravity.CENTER_VERTICAL
                    view.gravity = g
                    view.text = jimWidget.data
                    if (jimWidget.bold)
                        view.typeface = Typeface.DEFAULT_BOLD
                    view.setTextColor(color_foreground)
                    // A value of 0 or less keeps the text view's default line handling.
                    if (0 < jimWidget.lines)
                        view.setLines(jimWidget.lines)
                    // Use simple line breaking
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        view.breakStrategy = LineBreaker.BREAK_STRATEGY_SIMPLE
                }
                image?.let {
                    // Ultimately we end up with a Bitmap
                    val file_formats = arrayOf(
                            ".jpg",
                            ".jpeg",
                            ".png",
                            ".bmp",
                            ".gif",
                            ".webp",
                            ".heic",
                            ".heif")
                    // Does the data contain a filename or come as a Base64 string?
                    val filename_found = file_formats.find { jimWidget.data.endsWith(it) }
                    // A case-sensitive suffix test. Data ending in .png loads as a file, while
                    // anything else, including .PNG, is decoded as Base64, and a decode failure
                    // leaves the image empty.
                    if (null != filename_found)
                        FileUtil.loadImageToView(image, File(homeDir, jimWidget.data))
                    else {
                        try {
                            val pictureAsBytes = Base64.decode(jimWidget.data, Base64.DEFAULT)
                            val bitmap = BitmapFactory.decodeByteArray(pictureAsBytes, 0, pictureAsBytes.size)
                            image.setImageBitmap(bitmap)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Multiplies each pixel by the foreground color; the default white leaves the
                    // image unchanged.
                    image.setColorFilter(color_foreground, PorterDuff.Mode.MULTIPLY)
                    val scaleType =
                        when (jimWidget.imageScale) {
                            ImageScale.FIT_XY -> ImageView.ScaleType.FIT_XY
                            ImageScale.FIT_START -> ImageView.ScaleType.FIT_START
                            ImageScale.FIT_END -> ImageView.ScaleType.FIT_END
                            ImageScale.MATRIX -> ImageView.ScaleType.MATRIX
                            ImageScale.CENTER -> ImageView.ScaleType.CENTER
                            ImageScale.CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
                            ImageScale.CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
                            else -> ImageView.ScaleType.FIT_CENTER
                        }
                    image.scaleType = scaleType
                }
                constraint.addView(widget)
            }
        }

        return hud.sendHudView(view)
    }
    return null
}

/**
 * For example, with two guidelines, index 1 gives the second id and index 2 gives 0.
 */
private fun getGuidelineViewID(index: Int, idGuidelines: List<Int>): Int {
    // Grab guideline from list of ConstraintLayout ids
    return if (-1 != index && index < idGuidelines.size)
        idGuidelines[index]
    else
        0
}

/**
 * Accepts what Color.parseColor accepts, such as #RRGGBB, #AARRGGBB or a color name; any other
 * string uses the resource color defaultID, resolved through the context.
 */
private fun parseColor(context: Context, color: String, defaultID: Int): Int {
    return try {
        Color.parseColor(color)
    }
    catch (e: Exception) {
        ContextCompat.getColor(context, defaultID)
    }
}
