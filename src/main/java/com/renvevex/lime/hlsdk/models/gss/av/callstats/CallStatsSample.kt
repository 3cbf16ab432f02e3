/*
 * Holds one reading of OpenTok audio or video call statistics as a timestamp plus byte,
 * lost-packet and sent-packet counts. The factory companion builds samples from publisher and
 * subscriber stats objects. diff subtracts an older sample from a newer one to give the change
 * over that interval. Samples sort by timestamp alone.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

data class CallStatsSample(
    val timeStamp: Double,
    val bytesSent: Long,
    val packetsLost: Long,
    val packetsSent: Long
) : Comparable<CallStatsSample> {
    val timeStampValue get() = timeStamp
    val bytesSentCount get() = bytesSent
    val packetsLostCount get() = packetsLost
    val packetsSentCount get() = packetsSent

    /**
     * Orders by timeStamp only, so two samples taken at the same time compare as 0 even when their
     * counts differ and equals returns false.
     */
    override fun compareTo(other: CallStatsSample): Int {
        return if (timeStamp == other.timeStamp) 0 else (if (timeStamp > other.timeStamp) 1 else -1)
    }

    override fun hashCode(): Int {
        var result = timeStamp.hashCode()
        result = 31 * result + bytesSent.hashCode()
        result = 31 * result + packetsLost.hashCode()
        result = 31 * result + packetsSent.hashCode()
        return result
    }

    /**
     * Compares timeStamp with Double.compareTo, so NaN equals NaN and 0.0 differs from -0.0, which
     * matches the Double.hashCode used in hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallStatsSample) return false

        if (timeStamp.compareTo(other.timeStamp) != 0) return false
        if (bytesSent != other.bytesSent) return false
        if (packetsLost != other.packetsLost) return false
        if (packetsSent != other.packetsSent) return false

        return true
    }

    /**
     * Builds one "name:<tab>value" line per field, each ending in a newline.
     */
    override fun toString(): String {
        var text = ""
        text += String.format("timeStamp:\t%s\n", timeStamp)
        text += String.format("bytesSent:\t%s\n", bytesSent)
        text += String.format("packetsLost:\t%s\n", packetsLost)
        text += String.format("packetsSent:\t%s\n", packetsSent)
        return text
    }

    companion object factory {

        fun fromPublisherAudioStats(publisherAudioStats: PublisherKit.PublisherAudioStats): CallStatsSample {
            return CallStatsSample(
                publisherAudioStats.timeStamp,
                publisherAudioStats.audioBytesSent,
                publisherAudioStats.audioPacketsLost,
                publisherAudioStats.audioPacketsSent
            )
        }

        fun fromPublisherVideoStats(publisherVideoStats: PublisherKit.PublisherVideoStats): CallStatsSample {
            return CallStatsSample(
                publisherVideoStats.timeStamp,
                publisherVideoStats.videoBytesSent,
                publisherVideoStats.videoPacketsLost,
                publisherVideoStats.videoPacketsSent
            )
        }

        /**
         * Subscriber received counts are stored in the bytesSent and packetsSent fields, so for a
         * subscriber sample "sent" means received.
         */
        fun fromSubscriberAudioStats(subscriberAudioStats: SubscriberKit.SubscriberAudioStats): CallStatsSample {
            return CallStatsSample(
                subscriberAudioStats.timeStamp,
                subscriberAudioStats.audioBytesReceived.toLong(),
                subscriberAudioStats.audioPacketsLost.toLong(),
                subscriberAudioStats.audioPacketsReceived.toLong()
            )
        }

        fun fromSubscriberVideoStats(subscriberVideoStats: SubscriberKit.SubscriberVideoStats): CallStatsSample {
            return CallStatsSample(
                subscriberVideoStats.timeStamp,
                subscriberVideoStats.videoBytesReceived.toLong(),
                subscriberVideoStats.videoPacketsLost.toLong(),
                subscriberVideoStats.videoPacketsReceived.toLong()
            )
        }

        /**
         * Subtracts field by field with no order check; newer (5000.0, 12000, 3, 400) minus older
         * (3000.0, 8000, 1, 250) gives (2000.0, 4000, 2, 150), and swapping the arguments makes
         * every value negative.
         */
        fun diff(newerStats: CallStatsSample, olderStats: CallStatsSample): CallStatsSample {
            return CallStatsSample(
                newerStats.timeStamp - olderStats.timeStamp,
                newerStats.bytesSent - olderStats.bytesSent,
                newerStats.packetsLost - olderStats.packetsLost,
                newerStats.packetsSent - olderStats.packetsSent)
        }
    }
}
