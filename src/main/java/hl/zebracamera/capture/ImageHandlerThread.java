/*
 * A HandlerThread that backs a Handler with its Looper. It also holds the state ImageFrameTask
 * shares: frame size, last bitmap and a processing flag. The handler stays null until
 * onLooperPrepared runs on the started thread.
 */
package hl.zebracamera.capture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ImageHandlerThread extends HandlerThread {
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    public Handler handler;
    public Bitmap bitmap;
    public AtomicBoolean processing = new AtomicBoolean(false);
    public Point size = new Point(0, 0);

    public ImageHandlerThread(Point size) {
        super("push_image_handler_thread");
        this.size = size;
    }

    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        // Created only here, after the looper exists, so the handler is usable only after start().
        handler = new Handler(getLooper());
    }

    @Override
    public boolean quitSafely() {
        Timber.d("andrsdk-105 quitSafely");
        // The flag is reset before quitting so it is not left true.
        processing.set(false);

        return super.quitSafely();
    }
}
