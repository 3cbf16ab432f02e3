package com.renvevex.lime.hlsdk.models.renderer;

/**
 * Holds a write lock on the buffer. release unlocks it and makes the buffer the ring's current
 * one, so readers get the new frame; repeat calls do nothing.
 */
public class WriteBuffer extends BufferHandle {

    public WriteBuffer(BufferRing ring, Buffer buffer) {
        super(ring, buffer);
        buffer.lockWrite();
    }

    @Override
    public void release() {
        if (!released) {
            buffer.unlockWrite();
            ring.setCurrent(buffer.getId());
            released = true;
        }
    }

}
