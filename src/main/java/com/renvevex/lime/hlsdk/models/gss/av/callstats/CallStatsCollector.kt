/*
 * Gathers publisher and subscriber statistics for an OpenTok session and keeps short rolling
 * histories from which rates can be computed. PublisherKit callbacks replace the latest local
 * samples, and subscriber stats are stored per stream id. A thread started at construction copies
 * all of these into histories once a second and trims them to 30 entries on each pass. The getters
 * diff the newest entry against one a given number of entries back, which getTotalBandwidth and
 * the analyzer turn into kbps. History access shares the instance lock.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber
import kotlin.concurrent.thread

class CallStatsCollector: PublisherKit.VideoStatsListener, PublisherKit.AudioStatsListener {
    /**
     * Receives the first video sample of each publisher callback and handles the start and stop
     * calls delegated by this class.
     */
    var analyzer: CallStatsAnalyzer? = null

    // Private members for internal use
    private val videoStatsHistory: ArrayList<List<CallStatsSample>> = ArrayList()
    private val audioStatsHistory: ArrayList<List<CallStatsSample>> = ArrayList()

    /**
     * Holds a per-stream history of single subscriber samples keyed by stream id, built from
     * videoStatsByStream by the sampling loop.
     */
    private val videoStreamHistory: MutableMap<String, MutableList<CallStatsSample>> = LinkedHashMap()
    private val audioStreamHistory: MutableMap<String, MutableList<CallStatsSample>> = LinkedHashMap()

    /**
     * These are written by the SDK callbacks without the lock and read by the sampling thread,
     * which appends whichever list is current.
     */
    private var latestVideoStats: List<CallStatsSample> = ArrayList()
    private var latestAudioStats: List<CallStatsSample> = ArrayList()

    /**
     * Holds the latest subscriber sample per stream id; the put methods overwrite it and
     * removeStream drops it, which stops further appends to that stream's history.
     */
    var videoStatsByStream: MutableMap<String, CallStatsSample> = LinkedHashMap()
    var audioStatsByStream: MutableMap<String, CallStatsSample> = LinkedHashMap()

    /**
     * Set false by stopSampling; the loop notices it only after finishing its current one-second
     * sleep.
     */
    private var running = true

    init {
        // Sampling begins as soon as the collector is constructed, before any callback has
        // arrived.
        thread { samplingLoop() }
    }

    @Synchronized
    fun getLocalAudioStats(timeInterval: Int): CallStatsSample? {
        var ti = timeInterval
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", ti, audioStatsHistory.size)
        // An empty newest entry means no audio callback had produced samples at the last tick, so
        // no diff is possible.
        if (audioStatsHistory.last().isEmpty()) {
            return null
        }
        // If we have enough history, ti is the sample distances offset from most recent, e.g., ti=0 means current.
        // ti = 5 means 5 buckets, aka samples/seconds back
        var statsDiff: CallStatsSample? = null
        // With 30 entries and ti 5, the older entry is at index 24, five ticks (about 5 s) before
        // the newest at 29. With only 3 entries, 3 - 5 is below 1, so the diff falls back to the
        // oldest entry.
        if (audioStatsHistory.size - ti >= 1) {
            val previousStats = audioStatsHistory[audioStatsHistory.size - ti - 1]
            if (previousStats.isNotEmpty()) {
                statsDiff = CallStatsSample.factory.diff(audioStatsHistory.last().get(0), previousStats.get(0))
            }
        } else {
            val previousStats = audioStatsHistory[0]
            if (previousStats.isNotEmpty()) {
                statsDiff = CallStatsSample.factory.diff(audioStatsHistory.last().get(0), audioStatsHistory.get(0).get(0))
            }
        }
        return statsDiff
    }

    @Synchronized
    fun getRemoteAudioStats(timeInterval: Int, streamId: String): CallStatsSample? {
        var ti = timeInterval
        val audioStatsHistory = audioStreamHistory[streamId]
        // A stream with no recorded history yet, or an unknown id, yields null.
        if (audioStatsHistory.isNullOrEmpty()) {
            return null
        }

        // If we have enough history, ti is the sample distances offset from most recent, e.g., ti=0 means current.
        // ti = 5 means 5 buckets, aka samples/seconds back
        val statsDiff: CallStatsSample
        if (audioStatsHistory.size - ti >= 1) {
            val previousStats = audioStatsHistory[audioStatsHistory.size - ti - 1]
            statsDiff = CallStatsSample.factory.diff(audioStatsHistory.last(), previousStats)
        } else {
            statsDiff = CallStatsSample.factory.diff(audioStatsHistory.last(), audioStatsHistory.first())
        }
        return statsDiff
    }

    @Synchronized
    fun addLocalVideoStats(openTokRawPublisherStats: List<CallStatsSample>) {
        // Appends outside the sampling tick but under the same lock, so it adds an extra history
        // entry between ticks.
        videoStatsHistory.add(openTokRawPublisherStats)
    }

    @Synchronized
    fun removeStream(streamId: String) {
        videoStatsByStream.remove(streamId)
        audioStatsByStream.remove(streamId)
    }

    @Synchronized
    fun putSubscriberAudioStats(streamId: String, subscriberAudioStats: SubscriberKit.SubscriberAudioStats?) {
        // A null stats object leaves the stream's previous sample in place.
        if (subscriberAudioStats != null) {
            audioStatsByStream[streamId] = CallStatsSample.factory.fromSubscriberAudioStats(subscriberAudioStats)
        }
    }

    @Synchronized
    fun putSubscriberVideoStats(streamId: String, subscriberVideoStats: SubscriberKit.SubscriberVideoStats?) {
        if (subscriberVideoStats != null) {
            videoStatsByStream[streamId] = CallStatsSample.factory.fromSubscriberVideoStats(subscriberVideoStats)
        }
    }

    @Synchronized
    fun getLocalVideoStats(timeInterval: Int): CallStatsSample? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, videoStatsHistory.size)
        // Returns null when no video samples had been published at the last tick.
        if (videoStatsHistory.last().isEmpty()) {
            return null
        }
        // If we have enough history, ti is the sample distances offset from most recent, e.g., ti=0 means current.
        var statsDiff: CallStatsSample? = null
        // Mirrors getLocalAudioStats: the diff spans timeInterval ticks when history allows, and
        // otherwise reaches back to the oldest entry.
        if (videoStatsHistory.size - timeInterval >= 1) {
            val previousStats = videoStatsHistory[videoStatsHistory.size - timeInterval - 1]
            if (previousStats.isNotEmpty()) {
                statsDiff = CallStatsSample.factory.diff(videoStatsHistory.last().get(0), previousStats.get(0))
            }
        } else {
            val previousStats = videoStatsHistory[0]
            if (previousStats.isNotEmpty()) {
                statsDiff = CallStatsSample.factory.diff(videoStatsHistory.last().get(0), videoStatsHistory.get(0).get(0))
            }
        }
        return statsDiff
    }

    @Synchronized
    fun getRemoteVideoStats(timeInterval: Int, streamId: String): CallStatsSample? {
        var ti = timeInterval
        val videoStatsHistory = videoStreamHistory[streamId]
        if (videoStatsHistory.isNullOrEmpty()) {
            return null
        }

        // If we have enough history, ti is the sample distances offset from most recent, e.g., ti=0 means current.
        // ti = 5 means 5 buckets, aka samples/seconds back
        val statsDiff: CallStatsSample
        if (videoStatsHistory.size - ti >= 1) {
            val previousStats = videoStatsHistory[videoStatsHistory.size - ti - 1]
            statsDiff = CallStatsSample.factory.diff(videoStatsHistory.last(), previousStats)
        } else {
            statsDiff = CallStatsSample.factory.diff(videoStatsHistory.last(), videoStatsHistory.first())
        }
        return statsDiff
    }

    fun getTotalBandwidth(): Long {
        // Five one-second ticks give roughly a 5 s window for every diff below.
        val timeInterval = 5
        val bandwidths = ArrayList<Long>()

        // Add your local bandwidth usage
        val localState = HLGssVideoManager.getInstance().localParticipant
        // The local side counts only when its camera check passes, and its audio and video must
        // both yield a diff before their sum is added.
        if (localState != null && isRemoteCameraOn(localState)) {
            val localVideoBandwidth = getLocalVideoStats(timeInterval)?.let { CallStatsAnalyzer.calculateKbps(it) }
            val localAudioBandwidth = getLocalAudioStats(timeInterval)?.let { CallStatsAnalyzer.calculateKbps(it) }
            if (localVideoBandwidth != null && localAudioBandwidth != null) {
                bandwidths.add(localVideoBandwidth + localAudioBandwidth)
            }
        }

        // Add bandwidth used for each subscriber
        for (state in HLGssVideoManager.getInstance().remoteParticipants) {
            if (isRemoteCameraOn(state)) {
                // A participant without a stream id yet has no stats.
                val streamId = state.getOpenTokStreamId() ?: continue
                val remoteVideoBandwidth = getRemoteVideoStats(timeInterval, streamId)?.let { CallStatsAnalyzer.calculateKbps(it) }
                val remoteAudioBandwidth = getRemoteAudioStats(timeInterval, streamId)?.let { CallStatsAnalyzer.calculateKbps(it) }
                if (remoteVideoBandwidth != null && remoteAudioBandwidth != null) {
                    bandwidths.add(remoteVideoBandwidth + remoteAudioBandwidth)
                }
            }
        }

        // Sort numbers and return lowest number
        if (bandwidths.size > 0) {
            // The lowest sum is returned. For example, sums of 300, 450 and 120 sort to [120, 300,
            // 450] and give 120; with no sums the result is -1.
            bandwidths.sort()
            Timber.d("total bandwidth numbers %s", bandwidths)
            return bandwidths[0]
        }
        return -1L
    }

    fun stopSampling() {
        running = false
    }

    fun startAnalysis() {
        analyzer?.startAnalysis()
    }

    fun stopAnalysis() {
        analyzer?.stopAnalysis()
    }

    private fun samplingLoop() {
        while (running) {
            // Appending and trimming run under the instance lock so the getters never see a
            // half-updated history. The sleep stays outside the lock so readers are not blocked
            // for the second.
            synchronized(this) {
            // Trim current streams to size!
            videoStatsHistory.add(latestVideoStats)
            while (videoStatsHistory.size > 30) {
                videoStatsHistory.removeAt(0)
            }
            audioStatsHistory.add(latestAudioStats)
            while (audioStatsHistory.size > 30) {
                audioStatsHistory.removeAt(0)
            }

            for ((key, samples) in videoStatsByStream) {
                if (videoStreamHistory.containsKey(key)) {
                    videoStreamHistory[key]?.add(samples)
                    while ((videoStreamHistory[key]?.size ?: 0) > 30) {
                        videoStreamHistory[key]?.removeAt(0)
                    }
                } else {
                    // A stream seen for the first time starts its history with this one sample.
                    videoStreamHistory[key] = mutableListOf(samples)
                }
            }
            for ((key, samples) in audioStatsByStream) {
                if (audioStreamHistory.containsKey(key)) {
                    audioStreamHistory[key]?.add(samples)
                    while ((audioStreamHistory[key]?.size ?: 0) > 30) {
                        audioStreamHistory[key]?.removeAt(0)
                    }
                } else {
                    audioStreamHistory[key] = mutableListOf(samples)
                }
            }
            }
            Thread.sleep(1000)
        }
    }

    override fun onAudioStats(publisherKit: PublisherKit?, publisherAudioStats: Array<PublisherKit.PublisherAudioStats>?) {
        if (publisherAudioStats != null) {
            // The whole list is replaced, so the sampling loop never sees a partly mapped array.
            latestAudioStats = publisherAudioStats.map { CallStatsSample.factory.fromPublisherAudioStats(it) }
        }
    }

    override fun onVideoStats(publisherKit: PublisherKit?, publisherVideoStats: Array<PublisherKit.PublisherVideoStats>?) {
        if (publisherVideoStats != null) {
            latestVideoStats = publisherVideoStats.map { CallStatsSample.factory.fromPublisherVideoStats(it) }
        }

        // Only the first video sample is passed to the analyzer for its loss deltas.
        var stats = publisherVideoStats?.get(0)
        stats?.let {
            val callStatSample = CallStatsSample.factory.fromPublisherVideoStats(it)
            if (callStatSample != null) {
                analyzer?.recordStats(callStatSample)
            }
        }
    }

    /**
     * Private methods.
     */
    private fun isRemoteCameraOn(participant: StateParticipant): Boolean {
        // True when the camera is on and the participant is not the observer; getTotalBandwidth
        // applies it to the local participant too.
        return HLGssVideoManager.getInstance().isStateParticipantCameraOn(participant) && participant.getParticipantId() != HLGssVideoManager.getInstance().getObserverId()
    }
}
