package com.symbol.zebrahud

import android.os.Message

internal const val TAG = "ZebraHud"

internal const val HUD_720P_FRAMERATE_DEFAULT = 15

/**
 * Brightness levels are indexes 0 to 3, not percentages; -1 lies outside that range.
 */
internal const val HUD_BRIGHTNESS_INVALID = -1
internal const val HUD_BRIGHTNESS_25 = 0
internal const val HUD_BRIGHTNESS_50 = 1
internal const val HUD_BRIGHTNESS_75 = 2
internal const val HUD_BRIGHTNESS_100 = 3

internal const val SIX15_INTENT_SERVICE = "com.quavirix.hudservice.SERVICE"
internal const val SIX15_ACTION_USB_PERMISSION_NOT_GRANTED = "com.quavirix.usbservice.USB_PERMISSION_NOT_GRANTED"
internal const val SIX15_ACTION_USB_CONNECTED = "com.quavirix.usbservice.USB_CONNECTED"
internal const val SIX15_ACTION_USB_DISCONNECTED = "com.quavirix.usbservice.USB_DISCONNECTED"

internal val ALLOWED_BRANDS = arrayListOf("Zebra", "Symbol")

internal fun getCleanString(msg: Message): String {
    val value = msg.obj as String

    // Replace all non-printable characters with nothing (ASCII value of decimal 32 = Space and 126 = Tilde)
    val valueClean = value.replace("[^\\x20-\\x7E]".toRegex(), "")

    return valueClean.trim()
}
