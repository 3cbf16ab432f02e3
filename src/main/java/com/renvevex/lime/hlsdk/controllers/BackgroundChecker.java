/*
 * Converts NV21 camera frames to half-scale bitmaps and passes them to a LightingAnalyzerThread,
 * while recordVote tallies yes/no votes and reports the majority to the callback once more than
 * nine have arrived. setBackgroundState drives the lifecycle: CHECKING turns the camera off
 * through HLGssVideoManager and starts a new analyzer thread, while NOT_CHECKING and
 * BAD_BACKGROUND quit the thread and clear the vote counts. processFrame and recordVote use
 * imageProcessor directly, so startImageProcessor must have run before either is called.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.ByteArrayOutputStream;
import java.util.Timer;

import timber.log.Timber;

public class BackgroundChecker {
    public enum BackgroundCheckState {
        NOT_CHECKING, CHECKING, BAD_BACKGROUND
    }
    private final BackgroundCheckCallback listener;

    private Timer timer;

    private int negativeVotes = 0;
    private int positiveVotes = 0;

    private BackgroundCheckState backgroundState = BackgroundCheckState.NOT_CHECKING;

    private LightingAnalyzerThread imageProcessor;

    private BitmapFactory.Options decodeOptions;


    public BackgroundChecker(BackgroundCheckCallback listener) {
        this.listener = listener;
        decodeOptions = new BitmapFactory.Options();
        // inSampleSize 2 decodes at half width and height, so a 640x480 frame becomes a 320x240
        // bitmap with a quarter of the pixels.
        decodeOptions.inSampleSize = 2;
    }

    /**
     * BitmapFactory cannot decode raw NV21, so the frame is first compressed to an in-memory JPEG
     * at quality 80 and then decoded; any other format throws before any work is done.
     */
    public Bitmap convertNv21ToBitmap(byte[] data, int w, int h, int format) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, w, h);
        if (format == ImageFormat.NV21) {
            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, w, h, null);
            yuv.compressToJpeg(rect, 80, baos);
        } else {
            throw new IllegalArgumentException("can only handle NV21 for now");
        }
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), decodeOptions);
    }

    public BackgroundCheckState getBackgroundState() {
        return backgroundState;
    }

    public void setBackgroundState(BackgroundCheckState backgroundState) {
        Timber.d("andrsdk-83 setBackgroundCheckState %s", backgroundState);
        this.backgroundState = backgroundState;
        switch (backgroundState) {
            case NOT_CHECKING:
            case BAD_BACKGROUND:
                stopImageProcessor();
                break;
            case CHECKING:
                HLGssVideoManager.getInstance().turnOffCamera();
                startImageProcessor();
                break;
        }
    }

    /**
     * A true vote counts as positive; on the tenth vote the thread is quit and the listener gets
     * true only on a strict majority, so a 5-5 split reports false.
     */
    public void recordVote(boolean justBlack) {
        if (justBlack) {
            positiveVotes++;
        } else {
            negativeVotes++;
        }

        // Decide by majority once more than nine votes have been collected
        if (positiveVotes + negativeVotes > 9) {
            // Counts are not cleared here; they are reset only in stopImageProcessor.
            imageProcessor.quit();

            if (positiveVotes > negativeVotes) {
                listener.onResult(true);
            } else {
                listener.onResult(false);
            }
        } else {
            Timber.d("andrsdk-83 oops");
        }
    }

    public void startImageProcessor() {
        Timber.d("andrsdk-83 startImageProcessor");
        imageProcessor = new LightingAnalyzerThread(this);
        imageProcessor.start();
    }

    public void processFrame(byte[] data, int width, int height, int format) {
        // Frames that arrive while the analyzer is busy are dropped rather than queued, so the
        // conversion cost is only paid for frames that get analyzed.
        if (!imageProcessor.isBusy()) {
            imageProcessor.analyze(convertNv21ToBitmap(data, width, height, format));
        }
    }

    public void stopImageProcessor() {
        Timber.d("andrsdk-83 stopImageProcessor: %s", imageProcessor);
        // The null check covers a stop before any start, such as setting NOT_CHECKING first.
        if (imageProcessor != null) {
            imageProcessor.quit();
        }
        // Zeroing both counts means the next CHECKING round again needs ten fresh votes.
        negativeVotes = 0;
        positiveVotes = 0;
    }
}
