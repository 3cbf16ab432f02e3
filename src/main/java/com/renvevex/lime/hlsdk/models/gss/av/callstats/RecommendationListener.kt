/*
 * Callback that receives a recommended publish VideoQuality together with a CallStatsSnapshot of
 * debug stats.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

interface RecommendationListener {
    fun onRecommendation(publishRecommendation: VideoQuality, debugStats: CallStatsSnapshot)
}
