/*
 * Stand-in of the video service's subscriber: while subscribed in a Session and subscribed to
 * video, it hands the frames of its stream to its renderer; its stats listeners get, once a
 * second, the bytes and packets it received.
 */
package com.opentok.android;

import android.view.View;

import java.util.UUID;

public class SubscriberKit {
    private static final int PACKET_SIZE = 1200;

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    public static class SubscriberVideoStats {
        public double timeStamp;
        public int videoBytesReceived;
        public int videoPacketsLost;
        public int videoPacketsReceived;
    }

    public static class SubscriberAudioStats {
        public double timeStamp;
        public int audioBytesReceived;
        public int audioPacketsLost;
        public int audioPacketsReceived;
    }

    private final String id = UUID.randomUUID().toString();
    private final Stream stream;
    private final BaseVideoRenderer renderer;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private volatile boolean subscribeToVideo = true;
    private volatile boolean destroyed;
    private boolean videoDataReceived;
    int bytesReceived;
    int packetsReceived;
    private long lastStatsTime;

    SubscriberKit(Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer;
    }

    String getId() {
        return id;
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer != null ? renderer.getView() : null;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        this.subscribeToVideo = subscribeToVideo;
    }

    /**
     * This does nothing in this stub, while OpenTok starts or stops receiving the stream's audio.
     */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }

    /**
     * Ignored in this stub; OpenTok asks the server for the nearest resolution it can send.
     */
    public void setPreferredResolution(VideoUtils.Size size) {
    }

    /**
     * In this stub this only stops frames reaching the renderer; OpenTok also releases the
     * subscriber itself.
     */
    public void destroy() {
        destroyed = true;
    }

    void connected() {
        Session.post(() -> {
            if (subscriberListener != null) subscriberListener.onConnected(this);
        });
    }

    void disconnected() {
        Session.post(() -> {
            if (subscriberListener != null) subscriberListener.onDisconnected(this);
        });
    }

    void receiveFrame(byte[] i420, int width, int height) {
        if (destroyed || !subscribeToVideo) {
            return;
        }
        bytesReceived += i420.length;
        // Packets are derived, not measured: each 1200-byte chunk, or part of one, counts as one
        // packet, so a 3000-byte frame adds 3, and lost packets stay zero.
        packetsReceived += (i420.length + PACKET_SIZE - 1) / PACKET_SIZE;
        if (!videoDataReceived) {
            videoDataReceived = true;
            Session.post(() -> {
                if (videoListener != null) videoListener.onVideoDataReceived(this);
            });
        }
        if (renderer != null) {
            renderer.onFrame(new BaseVideoRenderer.Frame(i420, width, height));
        }
        long now = System.currentTimeMillis();
        if (now - lastStatsTime >= 1000) {
            lastStatsTime = now;
            SubscriberVideoStats video = new SubscriberVideoStats();
            video.timeStamp = now;
            video.videoBytesReceived = bytesReceived;
            video.videoPacketsReceived = packetsReceived;
            // Audio stats here carry only a timestamp, with every count zero, unlike OpenTok's
            // measured audio figures.
            SubscriberAudioStats audio = new SubscriberAudioStats();
            audio.timeStamp = now;
            Session.post(() -> {
                if (videoStatsListener != null) videoStatsListener.onVideoStats(this, video);
                if (audioStatsListener != null) audioStatsListener.onAudioStats(this, audio);
            });
        }
    }
}
