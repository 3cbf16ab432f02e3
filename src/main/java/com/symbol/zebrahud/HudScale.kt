package com.symbol.zebrahud

/**
 * The ordinal indexes Hud's scaling margins; 100 has none.
 */
enum class HudScale {
    HUD_SCALE_80,
    HUD_SCALE_85,
    HUD_SCALE_90,
    HUD_SCALE_95,
    HUD_SCALE_100
}
