/*
 * Fixed pool of Buffers with one current index marking the latest readable buffer; every access
 * method is synchronized on the ring. Readers get the current buffer only when it is newer than
 * their timestamp. Writers get any unlocked slot other than current.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public class BufferRing {
    private final String name;
    private int size = 0;
    private Buffer[] buffers = null;
    private int current = -1;

    public BufferRing(int size, String name) {
        this.size = size;
        this.buffers = new Buffer[size];
        for (int i=0; i < size; i++) {
            buffers[i] = new Buffer(i);
        }
        this.name = name;
    }

    public String getName() { return this.name; }

    public synchronized BufferHandle getReadBuffer(long timeStamp) {
        // check for the current buffer is not null and not stale
        if ((current != -1) && ((timeStamp - buffers[current].getTimeStamp()) < 0) ) {
            return new ReadBuffer(this, buffers[current]);
        }

        // no valid current buffer so no read buffer
        return null;
    }

    public synchronized BufferHandle getWriteBuffer() {
        // Scans from the slot after current and wraps around: with size 3 and current 1 it tries
        // 2, then 0, and never 1.
        int start = (current < 0) ? 0 : (current + 1);
        for (int i = start; i < start + size; i++) {
            int index = i % size;
            if ((!buffers[index].locked()) && (index != current)) {
                return new WriteBuffer(this, buffers[index]);
            }
        }
        // no available buffers
        return null;
    }

    public synchronized void setCurrent(int index) {
        current = index;
    }

}
