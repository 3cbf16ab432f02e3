/*
 * Flips an NV21 frame vertically by copying rows in reverse order into dest, starting at
 * frameOffset in the source. The height Y rows come first, then height/2 chroma rows placed after
 * the Y plane, also reversed.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public class NV21Image {

    public static void invert(byte[] nv21, int frameOffset, int width, int height, byte[] dest) {
        int srcPos = frameOffset;
        int destPos = 0;
        for(int i=0; i<height; i++) {
            System.arraycopy(nv21, srcPos, dest, destPos + (height-i-1)*width, width);
            srcPos += width;
        }
        for(int i=0; i<height/2; i++) {
            System.arraycopy(nv21, srcPos, dest, destPos + (height/2+height-i-1)*width, width);
            srcPos += width;
        }
    }
}
