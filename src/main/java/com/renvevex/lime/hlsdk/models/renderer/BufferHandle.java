/*
 * Pairs a Buffer with the BufferRing it belongs to and leaves freeing to subclasses through
 * release. The accessors forward to the buffer, so getBufferData hands out a duplicate view
 * positioned at 0 and getId returns the buffer's id; both throw if buffer is null.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import java.nio.ByteBuffer;

public abstract class BufferHandle
{
    /* ===========================================================================*/
    // region *** Public members ***
    /* ===========================================================================*/

    public BufferRing ring = null;
    public Buffer buffer = null;

    /**
     * Public flag for recording that release has run; nothing in this class sets it.
     */
    public boolean released = false;

    // endregion

    /* ===========================================================================*/
    // region *** Class Constructor ***
    /* ===========================================================================*/

    public BufferHandle(BufferRing ring, Buffer buffer)
    {
        this.ring = ring;
        this.buffer = buffer;
    }

    // endregion

    /* ===========================================================================*/
    // region *** Class Destructor Methods ***
    /* ===========================================================================*/

    public abstract void release();

    // endregion

    /* ===========================================================================*/
    // region *** Public methods ***
    /* ===========================================================================*/

    public Buffer getBuffer()
    {
        return this.buffer;
    }

    public ByteBuffer getBufferData()
    {
        return this.buffer.getData();
    }

    public int getId()
    {
        return this.buffer.getId();
    }

    // endregion
}
