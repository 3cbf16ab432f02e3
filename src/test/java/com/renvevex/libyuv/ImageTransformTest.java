/*
 * Checks that ImageTransform.scaleYuv halves a 4x4 NV21 frame to 2x2 in direct buffers and returns
 * 0.
 */
package com.renvevex.libyuv;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S13 publishing: PublisherCapturer scales NV21 frames through the native library "yuv". */
@RunWith(RobolectricTestRunner.class)
public class ImageTransformTest {

    @Test
    public void scalesAnNv21FrameToHalfSize() {
        ByteBuffer in = ByteBuffer.allocateDirect(4 * 4 * 3 / 2);
        // Each 2x2 luma block holds one value, so the scaled luma is 10, 50, 90 and 130 whatever
        // the filter.
        byte[] luma = {10, 10, 50, 50, 10, 10, 50, 50, 90, 90, (byte) 130, (byte) 130, 90, 90, (byte) 130, (byte) 130};
        in.put(luma);
        // Four interleaved chroma pairs fill the 2x2 chroma plane, giving 16 + 8 = 24 bytes; the
        // output holds 4 + 2.
        for (int i = 0; i < 4; i++) {
            in.put((byte) 200).put((byte) 60);
        }
        ByteBuffer out = ByteBuffer.allocateDirect(2 * 2 * 3 / 2);

        assertEquals(0, ImageTransform.scaleYuv(in, 4, 4, out, 2, 2));

        int[] expected = {10, 50, 90, 130, 200, 60};
        for (int i = 0; i < expected.length; i++) {
            // The & 0xff mask reads the bytes as unsigned, since 130 and 200 exceed the range of a
            // signed byte.
            assertEquals("byte " + i, expected[i], out.get(i) & 0xff);
        }
    }
}
