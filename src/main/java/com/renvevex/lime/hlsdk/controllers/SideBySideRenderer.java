/*
 * Shows two remote participants' streams side by side, one left and one right. setup chooses the
 * participants and binds their I420 rings from BufferManager. updateBitmaps, run on the refresh
 * thread, pulls a frame from each ring and decodes it, and display, posted to the main thread,
 * hands the bitmaps to the views.
 */
package com.renvevex.lime.hlsdk.controllers;

import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData.RenderParticipant;

import timber.log.Timber;

public class SideBySideRenderer extends DualStreamRenderer {

    /**
     * Setting either flag to false stops display from touching that view, which keeps its last
     * image.
     */
    public boolean leftEnabled = true;
    public boolean rightEnabled = true;

    public SideBySideRenderer(int leftViewId, int rightViewId) {
        super(leftViewId, rightViewId);
    }

    @Override
    public void updateLeft(BufferRing usePhotoRing) {
        if (usePhotoRing != null) {
            String bufferName = usePhotoRing.getName();
            Timber.d("andrsdk-111>>> update left bitmap from ring: %s", bufferName);
            // Passing the last decoded timestamp lets the ring choose which frame to return; a
            // null handle leaves the bitmap as it was.
            BufferHandle bufferHandle = usePhotoRing.getReadBuffer(leftTimestamp);
            // Only I420 frames are decoded, and the handle is released once its data has been
            // decoded and its timestamp read.
            if (bufferHandle != null && bufferHandle.getBuffer().getImageType().equals(Buffer.ImageEnum.I420)) {
                Timber.d("andrsdk-111>>> updating the left bitmap");
                leftBitmap = decodeFrame(bufferHandle, leftBitmap);
                leftTimestamp = bufferHandle.getBuffer().getTimeStamp();
                bufferHandle.release();
            }
        }
    }

    @Override
    public void setup(StateRenderData renderData) {
        Timber.d("andrsdk-111 setup: %s", renderData);

        // First remote participant goes left, the last remaining one goes right
        RenderParticipant leftRender = null;
        RenderParticipant rightRender = null;
        // With remote participants A, B and C after the local one is skipped, A goes left and C
        // right, since B is overwritten.
        for (RenderParticipant renderParticipant : renderData.getRenderParticipantList()) {
                    if (!renderParticipant.getId().equals(renderData.getLocalRenderParticipant().getId())) {
                        if (leftRender == null) {
                            leftRender = renderParticipant;
                        } else {
                            rightRender = renderParticipant;
                        }
                    }
        }

        // Fewer than two remote participants throws IllegalStateException, which the
        // NullPointerException catch in attachToView does not handle.
        if (leftRender == null || rightRender == null) {
            throw new IllegalStateException("andrsdk-111 gotta have two of these");
        }
        Timber.d("andrsdk-111>>> set right buffer with stream: %s", rightRender.getStreamId());
        // updateLeft and updateRight skip a null ring, so a missing ring leaves that side undrawn.
        rightRing = BufferManager.getInstance().getI420Ring(rightRender.getStreamId());


        Timber.d("andrsdk-111>>> set left buffer with stream: %s", leftRender.getStreamId());
        leftRing = BufferManager.getInstance().getI420Ring(leftRender.getStreamId());

    }


    @Override
    public void display() {
        // Runs on the main thread; the bitmap fields it reads are written by updateBitmaps on the
        // refresh thread.
        if (leftEnabled) {
            Timber.d("andrsdk-111>>> setting the left bitmap");
            leftView.setImageBitmap(leftBitmap);
        }
        if (rightEnabled) {
            rightView.setImageBitmap(rightBitmap);
        }
    }



    @Override
    public void updateRight(BufferRing bufferRing) {
        if (bufferRing != null) {
            BufferHandle bufferHandle = bufferRing.getReadBuffer(rightTimestamp);
            if (bufferHandle != null && bufferHandle.getBuffer().getImageType().equals(Buffer.ImageEnum.I420)) {
                rightBitmap = decodeFrame(bufferHandle, rightBitmap);
                Timber.d("andrsdk-111 set right view timestamp");
                rightTimestamp = bufferHandle.getBuffer().getTimeStamp();
                bufferHandle.release();
            }
        }
    }

    @Override
    public void updateBitmaps() {
        Timber.d("andrsdk-111 updateBitmaps");
        // Right is refreshed before left on each tick.
        updateRight(rightRing);
        updateLeft(leftRing);
    }

}
