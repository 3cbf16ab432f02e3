/*
 * Checks the frame rings with plain Buffer objects, and the shared BufferManager's ARGB ring for
 * photos and blackout frames. Writers take a slot, fill it and release it. Readers ask for a frame
 * newer than the last timestamp they saw and hold it until release.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** S13: the frame rings between the cameras, the network and the renderer (no GL involved). */
@RunWith(RobolectricTestRunner.class)
public class BufferRingTest {

    @After
    public void dropTheRings() {
        // BufferManager keeps one static instance; clearing it makes the next getInstance build
        // fresh rings.
        ReflectionHelpers.setStaticField(BufferManager.class, "instance", null);
    }

    /**
     * Releasing the write handle makes the frame readable. The Buffer itself is returned, so tests
     * can compare slots by identity.
     */
    private static Buffer write(BufferRing ring, int width) {
        BufferHandle handle = ring.getWriteBuffer();
        handle.getBuffer().setDimensions(width, 2, Buffer.ImageEnum.NV21);
        handle.release();
        return handle.getBuffer();
    }

    @Test
    public void aReaderGetsOnlyTheNewestFrameOnceAndAFrameItHoldsIsNotOverwritten() {
        BufferRing ring = new BufferRing(3, "local");
        assertNull(ring.getReadBuffer(-1));

        Buffer first = write(ring, 1);
        BufferHandle reading = ring.getReadBuffer(-1);
        assertSame(first, reading.getBuffer());
        // Asking with the timestamp just read yields null, because nothing newer exists.
        assertNull(ring.getReadBuffer(first.getTimeStamp()));

        // while the reader holds the first frame, writers take the other two slots in turn
        write(ring, 2);
        Buffer third = write(ring, 3);
        Buffer fourth = write(ring, 4);
        // With the first slot held, writes 2, 3 and 4 cycle through the two free slots. Frame 4
        // therefore reuses frame 2's slot and never the held one.
        assertNotSame(first, fourth);
        BufferHandle newest = ring.getReadBuffer(third.getTimeStamp());
        assertSame(fourth, newest.getBuffer());
        newest.release();
        reading.release();

        // the newest frame and a held one leave a two-slot ring no slot until the reader lets go
        BufferRing photos = new BufferRing(2, "argb");
        write(photos, 1);
        BufferHandle held = photos.getReadBuffer(-1);
        write(photos, 2);
        assertNull(photos.getWriteBuffer());
        held.release();
        // The slot handed out is the one just released, because the other still holds the newest
        // frame.
        assertSame(held.getBuffer(), photos.getWriteBuffer().getBuffer());
    }

    @Test
    public void thePhotoRingKeepsThePixelsAsARGBAndABlackoutReplacesThem() {
        BufferManager buffers = BufferManager.getInstance();
        Bitmap photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff336699);

        buffers.writeARGBToRing(photo, 0);
        BufferHandle shown = buffers.getArgbRing().getReadBuffer(-1);
        assertEquals(3, shown.getBuffer().getWidth());
        assertEquals(2, shown.getBuffer().getHeight());
        // Pixel 5 is the last of the 3x2 image at 4 bytes each, so byte offset 20 checks that the
        // colour survived the ring.
        assertEquals(0xff336699, shown.getBufferData().getInt(5 * 4));
        shown.release();

        buffers.blackoutBuffer(Buffer.ImageEnum.ARGB);
        BufferHandle black = buffers.getArgbRing().getReadBuffer(-1);
        // The blackout frame has its own width, 128, not the photo's 3, and its first pixel is all
        // zero.
        assertEquals(128, black.getBuffer().getWidth());
        assertEquals(0, black.getBufferData().getInt(0));
    }
}
