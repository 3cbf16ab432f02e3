/*
 * Gson reads the report's disp_on JSON field into displayOn, false when absent.
 */
package com.symbol.zebrahud

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The HUD's HC_DISP_ON report.
 */
internal class DispOn {
    @SerializedName("disp_on")
    @Expose
    var displayOn: Boolean = false
}
