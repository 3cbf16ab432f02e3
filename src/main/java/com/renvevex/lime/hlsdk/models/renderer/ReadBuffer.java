/*
 * Read-side handle that takes the buffer's read lock on creation and drops it exactly once, on the
 * first release.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public class ReadBuffer extends BufferHandle {

    public ReadBuffer(BufferRing ring, Buffer buffer) {
        super(ring, buffer);
        buffer.lockRead();
    }

    @Override
    public void release() {
        if (!released) {
            buffer.unlockRead();
            released = true;
        }
    }

}
