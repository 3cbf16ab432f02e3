/*
 * Runs the framer's write loop on its own thread, with failures handled by the inherited run().
 */
package com.renvevex.libcmf;

public class WriterThread extends ChunkedMessageFramer.FramerThread {
    public final ChunkedMessageFramer cmf;
    
    public WriterThread(ChunkedMessageFramer cmf, String name) {
        // The qualified super call makes cmf this thread's enclosing framer.
        cmf.super(name);
        this.cmf = cmf;
    }
    
    @Override
    public void runLoop() throws Exception {
        ChunkedMessageFramer.runWriter(cmf);
    }
}
