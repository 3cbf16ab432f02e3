/*
 * Holds one set of display-ready statistic strings and renders them as labelled lines for a stats
 * view.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

class CallStatsSnapshot(
    val title: String,
    val resolution: String,
    val fps: String,
    val totalPacketLoss: String,
    val recentPacketLoss: String,
    val recentVideoKbps: String
) {
    /**
     * Builds a new list on each access, with one tab-separated label and value per line, placing
     * bitrate before the two packet-loss figures.
     */
    val statLines : List<String>
        get() {
            return mutableListOf<String>().also {
                it.add("Stream:\t$title")
                it.add("Resolution:\t$resolution")
                it.add("FPS:\t$fps")
                it.add("Bitrate (kbps):\t$recentVideoKbps")
                it.add("Packet loss (total):\t$totalPacketLoss")
                it.add("Packet loss (recent):\t$recentPacketLoss")
            }
        }
}
