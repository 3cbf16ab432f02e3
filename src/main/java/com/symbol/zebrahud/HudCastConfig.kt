/*
 * Upload URL and optional UID, filled from hudcast.json by Gson.
 */
package com.symbol.zebrahud

internal class HudCastConfig {
    var uid: String? = null
        private set
    var url: String? = null
        private set
}
