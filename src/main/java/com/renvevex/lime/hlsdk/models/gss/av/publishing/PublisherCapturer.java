/*
 * Feeds frames to an OpenTok publisher on a java.util.Timer: each tick is posted to a Handler,
 * which either takes the newest buffer from a BufferRing or sends a fixed black frame. init picks
 * a VideoQuality from the current call profile and then from the "publish_resolution" preference,
 * and applyRecommendation turns a recommended quality into a scale factor, an output size and
 * possibly a new send period. onRecommendation feeds analyzer advice into the same path while the
 * preference is automatic, then rebuilds the publisher snapshot. The send period is fixed when
 * startCapture schedules the Timer, so setSendPeriod changes it by stopping and restarting
 * capture. The static accessors give the anonymous Timer and Handler code access to the capturer's
 * fields.
 */
package com.renvevex.lime.hlsdk.models.gss.av.publishing;

import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.torvator.camera.CallProfile;
import com.opentok.android.BaseVideoCapturer;
import com.renvevex.libyuv.ImageTransform;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.RecommendationListener;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.VideoQuality;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class PublisherCapturer extends BaseVideoCapturer implements RecommendationListener {

    /**
     * These constants are frame rates in frames per second; setSendPeriod turns them into a period
     * of 1000 / fps milliseconds.
     */
    public static final long ACTIVE_SEND_PERIOD = 15L;
    public static final long MIN_SEND_PERIOD = 1L;
    public static final long IDLE_SEND_PERIOD = 2L;
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;

    static {
        float[] identity4byte4 = new float[16];
        Matrix.setIdentityM(identity4byte4, 0);
    }

    private CallStatsSnapshot publishStats;

    private int statsFrameCount;
    private long lastSendTime;
    private int frameCounter;
    private int rotation = 0;
    private int frameRate = 15;

    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private long lastReadTime = -1;
    private BufferRing ringBuffer;
    private Timer sendTimer = null;
    private boolean capturing = false;
    /**
     * Bound to the Looper of the thread that builds the capturer, so frames are handed to OpenTok
     * there and not on the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * 500 ms is the period IDLE_SEND_PERIOD gives (1000 / 2), used until setSendPeriod changes it.
     */
    private long sendPeriodMs = 500;
    /**
     * Factor from scaleFor applied to both the reported capture size and each NV21 frame in
     * scaleBuffer.
     */
    private float scale = 1.0f;
    /**
     * Counts recommendations that were lower than the quality already recommended.
     */
    public int failedAttempts;

    private MutableLiveData<CallStatsSnapshot> statsLive = new MutableLiveData<>();

    /**
     * Parsed "publish_resolution" preference; 4 means automatic, and only then does
     * onRecommendation apply analyzer advice.
     */
    private int resolutionPref = 4;
    private VideoQuality recommendedQuality;
    private VideoQuality quality;
    private boolean autoAdjust = false;

    /**
     * Built once at class load at the default 1280 x 720 size and sent whenever autoAdjust is off.
     */
    private static final byte[] BLACK_FRAME = BufferManager.getInstance().getYuvBlackByteArray(DEFAULT_WIDTH, DEFAULT_HEIGHT);

    public static byte[] getBlackFrame() {
        return BLACK_FRAME;
    }

    /**
     * Example: with quality HIGH, a MEDIUM recommendation gives 0.5 and LOW or LOWEST gives 0.25;
     * with quality MEDIUM, LOW or LOWEST gives 0.5; every other pair, including AUDIO_ONLY and
     * base quality LOW, gives 1.0.
     */
    private float scaleFor(VideoQuality rec) {
        if(rec == quality) {
            return 1.0f;
        } else if(rec == VideoQuality.AUDIO_ONLY) {
            return 1.0f;
        } else if(quality == VideoQuality.HIGH) {
            switch (rec) {
                case LOWEST:
                case LOW:  return 0.25f;
                case MEDIUM: return 0.50f;
            }
        } else if(quality == VideoQuality.MEDIUM) {
            switch (rec) {
                case LOW:
                case LOWEST: return 0.50f;
            }
        } else if(quality == VideoQuality.LOW) {

        }
        return 1.0f;
    }

    /**
     * VERY_LOW, LOW and VUZIX profiles map to LOW, MEDIUM to MEDIUM, and any other profile to
     * HIGH.
     */
    private VideoQuality qualityFor(CallProfile profile) {
        VideoQuality converted = null;
        switch(profile) {
            case VERY_LOW:
            case LOW:
            case VUZIX: {
                converted = VideoQuality.LOW;
                break;
            }
            case MEDIUM: {
                converted = VideoQuality.MEDIUM;
                break;
            }
            default: {
                converted = VideoQuality.HIGH;
                break;
            }
        }
        return converted;
    }

    private void loadResolutionPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HLGssVideoManager.getInstance().getContext());
        String prefValue = prefs.getString("publish_resolution", "4");
        // A value that is not a number makes Integer.parseInt throw NumberFormatException.
        resolutionPref = Integer.parseInt(prefValue);
        Timber.d("andrsdk-170 new preference: %s", resolutionPref);
        // 4 keeps the quality chosen from the call profile; unknown values are ignored
        if(resolutionPref != 4) {
            VideoQuality quality;
            // 3 and 2 both map to LOW, 1 to MEDIUM and 0 to HIGH; the mapped quality goes through
            // applyRecommendation like analyzer advice.
            if(resolutionPref == 3 || resolutionPref == 2) {
                quality = VideoQuality.LOW;
            } else if(resolutionPref == 1){
                quality = VideoQuality.MEDIUM;
            } else if(resolutionPref == 0) {
                quality = VideoQuality.HIGH;
            } else {
                return;
            }
            applyRecommendation(quality);
        }
    }

    /**
     * Sets the base quality and, when it ranks above AUDIO_ONLY, passes that same quality as the
     * first recommendation so scale and size follow it.
     */
    private void applyCallProfile(CallProfile profile) {
        this.quality = qualityFor(profile);
        if(quality.ordinal() > VideoQuality.AUDIO_ONLY.ordinal()) {
            applyRecommendation(VideoQuality.values()[this.quality.ordinal()]);
        }
    }

    @Override
    public void onRecommendation(VideoQuality rec, CallStatsSnapshot stats) {
        // The recommended quality is applied while the resolution setting is automatic (4), then
        // the publisher snapshot is rebuilt.
        if(resolutionPref == 4) {
            applyRecommendation(rec);
        }
        updateStats(stats);
    }

    /**
     * The requested fps is capped by the recommended quality's fps, or by ACTIVE_SEND_PERIOD when
     * nothing has been recommended yet.
     */
    private void setSendPeriod(long fps) {
        Timber.d("andrsdk-150>>> setSendPeriod: %s", fps);
        // never send faster than the recommended quality allows
        long adjusted = Math.min(fps, recommendedQuality != null ? recommendedQuality.getFps() : ACTIVE_SEND_PERIOD);
        // A zero rate stops capture from the Timer at once; with no running Timer nothing is
        // scheduled and only the stored state differs.
        if(adjusted == 0) {
            if (sendTimer != null) {
                sendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopCapture();
                    }
                }, 0);
            }
        } else {
            // Integer division, so 15 fps gives 66 ms and 2 fps gives 500 ms.
            sendPeriodMs = 1000 / adjusted;
            if (sendTimer != null) {
                // The running Timer keeps the period it was scheduled with, so capture restarts
                // after one second to pick up the new sendPeriodMs.
                sendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopCapture();
                        startCapture();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Ordinals of VideoQuality are compared, so the order of its constants decides what counts as
     * a step up or down.
     */
    private void applyRecommendation(VideoQuality rec) {
        if(rec == recommendedQuality) {
            // Repeating the current recommendation raises it one step when that stays within the
            // base quality; for example with recommended ordinal 1 and quality ordinal 3 it
            // becomes ordinal 2, while at ordinal 2 it stays.
            if(rec.ordinal()+1 > quality.ordinal()) {
                Timber.d("andrsdk-150>>> setPublishRecommendation NO CHANGE");
                return;
            } else {
                Timber.d("andrsdk-150>>> setPublishRecommendation BUMP UP");
                recommendedQuality = VideoQuality.values()[rec.ordinal()+1];
            }
        } else if(rec.ordinal() <= quality.ordinal()){
            Timber.d("andrsdk-150>>> setPublishRecommendation CHANGE");
            // A new recommendation above the base quality is ignored; a lower one than the current
            // recommendation counts as a failed attempt before it replaces it.
            if(recommendedQuality != null && rec.ordinal() < recommendedQuality.ordinal()) {
                failedAttempts++;
                Timber.d("andrsdk-150>>> failed attempts: %s", failedAttempts);
            }
            recommendedQuality = rec;
        }
        // In audio-only mode scale, send period and size keep their previous values.
        if(recommendedQuality == VideoQuality.AUDIO_ONLY) {
            Timber.d("andrsdk-150>>> enter audio-only mode");
        } else {
            scale = scaleFor(recommendedQuality);

            // The check and setSendPeriod both use recommendedQuality's fps.
            if (recommendedQuality.getFps() > 0 && (1000/recommendedQuality.getFps()) != sendPeriodMs) {
                Timber.d("andrsdk-150>>> set the send period");
                if (autoAdjust) {
                    setSendPeriod(recommendedQuality.getFps());
                }
            }
            // Example: a 1280 x 720 profile with scale 0.5 reports 640 x 360 through
            // getCaptureSettings.
            width = (int)(HLGssVideoManager.getInstance().getCurrentCallProfile().getCapturingWidth() * scale);
            height = (int)(HLGssVideoManager.getInstance().getCurrentCallProfile().getCapturingHeight() * scale);
        }
    }

    /**
     * statsFrameCount holds the frames sent in the last ten-second window, so 150 frames report an
     * fps of 15; loss and kbps are taken from the analyzer's snapshot.
     */
    private void updateStats(CallStatsSnapshot stats) {
        this.publishStats = new CallStatsSnapshot(
                "Publisher",
                String.format("%s x %s", width, height),
                String.valueOf(statsFrameCount / 10),
                stats.getTotalPacketLoss(),
                stats.getRecentPacketLoss(),
                stats.getRecentVideoKbps());
        statsLive.setValue(this.publishStats);
    }

    /**
     * lastReadTime is reset only when the ring actually changes, so the next read starts without a
     * previous timestamp.
     */
    public void setRingBuffer(BufferRing ringBuffer) {
        if(this.ringBuffer != ringBuffer) {
            this.ringBuffer = ringBuffer;
            this.lastReadTime = -1;
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Enabling asks for 15 fps and disabling for 2 fps, each still capped by the recommendation;
     * the change reaches a running Timer only through the restart in setSendPeriod.
     */
    public void setAutoAdjust(boolean autoAdjust) {
        this.autoAdjust = autoAdjust;
        this.setSendPeriod(autoAdjust ? ACTIVE_SEND_PERIOD : IDLE_SEND_PERIOD);
    }

    public LiveData<CallStatsSnapshot> getStatsLive() {
        return statsLive;
    }
    public CallStatsSnapshot getPublishStats() {
        return publishStats;
    }

    @Override
    public void init() {
        // The profile is applied before the preference, so a fixed preference overrides the
        // profile's quality.
        sendTimer = null;
        lastReadTime = -1;
        ringBuffer = BufferManager.getInstance().getNv21Ring();
        CallProfile profile = HLGssVideoManager.getInstance().getCurrentCallProfile();
        applyCallProfile(profile);
        loadResolutionPreference();
    }

    /**
     * The preference is reread 100 ms later on a Handler bound to the calling thread's Looper.
     */
    public void scheduleRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadResolutionPreference();
            }
        }, 100);
    }

    @Override
    public void destroy() {

    }

    @Override
    public CaptureSettings getCaptureSettings() {
        // Reports frameRate and the current scaled width and height; changes made after OpenTok
        // reads these settings are not pushed by this class.
        BaseVideoCapturer.CaptureSettings settings = new BaseVideoCapturer.CaptureSettings();
        settings.fps = frameRate;
        settings.width = width;
        settings.height = height;
        settings.format = 1;
        settings.expectedDelay = 0;
        return settings;
    }

    @Override
    public boolean isCaptureStarted() {
        return capturing;
    }

    @Override
    public synchronized int startCapture() {
        // Returning -1 leaves the running Timer untouched when capture is already on.
        if (capturing)
            return -1;
        lastSendTime = SystemClock.elapsedRealtime();
        // A new Timer is created on each start and fires first at once, then every sendPeriodMs as
        // read at this moment.
        sendTimer = new Timer();
        sendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isAutoAdjust(PublisherCapturer.this)) {
                            // The time of the previous read is passed to the ring, -1 after init
                            // or a ring change; a null handle sends nothing and leaves the
                            // counters alone.
                            BufferHandle handle = getRingBuffer(PublisherCapturer.this).getReadBuffer(getLastReadTime(PublisherCapturer.this));
                            if (handle != null) {
                                setLastReadTime(PublisherCapturer.this, System.nanoTime());
                                try {
                                    switch (handle.getBuffer().getImageType()) {
                                        case ARGB: {
                                            provideBufferFrame(handle.getBuffer().getData(), 10, handle.getBuffer().getWidth(), handle.getBuffer().getHeight(), getRotation(PublisherCapturer.this), false, new byte[0]);
                                            break;
                                        }
                                        case NV21: {
                                            Buffer scaledBuffer = scaledBufferOf(PublisherCapturer.this, handle);
                                            provideBufferFrame(scaledBuffer.getData(), 1, scaledBuffer.getWidth(), scaledBuffer.getHeight(), getRotation(PublisherCapturer.this), true, new byte[0]);
                                            break;
                                        }
                                    }
                                } finally {
                                    // The handle is released even when providing the frame throws,
                                    // so the ring slot is not kept.
                                    handle.release();
                                }
                                incrementFrameCounter(PublisherCapturer.this);
                                // Every ten seconds the counted frames move to statsFrameCount for
                                // updateStats and counting starts again.
                                if (SystemClock.elapsedRealtime() - getLastSendTime(PublisherCapturer.this) > 10000) {
                                    setLastSendTime(PublisherCapturer.this, SystemClock.elapsedRealtime());
                                    setStatsFrameCount(PublisherCapturer.this, getFrameCounter(PublisherCapturer.this));
                                    setFrameCounter(PublisherCapturer.this, 0);
                                }
                            }
                        } else {
                            // With autoAdjust off the black frame is sent on every tick at its
                            // fixed 1280 x 720 size, whatever the scale.
                            provideByteArrayFrame(PublisherCapturer.getBlackFrame(), 3, 1280, 720, getRotation(PublisherCapturer.this), false);
                        }
                    }
                });
            }
        }, 0, sendPeriodMs);
        capturing = true;
        return 0;
    }

    /**
     * Returns the ring's own buffer when scale is 1 or the image is square; otherwise it scales
     * the NV21 data into a new buffer.
     */
    private Buffer scaleBuffer(BufferHandle handle) {
        Buffer ret = handle.getBuffer();
        if(scale != 1 && handle.getBuffer().getWidth() != handle.getBuffer().getHeight()) {
            ((java.nio.Buffer) handle.getBufferData()).position(0);
            Buffer sc = new Buffer(0);
            // Example: a 1280 x 720 frame with scale 0.25 becomes 320 x 180.
            sc.setDimensions((int)(handle.getBuffer().getWidth() * scale),
                    (int)(handle.getBuffer().getHeight() * scale),
                    Buffer.ImageEnum.NV21);
            ImageTransform.scaleYuv(handle.getBuffer().getData(),
                    handle.getBuffer().getWidth(),
                    handle.getBuffer().getHeight(),
                    sc.getData(),
                    sc.getWidth(),
                    sc.getHeight());
            ret = sc;
        }
        return ret;
    }

    @Override
    public synchronized int stopCapture() {
        // Clearing sendTimer also makes later setSendPeriod calls schedule nothing until
        // startCapture runs again.
        capturing = false;
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        return 0;
    }

    @Override
    public void onPause() { }
    @Override
    public void onResume() { }

    /**
     * These static accessors read and write the instance's fields for the anonymous Timer and
     * Handler code in startCapture; the setters return the value just stored.
     */
    public static int getFrameCounter(PublisherCapturer publisherCapturer) {
        return publisherCapturer.frameCounter;
    }
    public static int setFrameCounter(PublisherCapturer publisherCapturer, int frameCounter) {
        publisherCapturer.frameCounter = frameCounter;
        return publisherCapturer.frameCounter;
    }
    public static void refreshResolution(PublisherCapturer capturer) {
        capturer.loadResolutionPreference();
    }

    public static int setStatsFrameCount(PublisherCapturer publisherCapturer, int frameCount) {
        publisherCapturer.statsFrameCount = frameCount;
        return publisherCapturer.statsFrameCount;
    }
    public static long setLastSendTime(PublisherCapturer publisherCapturer, long sendTime) {
        publisherCapturer.lastSendTime = sendTime;
        return publisherCapturer.lastSendTime;
    }
    public static long setLastReadTime(PublisherCapturer publisherCapturer, long lastReadTime) {
        publisherCapturer.lastReadTime = lastReadTime;
        return publisherCapturer.lastReadTime;
    }

    public static BufferRing getRingBuffer(PublisherCapturer publisherCapturer) {
        return publisherCapturer.ringBuffer;
    }
    public static boolean isAutoAdjust(PublisherCapturer publisherCapturer) {
        return publisherCapturer.autoAdjust;
    }
    public static long getLastSendTime(PublisherCapturer publisherCapturer) {
        return publisherCapturer.lastSendTime;
    }
    public static long getLastReadTime(PublisherCapturer publisherCapturer) {
        return publisherCapturer.lastReadTime;
    }
    public static Handler getHandler(PublisherCapturer publisherCapturer) {
        return publisherCapturer.handler;
    }
    public static int getRotation(PublisherCapturer publisherCapturer) {
        return publisherCapturer.rotation;
    }
    public static int incrementFrameCounter(PublisherCapturer publisherCapturer) {
        // Post-increment, so the returned value is the count before this frame.
        return publisherCapturer.frameCounter++;
    }
    public static Buffer scaledBufferOf(PublisherCapturer publisherCapturer, BufferHandle handle) { return publisherCapturer.scaleBuffer(handle); }
}
