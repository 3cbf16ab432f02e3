/*
 * Byte helpers: a range copy that pads with zeros past the source end, and a signed byte
 * comparison.
 */
package com.renvevex.libballyhooj.utils;

public class ByteUtils {

    public static class ByteArrays {
        public static byte[] copyOfRange(byte[] src, int start, int end) {
            if (start > end) throw new IllegalArgumentException();
            int len = src.length;
            if (start < 0 || start > len) throw new ArrayIndexOutOfBoundsException();
            int len2 = end - start;
            // For example, with a src of length 4, start 2 and end 6, dest holds 4 bytes: two
            // copied and two left zero.
            int copylen = Math.min(len2, len - start);
            byte[] dest = new byte[len2];
            System.arraycopy(src, start, dest, 0, copylen);
            return dest;
        }
    }

    public static class ByteComparator {
        public static int compare(byte x, byte y) {
            return (x > y) ? 1 : ((x < y) ? -1 : 0);
        }
    }
}
