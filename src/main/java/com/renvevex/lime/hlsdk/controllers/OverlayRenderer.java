/*
 * Each frame takes two steps through two buffer rings. updateBitmaps first decodes the newest I420
 * frame of the receiver's stream into leftBitmap, then decodes the newest NV21 camera frame into
 * localBitmap and blends the two into rightBitmap. display then hands both bitmaps to the views.
 * The order matters because the blend in updateRight uses the leftBitmap decoded just before. Each
 * side keeps the time stamp of the last frame it took and passes it to getReadBuffer on the next
 * read.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;

/**
 * Shows the receiver's video alone on the left, and on the right the same video with the local
 * camera's frame added onto it, so a hand held before a dark background appears on the receiver's
 * scene.
 */
public class OverlayRenderer extends DualStreamRenderer {
    /**
     * The newest camera frame. It is passed back to decodeFrameInto on every frame and is never
     * shown itself, only blended into rightBitmap.
     */
    private Bitmap localBitmap;

    public OverlayRenderer(int leftViewId, int rightViewId) {
        super(leftViewId, rightViewId);
    }

    /**
     * Without a receiver this throws NullPointerException, which attachToView treats as having no
     * receiver stream.
     */
    @Override
    public void setup(StateRenderData renderData) {
        leftRing = BufferManager.getInstance().getI420Ring(renderData.getReceiver().getStreamId());
        rightRing = BufferManager.getInstance().getNv21Ring();
    }

    @Override
    public void updateLeft(BufferRing bufferRing) {
        if (bufferRing != null) {
            BufferHandle bufferHandle = bufferRing.getReadBuffer(leftTimestamp);
            // Only I420 frames are decoded on this side. The frame's time stamp is copied into
            // leftTimestamp before the handle is released, and the next getReadBuffer call
            // receives it.
            if (bufferHandle != null && bufferHandle.getBuffer().getImageType().equals(Buffer.ImageEnum.I420)) {
                leftBitmap = decodeFrame(bufferHandle, leftBitmap);
                leftTimestamp = bufferHandle.getBuffer().getTimeStamp();
                bufferHandle.release();
            }
        }
    }

    @Override
    public void updateRight(BufferRing bufferRing) {
        if (bufferRing != null) {
            BufferHandle bufferHandle = bufferRing.getReadBuffer(rightTimestamp);
            if (bufferHandle != null && bufferHandle.getBuffer().getImageType().equals(Buffer.ImageEnum.NV21)) {
                localBitmap = decodeFrameInto(bufferHandle, localBitmap);
                rightTimestamp = bufferHandle.getBuffer().getTimeStamp();
                bufferHandle.release();
            }
        }
        // The blend runs even when no new camera frame came in, so rightBitmap follows every new
        // receiver frame. Until both sides have delivered one frame, rightBitmap keeps its old
        // value.
        if (leftBitmap != null && localBitmap != null) {
            rightBitmap = merge(leftBitmap, localBitmap);
        }
    }

    /**
     * Copies the receiver frame into a new mutable ARGB_8888 bitmap, so the receiver bitmap itself
     * is never changed. The camera frame is stretched without filtering to exactly that size, so
     * 640x480 over 1280x720 is stretched, not cropped. blendScript's forEachAdd then combines the
     * two, and both allocations are destroyed on every call.
     */
    private Bitmap merge(Bitmap receiver, Bitmap local) {
        Bitmap merged = receiver.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap overlay = Bitmap.createScaledBitmap(local, merged.getWidth(), merged.getHeight(), false);
        Allocation src = Allocation.createFromBitmap(renderScript, overlay);
        Allocation dst = Allocation.createFromBitmap(renderScript, merged);
        blendScript.forEachAdd(src, dst);
        dst.copyTo(merged);
        src.destroy();
        dst.destroy();
        return merged;
    }

    @Override
    public void display() {
        leftView.setImageBitmap(leftBitmap);
        rightView.setImageBitmap(rightBitmap);
    }

    @Override
    public void updateBitmaps() {
        updateLeft(leftRing);
        updateRight(rightRing);
    }
}
