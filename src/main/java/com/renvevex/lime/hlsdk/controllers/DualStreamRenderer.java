/*
 * Turns two streams of raw video frames into bitmaps for a pair of image views and keeps them
 * refreshed. attachToView finds the two views, registers for bus events and binds the streams
 * through the subclass's setup. It then starts a thread that, every 75 ms while the view is
 * attached, calls updateBitmaps off the main thread and posts display to the view's handler.
 * decodeFrame copies a frame into a reused scratch buffer, encodes it as NV21 to JPEG and decodes
 * it back at a quarter of each side. The bus handlers re-run setup when sharing, stream or photo
 * state changes.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlend;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.views.InCallBigButton;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class DualStreamRenderer {

    /**
     * Reused copy target for decodeFrame, grown only when an incoming frame's limit exceeds its
     * own, and of the same direct or heap kind as the source.
     */
    private ByteBuffer scratchBuffer;
    public Bitmap leftBitmap;
    public AppCompatImageView leftView;
    public BufferRing leftRing;
    public Bitmap rightBitmap;
    public AppCompatImageView rightView;
    public BufferRing rightRing;
    /**
     * Timestamp of the last frame decoded for each side, handed to the ring's getReadBuffer; both
     * start at 0.
     */
    public long leftTimestamp = 0;
    public long rightTimestamp = 0;
    public final int leftViewId;
    public final int rightViewId;
    public byte[] yuvBytes;
    public YuvImage yuvImage;
    /**
     * decodeOptions and jpegBuffer are shared by every decode, so each call overwrites inBitmap
     * and empties the stream.
     */
    public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();
    public RenderScript renderScript;
    public ScriptIntrinsicBlend blendScript;
    public boolean reservedFlag;
    public int reservedInt1;
    public int reservedInt2;
    public int reservedInt3;
    public int reservedInt4;

    /**
     * The ids are kept for attachToView, which uses them to find the two buttons.
     */
    public DualStreamRenderer(int leftViewId, int rightViewId) {
        Timber.d("andrsdk-111 it's being created");
        this.leftViewId = leftViewId;
        this.rightViewId = rightViewId;
    }

    public abstract void updateRight(BufferRing buffer);

    public abstract void updateLeft(BufferRing buffer);

    public abstract void setup(StateRenderData stateRenderData);

    public abstract void display();

    public abstract void updateBitmaps();

    @Subscribe
    public void onDocumentSharingResourceReady(DocSharingResourceReadyEvent event) {
        Timber.d("andrsdk-83 onDocumentSharingResourceReady");
        StateRenderData renderData = HLGssVideoManager.getInstance().getStateRenderData();
        setup(renderData);
    }

    @Subscribe
    public void onParticipantStreamIdChanged(ParticipantStreamChangedEvent event) {
        StateRenderData renderData = HLGssVideoManager.getInstance().getStateRenderData();
        setup(renderData);
    }

    @Subscribe
    public void onPhotoResourceEvent(final PhotoResourceEvent event) {
        Timber.d("andrsdk-87 onPhotoResourceEvent %s", event.getUsePhotoState());
        // Only photo states 0 and 5 rebind the streams; any other state is logged and otherwise
        // ignored.
        if (event.getUsePhotoState() == 0 || event.getUsePhotoState() == 5) {
            StateRenderData renderData = HLGssVideoManager.getInstance().getStateRenderData();
            setup(renderData);
        }
    }

    /**
     * The chroma buffer is sized width*height/2 (153600 bytes for 640x480). It is reallocated only
     * when the frame size changes. The decode reuses inBitmap's memory when that bitmap is large
     * enough.
     */
    public Bitmap decodeFrame(BufferHandle bufferHandle, Bitmap inBitmap) {
        ByteBuffer byteBuffer = bufferHandle.getBufferData();
        int width = bufferHandle.getBuffer().getWidth();
        int height = bufferHandle.getBuffer().getHeight();

        // From here on byteBuffer is the scratch copy, not the handle's own buffer.
        byteBuffer = copyToScratch(byteBuffer);

        if (yuvBytes == null || yuvBytes.length != width * height / 2) {
            yuvBytes = new byte[width * height / 2];
        }
        // Fills yuvBytes from the scratch copy; the encode below reads the scratch buffer itself.
        BitmapUtils.getInstance().interleaveChromaInto(byteBuffer, yuvBytes, width, height);
        return toBitmap(byteBuffer, inBitmap, width, height);
    }

    /**
     * Unlike decodeFrame, decodes the handle's buffer in place, with no scratch copy or chroma
     * step.
     */
    public Bitmap decodeFrameInto(BufferHandle bufferHandle, Bitmap bitmap) {
        ByteBuffer byteBuffer = bufferHandle.getBufferData();
        int width = bufferHandle.getBuffer().getWidth();
        int height = bufferHandle.getBuffer().getHeight();
        return toBitmap(byteBuffer, bitmap, width, height);
    }

    public Bitmap toBitmap(ByteBuffer byteBuffer, Bitmap inBitmap, int width, int height) {
        // Wraps the buffer's backing array as NV21 with default row strides, so the array must
        // hold the whole frame from index 0.
        yuvImage = new YuvImage(byteBuffer.array(), ImageFormat.NV21, width, height, null);

        Rect rect = new Rect(0, 0, width, height);

        // Quality 50 keeps the intermediate JPEG small; it only feeds the decode below.
        yuvImage.compressToJpeg(rect, 50, jpegBuffer);
        byte[] jpegData = jpegBuffer.toByteArray();
        // Reuse the given bitmap only when it can hold the quarter-size decode
        if (inBitmap != null && inBitmap.getHeight() >= height / 4 && inBitmap.getWidth() >= width / 4) {
            decodeOptions.inBitmap = inBitmap;
        } else {
            Timber.d("andrsdk-84 not reusing myBitmap");
            decodeOptions.inBitmap = null;
        }

        // Sample size 4 shrinks each side by four, e.g. 640x480 decodes to 160x120, which is why
        // the reuse check compares against width/4 and height/4; a mutable result can be passed
        // back as inBitmap on the next frame.
        decodeOptions.inSampleSize = 4;
        decodeOptions.inMutable = true;
        // Emptied after the bytes are copied out, so the next compress starts fresh instead of
        // appending.
        jpegBuffer.reset();
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, decodeOptions);
    }

    /**
     * Undoes the bus registration made in attachToView.
     */
    public void unregister2() {
        EventBus.getDefault().unregister(this);
    }

    public void attachToView(View mydom) {
        Timber.d("andrsdk-111 onAttachedToWindow");
        // Both ids must resolve to InCallBigButton views; their inner image views receive the
        // bitmaps.
        InCallBigButton addRecipleButton = mydom.findViewById(leftViewId);
        leftView = addRecipleButton.getImageView();

        InCallBigButton reviewRecipleButton = mydom.findViewById(rightViewId);
        rightView = reviewRecipleButton.getImageView();


        // In the layout editor only a 640x480 green placeholder is put on the right view, and no
        // registration, setup or refresh thread happens.
        if (mydom.isInEditMode()) {
            Bitmap myBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            myBitmap.eraseColor(Color.GREEN);

            rightView.setImageBitmap(myBitmap);

            return;
        }

        // Registration comes before setup, so the bus handlers can call setup from this point on.
        EventBus.getDefault().register(this);

        Timber.d("andrsdk-111 start");
        try {
            StateRenderData renderData = HLGssVideoManager.getInstance().getStateRenderData();
            setup(renderData);

        } catch (NullPointerException e) {
            // A NullPointerException from reading the state data or from setup is taken to mean no
            // receiver stream: the receiver-only control is clicked and neither RenderScript nor
            // the refresh thread is started.
            Timber.e(e, "andrsdk-111 No receiver stream found");
            View receiver = mydom.findViewById(R.id.receiver_only_container);
            receiver.callOnClick();
            return;
        }
        // RenderScript and the blend intrinsic are created only once setup has succeeded.
        renderScript = RenderScript.create(mydom.getContext());
        blendScript = ScriptIntrinsicBlend.create(renderScript, Element.U8_4(renderScript));

        final View view = mydom;


        // Refreshes the bitmaps in the background and posts them to the views while attached
        Thread animationThread = new Thread() {
            @Override
            public void run() {
                Timber.d("andrsdk-83 run on thread");
                while (view.isAttachedToWindow()) {

                    try {
                        // The 75 ms pause allows at most about 13 refreshes a second, fewer once
                        // decode time is added.
                        Thread.sleep(75);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Decoding runs on this background thread; only display is posted to the main
                    // thread.
                    updateBitmaps();

                    try {
                        // getHandler returns null once the view is detached; the resulting
                        // NullPointerException is ignored and the loop test then ends the thread.
                        view.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                display();
                            }
                        });
                    } catch (NullPointerException e) {
                    }

                }
                Timber.d("andrsdk-83 END THREAD");
            }

        };

        animationThread.start();
    }

    /**
     * Copies all of the source into scratchBuffer and returns it with position 0 and limit at
     * capacity.
     */
    private ByteBuffer copyToScratch(ByteBuffer byteBuffer) {
        if (scratchBuffer == null || scratchBuffer.limit() < byteBuffer.limit()) {
            scratchBuffer = byteBuffer.isDirect() ? ByteBuffer.allocateDirect(byteBuffer.capacity()) : ByteBuffer.allocate(byteBuffer.capacity()) ;
        }
        ((Buffer) byteBuffer).clear();
        ((Buffer) scratchBuffer).clear();

        // Both buffers were cleared first so the copy runs from index 0 of each; the clears after
        // it leave the source and the result readable from the start again.
        scratchBuffer.put(byteBuffer);
        ((Buffer) byteBuffer).clear();
        ((Buffer) scratchBuffer).clear();

        return scratchBuffer;
    }
}
