/*
 * Turns periodic subscriber audio and video statistics into bitrate and packet-loss samples and
 * reports them in batches. The OpenTok callbacks onAudioStats and onVideoStats overwrite the raw
 * counters held in two StreamStats objects. start() schedules a timer task that runs five seconds
 * in and then every ten seconds. Each run derives rates from the counters, appends one bitrate map
 * and one packet-loss map, and flushes both lists once batchSize samples have gathered. stop()
 * flushes whatever remains before it cancels the timer.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.opentok.android.SubscriberKit;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CallStatsCollector implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener
{
    private static final int MAX_SAMPLES = 10;
    /**
     * Flush threshold, compared with the bitrate list size; the two lists grow in step, one map
     * each per run. With the 5 s delay and 10 s period, the first flush happens on the twelfth
     * run, about 115 s after start().
     */
    private static int batchSize = 12;
    private List<Map<String, Object>> packetLossSamples;
    private List<Map<String, Object>> bitrateSamples;
    private StreamStats videoStats;
    private StreamStats audioStats;
    private Timer timer;

    public static class StreamStats
    {
        public int packetsLost;
        public int packetsReceived;
        public int lastPacketsLost;
        public int lastPacketsReceived;
        public int bytesReceived;
        public int lastBytesReceived;
        public double timestamp;
        public double lastTimestamp;
        public double packetLossRatio;
        public int bitrate;
        public String callId;

        private StreamStats()
        {
            this.callId = "";
        }

        /**
         * Rolls the current counters into the last* fields, so call it once per interval after
         * fresh counters arrive. Example: lost goes from 10 to 13 and received from 100 to 197,
         * which gives 3 lost out of 100 total, a ratio of 0.03.
         */
        public void computeRates()
        {
            // Skipped while no earlier received count is stored, as on the first run, so
            // packetLossRatio keeps its previous value (0.0 at first).
            if (this.lastPacketsReceived != 0)
            {
                long packetsLost = this.packetsLost - this.lastPacketsLost;
                long totalPackets = this.packetsReceived - this.lastPacketsReceived + packetsLost;
                this.packetLossRatio = totalPackets > 0 ? (double)packetsLost / (double)totalPackets : 0.0D;
            }

            this.lastPacketsLost = this.packetsLost;
            this.lastPacketsReceived = this.packetsReceived;
            // Bits gained divided by timestamp elapsed, truncated to int. Example: 12500 new bytes
            // over 10.0 gives 100000 / 10 = 10000.
            this.bitrate = (int)(((this.bytesReceived - this.lastBytesReceived) * 8) / (this.timestamp - this.lastTimestamp));
            this.lastTimestamp = this.timestamp;
            this.lastBytesReceived = this.bytesReceived;
        }

        public void setAudioStats(SubscriberKit.SubscriberAudioStats stats)
        {
            this.packetsLost = stats.audioPacketsLost;
            this.packetsReceived = stats.audioPacketsReceived;
            this.bytesReceived = stats.audioBytesReceived;
            // The SDK timestamp is divided by 1000 before it is stored, so computeRates measures
            // elapsed time in those scaled units.
            this.timestamp = (double)stats.timeStamp / 1000.0D;
        }

        public void setVideoStats(SubscriberKit.SubscriberVideoStats stats)
        {
            this.packetsLost = stats.videoPacketsLost;
            this.packetsReceived = stats.videoPacketsReceived;
            this.bytesReceived = stats.videoBytesReceived;
            this.timestamp = (double)stats.timeStamp / 1000.0D;
        }
    }

    public CallStatsCollector()
    {
        packetLossSamples = new ArrayList<>();
        bitrateSamples = new ArrayList<>();
        videoStats = new StreamStats();
        audioStats = new StreamStats();
    }

    public static int getBatchSize() {
        return batchSize;
    }

    public static StreamStats getAudioStats(CallStatsCollector callStatsCollector) { return callStatsCollector.audioStats; }

    public static StreamStats getVideoStats(CallStatsCollector callStatsCollector) { return callStatsCollector.videoStats; }

    /**
     * Copies both lists into new ArrayLists before clearing them, so the batch handed off stays
     * intact and the timer starts a fresh batch. Only the video stream's callId labels the event.
     */
    private void sendStats()
    {
        List<Map<String, Object>> localPacketLossSamples = new ArrayList(packetLossSamples);

        List<Map<String, Object>> localBitrateSamples = new ArrayList(bitrateSamples);

        packetLossSamples.clear();
        bitrateSamples.clear();

        HLClient.getInstance().getHLGaldrClient().sendNetworkEvent(localPacketLossSamples, localBitrateSamples, videoStats.callId);
    }

    public static List getBitrateSamples(CallStatsCollector callStatsCollector) { return callStatsCollector.bitrateSamples; }

    public static List getPacketLossSamples(CallStatsCollector callStatsCollector) { return callStatsCollector.packetLossSamples; }

    public static void flushStats(CallStatsCollector callStatsCollector) { callStatsCollector.sendStats(); }

    public void start()
    {
        timer = new Timer();

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Rates are recomputed first, so the maps below carry this run's values.
                CallStatsCollector.getAudioStats(CallStatsCollector.this).computeRates();
                CallStatsCollector.getVideoStats(CallStatsCollector.this).computeRates();

                // The multiply and divide by 1000 cancel, so this is the video timestamp with six
                // decimals, e.g. 12.5 becomes "12.500000". Locale.ROOT keeps the decimal separator
                // a period.
                String timeStampStr = String.format(Locale.ROOT, "%.6f", 1000.0D * CallStatsCollector.getVideoStats(CallStatsCollector.this).timestamp / 1000.0D);

                Map<String, Object> localSample = new HashMap();
                localSample.put("audio", CallStatsCollector.getAudioStats(CallStatsCollector.this).bitrate);
                localSample.put("timestamp", timeStampStr);
                localSample.put("video", CallStatsCollector.getVideoStats(CallStatsCollector.this).bitrate);
                localSample.put("result", "N/A");

                CallStatsCollector.getBitrateSamples(CallStatsCollector.this).add(localSample);
                localSample = new HashMap();
                localSample.put("audio", CallStatsCollector.getAudioStats(CallStatsCollector.this).packetLossRatio);
                localSample.put("timestamp", timeStampStr);
                localSample.put("video", CallStatsCollector.getVideoStats(CallStatsCollector.this).packetLossRatio);
                localSample.put("result", "N/A");

                CallStatsCollector.getPacketLossSamples(CallStatsCollector.this).add(localSample);

                if(CallStatsCollector.getBitrateSamples(CallStatsCollector.this).size() >= CallStatsCollector.getBatchSize())
                {
                    CallStatsCollector.flushStats(CallStatsCollector.this);
                }
            }
        }, 5 * 1000, 10 * 1000);
    }

    /**
     * Sends pending samples even if start() never ran; the null check covers that case, where
     * there is no timer.
     */
    public void stop()
    {
        sendStats();

        if(timer != null)
        {
            timer.cancel();
        }
    }

    @Override
    public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats)
    {
        this.audioStats.setAudioStats(subscriberAudioStats);

        String callId = HLGssVideoManager.getInstance().getCallId();

        // Keeps callId non-null, matching the constructor's empty default.
        if(callId == null)
            callId = "";

        this.audioStats.callId = callId;
    }

    @Override
    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats)
    {
        this.videoStats.setVideoStats(subscriberVideoStats);

        String callId = HLGssVideoManager.getInstance().getCallId();

        if(callId == null)
            callId = "";

        this.videoStats.callId = callId;
    }
}
