package com.symbol.zebrahud

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

object FileUtil {
    fun generateTimestampFilename(pattern: String, ts: Long): String {
        return formatDate(pattern, ts)
    }

    fun formatDate(pattern: String, ts: Long): String {
        return SimpleDateFormat(pattern, Locale.US).format(Date(ts))
    }

    /**
     * The app's own folder on shared storage, where the user puts JIM images, hudcast.json and
     * the hud folder; the internal files folder when there is no shared storage.
     */
    fun getHomeDirectory(context: Context): File {
        return context.getExternalFilesDir(null) ?: context.filesDir
    }

    fun loadImageToView(view: ImageView, file: File): Boolean {
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        bitmap?.let { view.setImageBitmap(it) }
        return null != bitmap
    }
}

@OptIn(ExperimentalContracts::class)
fun ByteArray?.isNullOrEmpty(): Boolean {
    contract {
        returns(false) implies (this@isNullOrEmpty != null)
    }
    return null == this || isEmpty()
}
