/*
 * Adds a nullable position and color, and a z-index starting at 0, to Ownable.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

class PushPin: Ownable() {
    var position: PointF? = null
    var zIndex: Float = 0f
    var color: String? = null
}
