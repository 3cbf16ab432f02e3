/*
 * Process-wide singleton that moves video frames into fixed-size BufferRings and hands them to
 * Renderables. Writers take a write handle from a ring, fill its data, set dimensions and mirror
 * flags, and release it. These writers are local camera NV21 arrays or YUV_420_888 images,
 * per-stream remote I420 frames, ARGB overlay bitmaps, and synthetic 128x128 black frames. Readers
 * call readFromRing or updateRemoteRenderable, which fetch a buffer newer than the renderable's
 * timestamp and pass it through renderFromHandle. Remote rings exist only between addRemoteBuffer
 * and removeRemoteBuffer for a stream id, and reads or writes for unknown ids are dropped.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.Image;

import com.opentok.android.BaseVideoRenderer;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class BufferManager {
    /**
     * Three buffers for local camera frames, written by writeNV21ToRing and
     * writeYUV420ImageToLocalRing.
     */
    private BufferRing nv21Ring = new BufferRing(3, "local");
    /**
     * One three-buffer ring per remote stream id, holding I420 frames.
     */
    private Map<String, BufferRing> remoteRings = new HashMap<>();
    /**
     * Two buffers for overlay bitmaps written by writeARGBToRing.
     */
    private BufferRing argbRing = new BufferRing(2, "argb");
    /**
     * Only handed out through getArRing; no method in this class writes to it.
     */
    private BufferRing arRing = new BufferRing(3, "ar");

	private static BufferManager instance;
	/**
	 * Synchronized so two concurrent first calls cannot each create an instance.
	 */
	public static synchronized BufferManager getInstance() {
		if (instance == null)
			instance = new BufferManager();
		return instance;
	}

    private BufferManager() {
    }

    /**
     * Replaces any existing ring for the same id, discarding its buffers.
     */
    public void addRemoteBuffer(String streamId) {
        remoteRings.put(streamId, new BufferRing(3, "remote:"+streamId));
    }

    /**
     * Writes one 128x128 black frame into the local NV21 ring or the ARGB ring so readers show
     * black. I420 is skipped because remote rings are blacked out per stream by
     * blackoutRemoteBuffers. If every slot is locked or current, nothing is written.
     */
    public void blackoutBuffer(Buffer.ImageEnum imageType) {
        if (imageType == null) {
            Timber.w("blackoutBuffer with null imageType");
            return;
        }

        //TODO: create a helper for the following to avoid duplicated code in these blackout functions
        BufferRing ring;
        byte[] bytes = null;
        switch (imageType) {
            case NV21:
                ring = nv21Ring;
                bytes = createBlackYuvBytes();
                break;
            case ARGB:
                ring = argbRing;
                bytes = createBlackArgbBytes();
                break;
            case I420:
            default:
                return;
        }

        BufferHandle dest = ring.getWriteBuffer();
        if (dest != null) {
            // Dimensions come from the fixed 128x128 size, matching the byte arrays built below.
            dest.getBuffer().setDimensions(frameWidth, frameHeight, imageType);
            ByteBuffer destBuffer = dest.getBufferData();
            // The position is reset so the bytes land at offset 0, and the rewind afterwards
            // leaves the data readable from the start.
            destBuffer.position(0);
            destBuffer.put(bytes);
            destBuffer.rewind();
            dest.release();
        }
    }

    /**
     * Builds the black YUV bytes once and writes them into every remote ring, tagged I420 at
     * 128x128.
     */
    public void blackoutRemoteBuffers() {
        byte[] bytes = createBlackYuvBytes();
        for (BufferRing ring : remoteRings.values()) {
            BufferHandle dest = ring.getWriteBuffer();
            if (dest != null) {
                dest.getBuffer().setDimensions(frameWidth, frameHeight, Buffer.ImageEnum.I420);
                ByteBuffer destBuffer = dest.getBufferData();
                destBuffer.position(0);
                destBuffer.put(bytes);
                destBuffer.rewind();
                dest.release();
            }
        }
    }

    public BufferRing getArRing() {
        return arRing;
    }

    public BufferRing getArgbRing() {
        return argbRing;
    }

    /**
     * Returns null for a stream id that was never added or has been removed.
     */
    public BufferRing getI420Ring(String streamId) {
        return remoteRings.get(streamId);
    }

    public BufferRing getNv21Ring() {
        return nv21Ring;
    }

    /**
     * Size of the synthetic black frames only; real frames carry their own dimensions.
     */
    private final int frameWidth = 128;
    private final int frameHeight = 128;

    private byte[] createBlackArgbBytes() {
        // 128*128*4 = 65,536 bytes, zero in every channel including alpha.
        byte[] argbBuffer = new byte[frameWidth * frameHeight * 4];
        Arrays.fill(argbBuffer, (byte)0x00);
        return argbBuffer;
    }

    private byte[] createBlackYuvBytes() {
        return getYuvBlackByteArray(frameWidth, frameHeight);
    }

    /**
     * Builds a planar 4:2:0 frame with luma at zero and chroma at the mid value, which displays as
     * black. For 128x128 that is 16,384 Y bytes plus 8,192 chroma bytes, 24,576 in all.
     */
    public byte[] getYuvBlackByteArray(int width, int height) {
        // Y,U, V separate plane
        int ySize = width * height;
        int uvSize = ySize / 2;
        byte[] yuvBuffer = new byte[ySize + uvSize];
        // Y should be 0
        Arrays.fill(yuvBuffer, 0, ySize, (byte) 0);
        // U and V should be -128 but converting to byte
        Arrays.fill(yuvBuffer, ySize, ySize + uvSize, (byte) 128);
        return yuvBuffer;
    }

    /**
     * Picks the ring by the renderable's input type and asks it for a buffer newer than the
     * renderable's timestamp. The result, possibly null, goes to renderFromHandle, which ignores
     * null. An I420 renderable whose stream has no ring gets nothing.
     */
    public void readFromRing(Renderable renderable) {
        BufferRing ring;
        BufferHandle handle = null;

        switch (renderable.getInputImageType()) {
            case NV21:
                ring = nv21Ring;
                handle = ring.getReadBuffer(renderable.getTimestamp());
                break;
            case I420:
                ring = remoteRings.get(renderable.getStreamId());
                if (ring != null) {
                    handle = ring.getReadBuffer(renderable.getTimestamp());
                }
                break;
            case ARGB:
                ring = argbRing;
                handle = ring.getReadBuffer(renderable.getTimestamp());
                break;
        }

        renderFromHandle(renderable, handle);
    }

    public void removeRemoteBuffer(String streamId) {
        remoteRings.remove(streamId);
    }

    /**
     * Same as the I420 path of readFromRing, but with the stream id supplied by the caller; does
     * nothing if either the ring or the renderable is missing.
     */
    public void updateRemoteRenderable(String streamId, Renderable renderable) {
        BufferRing ring = remoteRings.get(streamId);

        if ((ring != null) && (renderable != null)) {
            BufferHandle handle = ring.getReadBuffer(renderable.getTimestamp());
            renderFromHandle(renderable, handle);
        }
    }

    /**
     * Copies the bitmap's packed ARGB pixel ints into the next free ARGB buffer through an int
     * view of its bytes, marking it mirrored on X. The bitmap is dropped if no buffer is free.
     */
    public void writeARGBToRing(Bitmap overlay, int buffersize) {
        int h = overlay.getWidth();
        int w = overlay.getHeight();

        BufferHandle dest = argbRing.getWriteBuffer();
        if (dest != null) {
            dest.getBuffer().setDimensions(h, w, Buffer.ImageEnum.ARGB);
            dest.getBuffer().mirrorX = true;
            dest.getBuffer().mirrorY = false;
            ByteBuffer destBuffer = dest.getBufferData();
            IntBuffer intBuffer = destBuffer.asIntBuffer();
            int[] pixels = new int[w * h];
            overlay.getPixels(pixels, 0, h, 0, 0, h, w);
            intBuffer.put(pixels);
            destBuffer.rewind();
            dest.release();
        }
    }

    /**
     * The frame is destroyed once handled: after the copy, or dropped when there is no ring for the
     * stream or no free buffer.
     */
    public void writeI420ToRing(String streamId, BaseVideoRenderer.Frame frame) {
        BufferRing ring = remoteRings.get(streamId);
        if (ring != null) {
            BufferHandle dest = ring.getWriteBuffer();
            if (dest != null) {
                dest.getBuffer().setDimensions(frame.getWidth(), frame.getHeight(), Buffer.ImageEnum.I420);
                ByteBuffer destBuffer = dest.getBufferData();
                destBuffer.position(0);
                ByteBuffer frameBuffer = frame.getBuffer();
                // clear resets position to zero and limit to capacity, so put copies the whole
                // frame buffer from its start.
                frameBuffer.clear();
                frameBuffer.position();
                destBuffer.put(frameBuffer);
                // Reset so readers start at offset 0.
                destBuffer.position(0);
                dest.release();
            }
        }
        frame.destroy();
    }

    /**
     * Copies a camera NV21 array into the local ring. cameraSwap is true only for the front camera
     * while the local role is FACE_TO_FACE, and it feeds setFlags.
     */
    public void writeNV21ToRing(byte[] data, int w, int h, int orientation, int cameraFacing) {
        boolean cameraSwap = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) &&
                (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.FACE_TO_FACE);

        BufferHandle dest = nv21Ring.getWriteBuffer();
        if (dest != null) {
            dest.getBuffer().setDimensions(w, h, Buffer.ImageEnum.NV21);
            ByteBuffer destBuffer = dest.getBufferData();
            destBuffer.position(0);
            destBuffer.put(data);
            destBuffer.position(0);
            dest.getBuffer().mirrorX = true;
            dest.getBuffer().mirrorY = false;
            // Overrides the mirrorX/mirrorY values set just above.
            setFlags(dest.getBuffer(), orientation, cameraSwap);
            // Cleared because the slot may be reused and still hold AR metadata from
            // writeYUV420ImageToLocalRing.
            dest.getBuffer().arMetaData = null;
            dest.release();
        }
    }

    public void writeYUV420ImageToLocalRing(Image image, ARMetaData arMetaData, boolean vFlip, boolean hFlip) {
        BufferRing ring = nv21Ring;
        BufferHandle dest = null;

        // Checked before a write buffer is taken, so a rejected image never holds a handle.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("image format is not YUV420");
        }
        dest = ring.getWriteBuffer();

        if (dest != null) {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            Buffer.ImageEnum imageFormatType =
                    BitmapUtils.getInstance().getImageFormat(image);
            // NV21 and I420 layouts are both stored with the NV21 type, and BitmapUtils does the
            // copy. vFlip goes to mirrorX and hFlip to mirrorY.
            switch (imageFormatType) {
                case NV21:
                case I420:
                    dest.getBuffer().setDimensions(imageWidth, imageHeight, Buffer.ImageEnum.NV21);
                    ByteBuffer destBuffer = dest.getBufferData();
                    destBuffer.position(0);
                    BitmapUtils.getInstance().copyImageToBuffer(image, destBuffer);
                    dest.getBuffer().mirrorX = vFlip;
                    dest.getBuffer().mirrorY = hFlip;
                    dest.getBuffer().arMetaData = arMetaData;
                    break;

                default:
                    Timber.w("Unsupported image format");
                    break;
            }

            // Released on every branch, including unsupported formats, so the handle is never
            // kept.
            dest.release();
        }
    }

    /**
     * The renderable takes the frame only when the buffer's image type matches its input type. Its
     * timestamp still advances and the handle is still released either way, so a mismatched frame
     * is skipped rather than retried. Releasing drops the read lock that ReadBuffer took.
     */
    private void renderFromHandle(Renderable renderable, BufferHandle handle) {
        if ((handle != null) && (renderable != null)) {
            if (handle.getBuffer().getImageType() == renderable.getInputImageType()) {
                renderable.updateWithHandle(handle);
            }
            renderable.setTimestamp(handle.getBuffer().getTimeStamp());
            updateArMetaData(renderable.getStreamId(), handle.getBuffer());
            handle.release();
        }
    }

    /**
     * For orientation 0, mirrorX is true and mirrorY equals cameraSwap; any other orientation
     * inverts both. For example, front camera in FACE_TO_FACE at orientation 90 gives mirrorX
     * false and mirrorY false.
     */
    private void setFlags(Buffer buffer, int orientation, boolean cameraSwap) {
        if (orientation == 0)  {
            buffer.mirrorX = true;
            buffer.mirrorY = cameraSwap;
        }
        else {
            buffer.mirrorX = false;
            buffer.mirrorY = !cameraSwap;
        }
    }

    /**
     * Forwards a frame's AR metadata to HLGssVideoManager only when AR telestration is on, the
     * local role is RECEIVER and the stream id is the local participant's stream. Null metadata
     * leaves the previous value in place.
     */
    private void updateArMetaData( String streamId, Buffer buffer) {
        if ((buffer != null) && (streamId != null)) {
            HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
            if (!gssVideoManager.isArTelestrationEnabled()) {
                return;
            }

            if (gssVideoManager.getLocalRoleType() != RoleType.RECEIVER) {
                return;
            }

            StateParticipant localParticipant = gssVideoManager.getLocalParticipant();
            if (localParticipant != null) {
                String localStreamId = localParticipant.getOpenTokStreamId();
                if ((localStreamId != null) && (localStreamId.equals(streamId))) {
                    ARMetaData arMetaData = buffer.arMetaData;
                    if (arMetaData != null) {
                        gssVideoManager.setArMetaData(arMetaData);
                    }
                }
            }
        }
    }
}
