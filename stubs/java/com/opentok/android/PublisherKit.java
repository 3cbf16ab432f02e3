/*
 * Stand-in of the video service's publisher: once published in a Session, the frames its
 * capturer provides go to its renderer and to each subscriber of its stream; its stats listeners
 * get, once a second, the bytes and packets sent to each subscriber.
 */
package com.opentok.android;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    public static class PublisherVideoStats {
        public String connectionId;
        public String subscriberId;
        public double startTime;
        public double timeStamp;
        public long videoBytesSent;
        public long videoPacketsLost;
        public long videoPacketsSent;
    }

    public static class PublisherAudioStats {
        public double timeStamp;
        public long audioBytesSent;
        public long audioPacketsLost;
        public long audioPacketsSent;
    }

    private static class Delivery {
        final SubscriberKit subscriber;
        final String connectionId;
        final long startTime = System.currentTimeMillis();

        Delivery(SubscriberKit subscriber, String connectionId) {
            this.subscriber = subscriber;
            this.connectionId = connectionId;
        }
    }

    private final String name;
    private final BaseVideoCapturer capturer;
    private final BaseVideoRenderer renderer;
    private final List<Delivery> deliveries = new CopyOnWriteArrayList<>();
    private PublisherListener publisherListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private Stream stream;
    private long lastStatsTime;

    PublisherKit(String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer) {
        this.name = name;
        this.capturer = capturer;
        this.renderer = renderer;
        capturer.publisher = this;
        capturer.init();
    }

    String getName() {
        return name;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        // With no renderer this gives null; the SDK's builder gives a publisher a default
        // renderer, so its view is not null there.
        return renderer != null ? renderer.getView() : null;
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    /**
     * Only the flag is kept, and since no audio flows in this stub, turning audio off changes
     * nothing; the SDK stops sending audio.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void destroy() {
        capturer.stopCapture();
        capturer.destroy();
        capturer.publisher = null;
    }

    void startPublishing(Stream stream) {
        this.stream = stream;
        capturer.startCapture();
        Session.post(() -> {
            if (publisherListener != null) publisherListener.onStreamCreated(this, stream);
        });
    }

    void stopPublishing() {
        Stream published = stream;
        stream = null;
        deliveries.clear();
        capturer.stopCapture();
        Session.post(() -> {
            if (publisherListener != null) publisherListener.onStreamDestroyed(this, published);
        });
    }

    void addSubscriber(SubscriberKit subscriber, Connection connection) {
        for (Delivery delivery : deliveries) {
            if (delivery.subscriber == subscriber) return;
        }
        deliveries.add(new Delivery(subscriber, connection.getConnectionId()));
    }

    void removeSubscriber(SubscriberKit subscriber) {
        for (Delivery delivery : deliveries) {
            if (delivery.subscriber == subscriber) deliveries.remove(delivery);
        }
    }

    void deliverFrame(byte[] i420, int width, int height) {
        if (stream == null || !publishVideo) {
            return;
        }
        if (renderer != null) {
            renderer.onFrame(new BaseVideoRenderer.Frame(i420, width, height));
        }
        for (Delivery delivery : deliveries) {
            delivery.subscriber.receiveFrame(i420, width, height);
        }
        long now = System.currentTimeMillis();
        if (now - lastStatsTime >= 1000 && !deliveries.isEmpty()) {
            lastStatsTime = now;
            reportStats(now);
        }
    }

    private void reportStats(long now) {
        PublisherVideoStats[] video = new PublisherVideoStats[deliveries.size()];
        PublisherAudioStats[] audio = new PublisherAudioStats[video.length];
        for (int i = 0; i < video.length; i++) {
            Delivery delivery = deliveries.get(i);
            video[i] = new PublisherVideoStats();
            video[i].connectionId = delivery.connectionId;
            video[i].subscriberId = delivery.subscriber.getId();
            video[i].startTime = delivery.startTime;
            video[i].timeStamp = now;
            video[i].videoBytesSent = delivery.subscriber.bytesReceived;
            video[i].videoPacketsSent = delivery.subscriber.packetsReceived;
            audio[i] = new PublisherAudioStats();
            // Only the time stamp is set, so audio bytes, packets and losses read as zero here,
            // unlike in the SDK, which reports the audio actually sent; video packets lost also
            // stays zero.
            audio[i].timeStamp = now;
        }
        Session.post(() -> {
            if (videoStatsListener != null) videoStatsListener.onVideoStats(this, video);
            if (audioStatsListener != null) audioStatsListener.onAudioStats(this, audio);
        });
    }
}
