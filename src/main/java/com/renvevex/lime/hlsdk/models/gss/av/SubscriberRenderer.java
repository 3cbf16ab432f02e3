/*
 * Receives decoded frames for one subscribed stream and either draws them on its own GLSurfaceView
 * through a FrameRenderer or copies them into the BufferManager ring keyed by the stream id. The
 * choice is made in the constructor through setRenderToSurface, which builds the view and renderer
 * or registers the remote buffer. Video and audio stats callbacks feed the shared
 * CallStatsCollector under the same stream id. Roughly every ten seconds onFrame turns the counted
 * frames and the collector's windowed samples into a CallStatsSnapshot and publishes it on the
 * main thread through statsLive. The participant's camera state and mirroring drive the renderer
 * and the view's visibility.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.SubscriberKit;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsAnalyzer;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsCollector;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSample;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;

import timber.log.Timber;

public class SubscriberRenderer extends BaseVideoRenderer implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {

    /**
     * Length in seconds of the frame-counting window in onFrame; the same value is the window
     * passed to the collector's remote stats queries.
     */
    private static final int statsWindow = 10;

    private long statsStartTime = 0;
    private double peakFrameRate = 0.0;
    private int frameCount = 0;
    private double frameRate = 11;

    /**
     * Bound to the main Looper because LiveData.setValue must run on the main thread, while
     * updateStats runs on the frame callback thread.
     */
    private Handler mainHandler;
    private StateParticipant participant;
    private SubscriberSurfaceView surfaceView;
    private CallStatsSnapshot lastStats;
    private MutableLiveData<CallStatsSnapshot> statsLive = new MutableLiveData<>();

    private String streamId;
    private Frame lastFrame;

    private CallStatsCollector statsCollector;

    private boolean renderToSurface;
    private FrameRenderer renderer;

    /**
     * Static accessor that lets the inner SubscriberSurfaceView reach the outer renderer's
     * FrameRenderer.
     */
    public static FrameRenderer rendererOf(SubscriberRenderer renderer) {
        return renderer.renderer;
    }

    /**
     * streamId is assigned before setRenderToSurface because setupRenderer uses getStreamId when
     * it registers the remote buffer.
     */
    public SubscriberRenderer(String streamId, CallStatsCollector statsCollector, boolean renderToSurface) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.streamId = streamId;
        this.setRenderToSurface(renderToSurface);
        this.statsCollector = statsCollector;
    }

    public class SubscriberSurfaceView extends GLSurfaceView {
        public SubscriberSurfaceView(Context context) {
            super(context);
        }
        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // A view that turns visible while its renderer exists but is not active is hidden
            // again; with no renderer the requested visibility is kept.
            if (visibility == View.VISIBLE && rendererOf(SubscriberRenderer.this) != null && !rendererOf(SubscriberRenderer.this).active) {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    private void applyParticipant(FrameRenderer renderer, StateParticipant participant) {
        // The local participant is always mirrored on Y and not on X; a remote participant uses
        // its own Y flag and the inverse of its X flag.
        if(participant.equals(HLGssVideoManager.getInstance().getLocalParticipant())) {
            renderer.setMirrorY(true);
            renderer.setMirrorX(false);
        } else {
            renderer.setMirrorY(participant.isMirrorY());
            renderer.setMirrorX(!participant.isMirrorX());
        }
        renderer.setCameraOn(participant.isCameraOn());
        // With the camera off, one more render is requested before the view is hidden; surfaceView
        // exists here because applyParticipant only runs once a renderer has been created
        // alongside it.
        if(!participant.isCameraOn()) {
            surfaceView.requestRender();
            surfaceView.setVisibility(View.INVISIBLE);
        } else {
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    private void postStats(CallStatsSnapshot stats) {
        statsLive.setValue(stats);
    }

    /**
     * Builds a snapshot from the last frame's size, the cumulative and windowed samples for this
     * stream, and the frame rate from onFrame; no frame yet gives "0 x 0".
     */
    private void updateStats() {
        String resolution = String.format("%s x %s", lastFrame != null ? lastFrame.getWidth() : 0, lastFrame != null ? lastFrame.getHeight() : 0);

        CallStatsSample localVideoSample = statsCollector.getVideoStatsByStream().get(streamId);
        String totalPacketLoss = "";
        if(localVideoSample != null) {
            // Example: 5 packets lost of 1000 sent gives "5 / 0.5%"; without a cumulative sample
            // the field stays an empty string.
            totalPacketLoss = String.format("%s / %s%%",
                    localVideoSample.getPacketsLostCount(), (float) localVideoSample.getPacketsLostCount() / localVideoSample.getPacketsSentCount() * 100.0f);
        }

        CallStatsSample remoteVideoSample =  statsCollector.getRemoteVideoStats(statsWindow, streamId);
        CallStatsSample remoteAudioSample =  statsCollector.getRemoteAudioStats(statsWindow, streamId);
        // If either windowed sample is missing, no snapshot is built and lastStats and statsLive
        // keep their previous values.
        if(remoteVideoSample == null || remoteAudioSample == null) {
            Timber.w("null stats");
            return;
        }
        // A NaN loss ratio from the calculator is shown as 0 percent; otherwise the ratio is
        // scaled to a percentage.
        String recentPacketLoss = String.format("%s / %s%%",
                remoteVideoSample.getPacketsLostCount(),
                Float.isNaN(CallStatsAnalyzer.calculator.calculatePacketLoss(remoteVideoSample)) ? 0 : 100.0f * CallStatsAnalyzer.calculator.calculatePacketLoss(remoteVideoSample));
        long videoKbps = CallStatsAnalyzer.calculator.calculateKbps(remoteVideoSample);
        long audioKbps = CallStatsAnalyzer.calculator.calculateKbps(remoteAudioSample);
        Timber.d(">>>>andrsdk-204 videoKbps: %s, audioKbps: %s", videoKbps, audioKbps);
        CallStatsSnapshot stats = new CallStatsSnapshot(
                "Subscriber: " + getStreamId(),
                resolution,
                String.valueOf(frameRate),
                totalPacketLoss,
                recentPacketLoss,
                String.valueOf(videoKbps + audioKbps)
        );
        Timber.d("andrsdk-163 stats\nid: %s\nresolution: %s\nfps: %s\ntotalPacketLoss: %s\nrecentPacketLoss: %s\nvideo kbps: %s",
                streamId, stats.getResolution(), stats.getFps(), stats.getTotalPacketLoss(), stats.getRecentPacketLoss(), stats.getRecentVideoKbps());
        lastStats = stats;
        // The snapshot is stored at once on this thread but reaches LiveData observers only after
        // the post runs on the main thread.
        mainHandler.post(() -> postStats(stats));
    }

    private void setupRenderer() {
        // Surface mode makes a GLSurfaceView with an OpenGL ES 2 context and a fresh FrameRenderer
        // on the manager's Context.
        if(renderToSurface) {
            surfaceView = new SubscriberSurfaceView(HLGssVideoManager.getInstance().getContext());
            surfaceView.setId(View.generateViewId());
            surfaceView.setEGLContextClientVersion(2);
            renderer = new FrameRenderer();
            surfaceView.setRenderer(renderer);
            // Frames are drawn only when onFrame or applyParticipant calls requestRender.
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            if(participant != null) {
                applyParticipant(renderer, participant);
            } else {
                // Without a participant the local one is used, and setParticipant applies it since
                // the renderer now exists.
                setParticipant(HLGssVideoManager.getInstance().getLocalParticipant());
            }
        } else {
            // Buffer mode creates no view, so getView returns null and frames go to the ring in
            // onFrame.
            BufferManager.getInstance().addRemoteBuffer(getStreamId());
        }
    }

    public LiveData<CallStatsSnapshot> getStatsLive() {
        return statsLive;
    }

    /**
     * The participant is always stored; it is applied now only if a renderer exists, otherwise
     * setupRenderer applies it later.
     */
    public void setParticipant(StateParticipant participant) {
        this.participant = participant;
        if(this.renderer != null) {
            applyParticipant(renderer, participant);
        }
    }

    public void setRenderToSurface(boolean toSurface) {
        this.renderToSurface = toSurface;
        setupRenderer();
    }

    public FrameRenderer getRenderer() { return renderer; }
    public CallStatsSnapshot getLastStats() {
        return lastStats;
    }
    public double getFrameRate() { return frameRate; }
    public String getStreamId() { return streamId; }
    public boolean isRenderToSurface() { return renderToSurface; }

    @Override
    public void setStyle(String key, String value) {

    }

    @Override
    public View getView() {
        return surfaceView != null ? surfaceView : null;
    }


    @Override
    public void onPause() {
        // Both lifecycle calls are forwarded to the GLSurfaceView so its GL thread pauses and
        // resumes; in buffer mode they do nothing.
        if (surfaceView != null) {
            surfaceView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (surfaceView != null) {
            surfaceView.onResume();
        }
    }

    @Override
    public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
        // Null stats are dropped; otherwise they are stored under this stream id for updateStats
        // to read.
        if(subscriberAudioStats != null) {
            statsCollector.putSubscriberAudioStats(streamId, subscriberAudioStats);
        }
    }

    @Override
    public void onFrame(Frame frame) {
        // statsStartTime of 0 marks that no window is open, so the first frame after a reset
        // starts a new one.
        if(statsStartTime == 0) statsStartTime = SystemClock.elapsedRealtime();
        frameCount++;
        // Elapsed milliseconds are cut to whole seconds, so the check passes once more than ten
        // full seconds have gone by; for example 165 frames counted by then give a frameRate of
        // 16.5.
        if((SystemClock.elapsedRealtime()-statsStartTime)/1000 > statsWindow) {
            Timber.d("andrsdk-416 frame for stream: %s : %s x %s", getStreamId(), frame.getWidth(), frame.getHeight());
            frameRate = (double)frameCount / statsWindow;
            // Resetting both values before updateStats means the next frame opens a fresh window.
            statsStartTime = 0;
            frameCount = 0;
            updateStats();
        }
        lastFrame = frame;
        if(renderToSurface) {
            // Frames are drawn when the camera is on or no participant is set yet; with the camera
            // off they are still counted and kept as lastFrame.
            if (participant == null || participant.isCameraOn()) {
                if (renderer != null) {
                    renderer.renderFrame(frame);
                    // Needed because the view renders only when dirty.
                    surfaceView.requestRender();
                }
            }
        } else {
            // In buffer mode the frame is written to the ring registered under this stream id in
            // setupRenderer.
            BufferManager.getInstance().writeI420ToRing(getStreamId(), frame);
        }
    }

    @Override
    public void onVideoPropertiesChanged(boolean b) {

    }

    @Override
    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
        // Same handling as audio stats: null is ignored, otherwise the sample is stored under this
        // stream id.
        if(subscriberVideoStats != null) {
            statsCollector.putSubscriberVideoStats(streamId, subscriberVideoStats);
        }
    }
}
