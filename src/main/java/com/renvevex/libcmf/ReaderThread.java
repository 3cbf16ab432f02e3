/*
 * Runs the framer's read loop on its own thread, with failures handled by the inherited run().
 */
package com.renvevex.libcmf;

public class ReaderThread extends ChunkedMessageFramer.FramerThread {
    public final ChunkedMessageFramer cmf;
    
    public ReaderThread(ChunkedMessageFramer cmf, String name) {
        // The qualified super call makes cmf this thread's enclosing framer.
        cmf.super(name);
        this.cmf = cmf;
    }
    
    @Override
    public void runLoop() throws Exception {
        ChunkedMessageFramer.runReader(cmf);
    }
}
