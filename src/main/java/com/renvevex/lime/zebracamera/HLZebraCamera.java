/*
 * Adapts a ZebraHud head-mounted camera to HLCameraInterface and mirrors the device screen into an
 * ImageReader through MediaProjection. Hud frames arrive in onCameraImage. There they are either
 * converted from ARGB to a YUV 4:2:0 byte frame for onFrameCaptured, or, after freeze(), captured
 * once as a JPEG. onConnected and the activity lifecycle callbacks start and stop an 80 ms Timer
 * that posts ImageFrameTask work to ImageHandlerThread. Until setupMediaProjection has been given
 * the result of requestScreenCapture's intent, no reader exists and each tick does nothing.
 */
package com.renvevex.lime.zebracamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;

import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraInterface;
import com.torvator.camera.HLCameraSetup;
import com.symbol.zebrahud.ZebraHud;

import hl.zebracamera.capture.ImageFrameTask;
import hl.zebracamera.capture.ImageHandlerThread;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class HLZebraCamera
        implements ZebraHud.EventListener, Application.ActivityLifecycleCallbacks, HLCameraInterface{

    public static final int SCREEN_CAPTURE_REQUEST_ID = 1984;
    public HLCameraCallback callback;
    public Activity activity;
    /**
     * Filled with the display's real size by requestScreenCapture or startHandlerThread. It stays
     * 0,0 until one of them runs, and setupMediaProjection sizes the reader from it.
     */
    public Point screenSize = new Point(0, 0);
    public MediaProjection mediaProjection;
    /**
     * Moves NOT_FROZEN to FREEZING in freeze(), then to FROZEN in onCameraImage. openCamera and
     * startPreview set it back to NOT_FROZEN.
     */
    public FrozenState frozenState;
    /**
     * Records that the caller wants the camera open even while the hud is disconnected, so
     * onConnected can start capture later.
     */
    public boolean cameraOpen;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;

    public ImageHandlerThread imageHandlerThread;
    public Timer timer;
    public ZebraHud zebraHud = new ZebraHud();

    /**
     * When the hud is already connected, screen capture permission is requested at once instead of
     * waiting for onConnected.
     */
    public HLZebraCamera(Activity activity, HLCameraCallback callback) {
        this.activity = activity;
        this.callback = callback;
        frozenState = FrozenState.NOT_FROZEN;
        Timber.d("ZEBRA new zebra %s", zebraHud);

        if(isConnected()){
            requestScreenCapture();
        }
    }

    /**
     * resultCode and data go straight to getMediaProjection, so they must be the result of the
     * screen capture intent.
     */
    public void setupMediaProjection(Activity activity, int resultCode, Intent data){
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if(mediaProjectionManager != null){
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            if(mediaProjection != null){
                // Releasing first means a second grant replaces the old reader and virtual display
                // instead of leaving them behind.
                releaseDisplayResources();
                // Two buffered RGBA images at full screen size. AUTO_MIRROR makes the virtual
                // display copy the default display into this reader's surface.
                imageReader = ImageReader.newInstance(screenSize.x, screenSize.y, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "HL_virtual_display",
                        screenSize.x,
                        screenSize.y,
                        this.activity.getResources().getConfiguration().densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(),
                        null,
                        null);

            }
        }

    }

    public final void releaseDisplayResources(){
        if(virtualDisplay != null){
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if(imageReader != null){
            if(imageReader.getSurface() != null){
                imageReader.getSurface().release();
            }
            imageReader.close();
            imageReader = null;
        }
    }

    public final void requestScreenCapture(){
        // Only asks when no projection exists. stopHandlerThread nulls it, so the next connection
        // asks again.
        if(mediaProjection == null){
            activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if(mediaProjectionManager != null){
                activity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_ID);
            }
        }
    }

    @Override
    public void onCameraImageRawJpeg(byte[] jpegData){
    }

    @Override
    public void onCameraImage(Bitmap rgbaImage) {
        // The first frame after freeze() stops hud capture and is delivered as a quality-100 JPEG.
        // While FROZEN, frames fall through both branches and are dropped.
        if (frozenState == FrozenState.FREEZING) {
            closeZebraCamera();
            frozenState = FrozenState.FROZEN;
            callback.onCameraFreezeStateChanged(frozenState);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            rgbaImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            callback.onFrozenImageCaptured(stream.toByteArray(), 0, null);
        } else if (frozenState == FrozenState.NOT_FROZEN) {

            int[] argb = new int[rgbaImage.getWidth() * rgbaImage.getHeight()];

            rgbaImage.getPixels(argb, 0, rgbaImage.getWidth(), 0, 0, rgbaImage.getWidth(), rgbaImage.getHeight());

            int yuvIndex = 0, argbIndex = 0;
            int R,G,B,Y, U, V;
            // Full-resolution Y plane followed by one V,U byte pair per 2x2 block. Example: a 4x2
            // image gives 8 Y bytes at 0..7, and pairs written at row 0, pixels 0 and 2, fill
            // bytes 8..11 of the 12.
            byte[] yuvFrame = new byte[argb.length * 3/2];
            int chromaIndex = argb.length;
            for(int j = 0; j < rgbaImage.getHeight(); j++) {
                for(int i = 0; i < rgbaImage.getWidth(); i++) {

                    // rgb bits -
                    R = (argb[argbIndex] & 0xff0000) >> 16;
                    G = (argb[argbIndex] & 0xff00) >> 8;
                    B = (argb[argbIndex] & 0xff);

                    // well known rgb_yuv bt 601 standard - there are other weightings
                    Y = ( ( 66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                    U = ( ( -38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                    V = ( ( 112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                    // clamp the bits
                    yuvFrame[yuvIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                    // Chroma is sampled only on even rows and even pixel indexes, and V is written
                    // before U.
                    if (j % 2 == 0 && argbIndex % 2 == 0) {
                        yuvFrame[chromaIndex++] = (byte)((V < 0) ? 0 : ((V > 255) ? 255 : V));
                        yuvFrame[chromaIndex++] = (byte)((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    }

                    argbIndex++;
                }
            }

            // Width and height are the bitmap's own, and rotation is passed as 0.
            callback.onFrameCaptured(yuvFrame, rgbaImage.getWidth(), rgbaImage.getHeight(), 0, 102);
        }
    }

    @Override
    public void onConnected(Boolean value) {
        Timber.d("ZEBRA onConnected: %s", value);
        // Order matters: permission is requested, then the thread and timer start, then capture
        // reopens if openCamera was already called, and only after that do listeners hear of the
        // connection.
        if(value){
            Timber.d("ZEBRA connected");
            requestScreenCapture();
            startHandlerThread();
            startFrameTimer();
            if(cameraOpen) {
                openZebraCamera();
            }

            callback.onExternalCameraConnected(102);
        } else {
            // stopHandlerThread also stops the projection and frees the reader, so a reconnect
            // must request screen capture again.
            stopHandlerThread();
            cancelFrameTimer();
            closeZebraCamera();

            callback.onExternalCameraDisconnected(102);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("onActivityStarted");
        if (zebraHud != null) {
            Timber.d("onActivityStarted for real");
            zebraHud.onStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("onActivityResumed");
        if (zebraHud != null) {
            Timber.d("onActivityResumed for real");
            // Registers this object as the hud's event listener. The frame timer restarts only
            // when a hud is connected, mirroring the cancel in onActivityPaused.
            zebraHud.onResume(activity, this);
            if (zebraHud.isConnected()) {
                startFrameTimer();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("ZEBRA onActivityPaused %s", zebraHud.isConnected());
        if (zebraHud != null) {
            zebraHud.onPause(activity);
            if (zebraHud.isConnected()) {
                cancelFrameTimer();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("ZEBRA onActivityStopped %s", activity.getLocalClassName());
        if (zebraHud != null) {
            Timber.d("ZEBRA onActivityStopped and calling stop on ZEBRA");
            zebraHud.clearDisplay();
            // The second argument is true only when the activity is stopping without finishing.
            zebraHud.onStop(activity, !activity.isFinishing());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stopHandlerThread();
    }

    @Override
    public void onImageUpdated(byte[] ImageByteArray) {

    }

    @Override
    public int getOpenCameraId() {
        return 102;
    }

    @Override
    public int setCurrentRotation(int rotationInDegrees) {
        return 0;
    }

    @Override
    public void swapCamera(HLCameraSetup cameraSetup) {

    }

    @Override
    public int getNumberOfCameras() {
        // Reports one camera only while the hud is connected, otherwise none.
        return zebraHud.isConnected() ? 1 : 0;
    }

    public boolean isConnected() {
        if(zebraHud != null){
            return zebraHud.isConnected();
        }

        return false;
    }

    @Override
    public FrozenState getFrozenState() {
        return frozenState;
    }

    @Override
    public void openCamera(HLCameraSetup cameraSetup) {
        Timber.d("ZEBRA openCamera. Zebra connected: %s", zebraHud.isConnected());
        // When disconnected, only cameraOpen is set. onConnected then opens capture once the hud
        // appears.
        if(zebraHud.isConnected()) {
            if (frozenState != FrozenState.NOT_FROZEN) {
                Timber.d("ZEBRA openCamera and set to NOT_FROZEN");
                frozenState = FrozenState.NOT_FROZEN;
            }
            // Skipping when already open avoids a second start and a repeated onCameraOpened
            // callback.
            if (!cameraOpen) {
                openZebraCamera();
                callback.onCameraOpened(102);
            }
        }
        cameraOpen = true;
    }

    @Override
    public void startPreview() {
        Timber.d("ZEBRA startPreview");
        if(zebraHud.isConnected()) {
            if (frozenState != FrozenState.NOT_FROZEN) {
                Timber.d("ZEBRA startPreview and set to NOT_FROZEN");
                frozenState = FrozenState.NOT_FROZEN;
            }
            openZebraCamera();
        }
    }

    @Override
    public void freeze() {
        if(zebraHud.isConnected()) {
            // Only a live, unfrozen camera can start freezing. Calls while FREEZING or FROZEN
            // change nothing.
            if (frozenState == FrozenState.NOT_FROZEN) {
                frozenState = FrozenState.FREEZING;
            }
        }
    }

    @Override
    public void releaseCamera() {
        if(zebraHud.isConnected()) {
            closeZebraCamera();
        }
        // Cleared even when disconnected, so a later connection does not reopen capture.
        cameraOpen = false;
    }

    @Override
    public boolean isCameraOpen() {
        return cameraOpen;
    }

    @Override
    public boolean isTorched() {
        return false;
    }

    @Override
    public int getOnIcon() {
        // Both states use the same drawable.
        return R.drawable.ic_hmd;
    }

    @Override
    public int getOffIcon() {
        return R.drawable.ic_hmd;
    }

    @Override
    public boolean setTorch(boolean turnOn) {
        return false;
    }

    public final void openZebraCamera() {
        Timber.d("ZEBRA openZebraCamera %s", frozenState);
        zebraHud.startCameraCapture();
    }

    public final void closeZebraCamera() {
        Timber.d("ZEBRA closeZebraCamera %s", frozenState);
        zebraHud.stopCameraCapture();
    }

    public final void startHandlerThread() {
        // A running thread is reused. A thread that has quit fails isAlive and is replaced.
        if(imageHandlerThread != null && imageHandlerThread.isAlive()){
            return;
        }

        activity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);

        imageHandlerThread = new ImageHandlerThread(screenSize);
        imageHandlerThread.start();
    }

    public final void stopHandlerThread(){
        Timber.d("andrsdk-105 stopHandlerThread");
        if(imageHandlerThread != null){
            // quitSafely lets already-queued frame tasks finish, and join waits for them before the
            // reader is closed below. The field keeps the dead thread, and timer ticks skip it
            // through isAlive().
            imageHandlerThread.quitSafely();
            try {
                imageHandlerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Stopping the projection and nulling it lets requestScreenCapture ask again. The reader
        // and virtual display are freed only after the thread has drained its queued frame tasks.
        if(mediaProjection != null){
            mediaProjection.stop();
            releaseDisplayResources();
            mediaProjection = null;
        }
    }

    public final void startFrameTimer() {
        startHandlerThread();
        // Any earlier timer is cancelled first, so only one 80 ms schedule runs.
        cancelFrameTimer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Fields are copied into locals because this runs on the Timer thread while the
                // main thread may null or replace them.
                ImageHandlerThread localImageHandlerThread = imageHandlerThread;
                if (localImageHandlerThread == null) {
                    return;
                }
                final ImageReader readerCopy = imageReader;

                final ZebraHud zebraLocal = zebraHud;
                // Ticks before a projection grant, or after the thread quits, post nothing.
                if(localImageHandlerThread.isAlive() && readerCopy != null){
                    Handler handler = localImageHandlerThread.handler;
                    if(handler != null){
                        Runnable task = new ImageFrameTask(localImageHandlerThread, readerCopy, zebraLocal);
                        handler.post(task);
                    }
                }
            }
        };
        timer = new Timer();
        // The first tick runs immediately, then every 80 ms, which is about 12 ticks a second.
        timer.schedule(timerTask, 0, 80);
    }

    public final void cancelFrameTimer() {
        if (timer != null && imageHandlerThread != null) {
            // A cancelled Timer cannot be rescheduled, which is why startFrameTimer always builds
            // a new one.
            timer.cancel();
        }
    }
}
