/*
 * Holds one image frame in a direct byte buffer, together with its size, pixel format, timestamp
 * and read/write lock counters. setDimensions sets the format first, which fixes the bytes per
 * pixel, and then sizes the storage. It reuses the storage when the byte count is unchanged and
 * otherwise tries to free the old direct buffer through its cleaner. Readers get duplicates that
 * share the same bytes, and the lock counters only count; nothing here blocks on them.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class Buffer
{
    /* ===========================================================================*/
    // region *** Public declarations ***
    /* ===========================================================================*/

    public enum ImageEnum
    {
        ARGB,
        NV21,
        I420
    }

    // endregion

    /* ===========================================================================*/
    // region *** Private members ***
    /* ===========================================================================*/

    private ByteBuffer data = null;
    private int width = 0;
    private int height = 0;
    private int bytesPerPixel = 0;
    /**
     * Byte count of data, which allocate compares to decide whether the storage can be reused.
     */
    private int allocatedSize;
    public boolean ready = false;
    public boolean pinned = false;
    public boolean mirrorX = false;
    public boolean mirrorY = false;
    private int id = 0;
    private long timeStamp = 0;
    /**
     * Raised and lowered by lockRead/unlockRead and lockWrite/unlockWrite; locked() is true while
     * either counter is non-zero.
     */
    private int readLocks = 0;
    private int writeLocks = 0;
    private ImageEnum imageType;

    public byte[] metadata = null;
    public ARMetaData arMetaData = null;

    // endregion

    /* ===========================================================================*/
    // region *** Private methods ***
    /* ===========================================================================*/

    private void updateTimestamp()
    {
        // nanoTime is monotonic, so these timestamps can only be compared with each other, not
        // with wall-clock time.
        timeStamp = System.nanoTime();
    }

    private void allocate(int size)
    {
        // Reallocates only on first use or a size change; for example, two 640x480 ARGB frames in
        // a row reuse the same 1,228,800 bytes.
        if (data == null || size != allocatedSize) {
            if (data != null && data.isDirect()) {
                freeDirectBuffer(data);
            }

            data = ByteBuffer.allocateDirect(size);
        }

        // The position is reset even when the storage is reused, so writes start at the beginning.
        data.position(0);
        allocatedSize = size;
    }

    private void applyImageType(ImageEnum imageType)
    {
        this.imageType = imageType;

        switch (this.imageType)
        {
            case ARGB:
                bytesPerPixel = 4;
                break;

            case NV21:
            case I420:
                // NV21 and I420 reserve 2 bytes per pixel, so a 640x480 frame gets 614,400 bytes.
                bytesPerPixel= 2; //1.5
                break;
        }
    }

    private void freeDirectBuffer(ByteBuffer buffer)
    {
        try {
            // Looks up a cleaner through reflection; if the method or its clean method is absent
            // or inaccessible, the exception is swallowed and the old buffer is left to the
            // garbage collector.
            Method cleanerMethod = buffer.getClass().getMethod("cleaner");

            if (cleanerMethod != null) {
                Object cleaner = cleanerMethod.invoke(buffer);
                if (cleaner != null) {
                    Method clean = cleaner.getClass().getMethod("clean");
                    if (clean != null) {
                        clean.invoke(cleaner);
                    }
                }
            }
        } catch( Exception ex ) {
            // Fails to release
        }
    }

    // endregion

    /* ===========================================================================*/
    // region *** Class Constructor ***
    /* ===========================================================================*/

    public Buffer(int id)
    {
        this.id = id;
        imageType = ImageEnum.ARGB;
        width = 800;
        height = 600;
        // The default storage is 800*600*3 = 1,440,000 bytes, while ARGB through setDimensions
        // uses 4 bytes per pixel, so the first ARGB setDimensions at 800x600 reallocates.
        bytesPerPixel = 3;
        allocate(width * height * bytesPerPixel);
    }

    // endregion

    /* ===========================================================================*/
    // region *** Public methods ***
    /* ===========================================================================*/

    public ByteBuffer getData() {
        // The duplicate shares content but has its own position and limit, so callers cannot move
        // the position that other callers see.
        ByteBuffer duplicate = data.duplicate();
        duplicate.position(0);
        return duplicate;
    }
    public int getHeight() {
        return height;
    }
    public int getId() {
        return id;
    }
    public ImageEnum getImageType() {
        return imageType;
    }
    public long getTimeStamp() { return timeStamp; }
    public int getWidth() {
        return width;
    }
    public void lockRead() {
        synchronized(this) {
            ++readLocks;
        }
    }
    public void lockWrite() {
        synchronized(this) {
            ++writeLocks;
        }
    }
    public synchronized boolean locked() { return (readLocks != 0) || (writeLocks != 0); }
    public void setDimensions(int width, int height, ImageEnum imageType)
    {
        // The format is applied first because allocate needs the new bytesPerPixel.
        applyImageType(imageType);
        this.width = width;
        this.height = height;
        allocate(this.width * this.height * bytesPerPixel);
        updateTimestamp();
    }
    public void unlockRead() {
        synchronized(this) {
            --readLocks;
        }
    }
    public void unlockWrite() {
        synchronized(this) {
            --writeLocks;
        }
    }

    // endregion
}
