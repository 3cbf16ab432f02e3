/*
 * Turns local video statistics into a recommended publishing quality. The collector feeds raw
 * samples in through recordStats. startAnalysis starts a thread that, after a 5 s wait, asks the
 * collector for a video diff over one interval and derives kbps and packet loss from it. It then
 * posts reportNetworkQuality to the main thread, which maps those figures to a VideoQuality level
 * and a CallStatsSnapshot for the listener. The interval widens from 5 s to 10 s after three
 * passes, and stopAnalysis ends the loop and clears both stored samples.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.concurrent.thread

class CallStatsAnalyzer(private val publishRecommendationListener: RecommendationListener, private val callStatsReceiver: CallStatsCollector) {

    /**
     * The analysis thread's loop condition; once set false, the thread exits after its current
     * sleep.
     */
    var analyzing = false

    // Private members for use in analysis.
    private var previousStats = CallStatsSample(0.0, 0, 0, 0)
    private var currentStats = CallStatsSample(0.0, 0, 0, 0)

    // Thread interval. First 3 are in high frequency (5s).  The remaining in lower frequency (10s)
    private var intervalMs = SHORT_INTERVAL_MS

    fun recordStats(openTokRawPublisherStats: CallStatsSample) {
        // If previous is set to zero ticks (hasn't been set), set it equal to the current stats.
        if (previousStats.timeStampValue == 0.0) {
            previousStats = openTokRawPublisherStats
        }
        currentStats = openTokRawPublisherStats
    }

    fun startAnalysis() {
        Timber.d("andrsdk-150>>> start analyzing")
        // This guard stops a repeated call from starting a second loop thread while one is
        // running.
        if (!analyzing) {
            analyzing = true
            intervalMs = SHORT_INTERVAL_MS
            thread { analysisLoop() }
        }
    }

    fun stopAnalysis() {
        Timber.d("andrsdk-150>>> stop analyzing")
        analyzing = false
        previousStats = CallStatsSample(0.0, 0, 0, 0)
        currentStats = CallStatsSample(0.0, 0, 0, 0)
    }

    /**
     * Private methods.
     */
    private fun analysisLoop() {

        // Initial wait of 5 seconds before the first analysis.
        var count = 0
        Thread.sleep(SHORT_INTERVAL_MS)
        while (analyzing) {
            // The interval in whole seconds is also the number of one-second history entries to
            // look back: 5000 ms gives 5, and 10000 ms gives 10.
            val callStats = callStatsReceiver.getLocalVideoStats(intervalMs.div(1000).toInt())
            var kbps = 0L
            var percentPacketLoss = 0.0f
            if (callStats != null) {
                kbps = calculateKbps(callStats)
                percentPacketLoss = calculatePacketLoss(callStats)

                // Report on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    reportNetworkQuality(kbps, percentPacketLoss)
                    previousStats = currentStats
                }
            }

            // Sleep for one interval.
            Thread.sleep(intervalMs)

            // count reaches 3 after the third 5 s pass, and the interval then stays at 10 s until
            // startAnalysis restores 5 s.
            if (intervalMs == SHORT_INTERVAL_MS) {
                // Count the high frequency iterations
                count++
                if (count > 2) {
                    intervalMs = LONG_INTERVAL_MS
                    count = 0
                }
            }
        }
    }

    private fun reportNetworkQuality(kbps: Long, percentPacketLoss: Float) {

        Timber.d("andrsdk-150>>> reportNetworkQuality current kbps: %s current percentPacketLoss: %s", kbps, percentPacketLoss)

        // Cumulative loss uses the running totals of the latest sample; for example, 20 lost of
        // 1000 sent gives 2.0.
        val cumulativePacketLossPercentage = currentStats.packetsLostCount?.toFloat()?.div(currentStats.packetsSentCount!!.toFloat())!! * 100
        val packetLossText = String.format("%s / %s%%", currentStats.packetsLostCount, cumulativePacketLossPercentage)

        val deltaPacketLossCount = currentStats.packetsLostCount!! - previousStats.packetsLostCount!!
        // percentPacketLoss is a fraction. It is NaN when 0 of 0 packets were sent, and that case
        // is shown as 0; otherwise it is shown multiplied by 100.
        val packetLossDeltaText = String.format("%s / %s%%", deltaPacketLossCount, if (percentPacketLoss.isNaN()) 0 * 100 else percentPacketLoss * 100)

        val stats = CallStatsSnapshot(
                "",
                "",
                "",
                packetLossText,
                packetLossDeltaText,
                kbps.toString()
        )

        // Loss is compared as a fraction against these thresholds. For example, 400 kbps with 0.02
        // loss misses HIGH and lands in MEDIUM. 100 kbps with 0.08 loss gives LOWEST, and 60 kbps
        // gives AUDIO_ONLY whatever the loss.
        val optimalVideoQuality: VideoQuality = when {
            // See if the streaming is good for current kbps link.
            kbps >= HIGH_KBPS && percentPacketLoss <= HIGH_LOSS -> {
                VideoQuality.HIGH
            }
            kbps >= MEDIUM_KBPS && percentPacketLoss <= MEDIUM_LOSS -> {
                VideoQuality.MEDIUM
            }
            kbps > LOW_KBPS && percentPacketLoss <= LOW_LOSS -> {
                VideoQuality.LOW
            }
            kbps > LOWEST_KBPS && percentPacketLoss <= LOW_LOSS -> {
                VideoQuality.LOWEST
            }
            else -> VideoQuality.AUDIO_ONLY
        }

        publishRecommendationListener.onRecommendation(optimalVideoQuality, stats)
    }

    companion object calculator {
        private const val HIGH_KBPS = 500
        private const val MEDIUM_KBPS = 300
        private const val LOW_KBPS = 150
        private const val LOWEST_KBPS = 75

        private const val HIGH_LOSS = 0.01 // 1%
        private const val MEDIUM_LOSS = 0.05 // 5%
        private const val LOW_LOSS = 0.10 // 10%

        private const val LONG_INTERVAL_MS = 10000L // Every 10s, run detection.
        private const val SHORT_INTERVAL_MS = 5000L // Every 5s, run detection.

        /**
         * Calculation helpers, also used by CallStatsCollector.
         */
        fun calculatePacketLoss(statsDiff: CallStatsSample): Float {
            // Returns a fraction, not a percent, and yields NaN for 0 lost of 0 sent.
            return statsDiff.packetsLostCount!!.toFloat().div(statsDiff.packetsSentCount!!.toFloat())
        }

        fun calculateKbps(statsDiff: CallStatsSample): Long {
            // Bits divided by 1024, then divided by the timestamp span over 1000. For example,
            // 625,000 bytes over a span of 10,000 gives 5,000,000 bits, about 4,882 after dividing
            // by 1024, and about 488 after dividing by 10.
            return (statsDiff.bytesSentCount!! * 8).div(1024).div(statsDiff.timeStampValue!!.div(1000)).toLong()
        }
    }
}
