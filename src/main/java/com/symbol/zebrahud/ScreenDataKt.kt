/*
 * Parses screen JSON with Gson and then completes it with init() against an optional base screen.
 * Returns null when parsing throws.
 */
@file:JvmName("ScreenDataKt")

package com.symbol.zebrahud

import com.google.gson.Gson

/**
 * Matches the -1 that addGuideline returns for edges on the parent border.
 */
const val GUIDELINE_MATCH_PARENT = -1

fun createScreenData(json: String, base: ScreenData?): ScreenData? {
        val screenData: ScreenData = try {
                Gson().fromJson(json, ScreenData::class.java)
        } catch(e: Exception) {
                e.printStackTrace()
                return null
        }
        // init() must run after parsing, because it reads the parsed widgets and frame settings.
        screenData.init(base)
        return screenData
}
