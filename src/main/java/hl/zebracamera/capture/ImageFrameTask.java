/*
 * Copies the newest frame from an ImageReader into an ARGB_8888 bitmap and pushes it to the
 * ZebraHud display. State shared with an ImageHandlerThread is read and written here. Each run
 * checks that thread's processing flag and handler, sets the flag while it works, stores the
 * resulting bitmap or null on the thread, and clears the flag at the end. A run that finds the
 * flag set or the handler still null does nothing, so that frame is skipped.
 */
package hl.zebracamera.capture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;

import com.symbol.zebrahud.ZebraHud;

import java.nio.Buffer;

import timber.log.Timber;

public class ImageFrameTask implements Runnable {
    public final ImageHandlerThread thread;
    public final ImageReader imageReader;
    public final ZebraHud hud;

    public ImageFrameTask(ImageHandlerThread T, ImageReader R, ZebraHud h) {
        thread = T;
        imageReader = R;
        hud = h;
    }


    @Override
    public void run() {
        if (!thread.processing.get() && thread.handler != null) {
            thread.processing.set(true);

            Bitmap bitmap = null;

            Image image = imageReader.acquireLatestImage();

            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                // Rewinding makes the copy start from the first byte of the plane.
                Buffer buffer = ((Buffer) planes[0].getBuffer()).rewind();
                final int pixelStride = planes[0].getPixelStride();
                final int rowStride = planes[0].getRowStride();
                Point size = thread.size;
                // Example: width 640, pixel stride 4 and row stride 2624 give padding 2624 - 2560
                // = 64 bytes, so bitmapWidth = 640 + 64/4 = 656.
                final int rowPadding = rowStride - pixelStride * size.x;

                // Guards the division by pixelStride when bitmapWidth is computed.
                if (pixelStride > 0) {
                    // the row padding is taken in as extra pixels so the whole buffer fits the bitmap
                    int bitmapWidth = size.x + rowPadding / pixelStride;
                    int bitmapHeight = size.y;

                    try {
                        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, ImageHandlerThread.bitmapConfig);
                        bitmap.copyPixelsFromBuffer(buffer);
                    } catch (RuntimeException e) {
                        Timber.e(e, "Frame copy failed");
                        bitmap = null;
                    } finally {
                        // Closing in finally returns the image to the reader whether the copy
                        // succeeded or threw.
                        image.close();
                    }
                }
            }

            // Always overwritten, so it is null when no frame was available or the copy failed.
            thread.bitmap = bitmap;

            if (thread.bitmap != null) {
                try {
                    hud.showImage(thread.bitmap);
                } catch (Exception e) {
                    // Display errors are only logged, so the processing flag is still cleared
                    // afterwards.
                    Timber.e(e, "andrsdk-105 DEAD OBJECT EXCEPTION");
                }
            }

            thread.processing.set(false);
        }
    }
}
