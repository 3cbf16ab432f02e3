/*
 * Checks that a block submitted through Command still runs and settles its Deferred when nothing
 * references the Command and a garbage collection happens while the block waits for the executor's
 * single thread.
 */
package com.renvevex.libballyhooj.deferred;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Every Galdr and GSS call runs as a Command block on the client's executor. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    @Test
    public void aBlockWaitingForAThreadStillRunsAfterAGarbageCollection() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The latch keeps the only thread busy, so the submitted block stays queued across
        // System.gc().
        CountDownLatch busy = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
                // ends the wait
            }
        });
        AtomicInteger runs = new AtomicInteger();
        // Only the Deferred is kept; the Command itself is never stored.
        Deferred deferred = new Command<Integer>(executor).submit(runs::incrementAndGet);

        System.gc();
        busy.countDown();
        executor.shutdown();
        // Waits for the queued block to finish, then drains the main looper so its result reaches
        // the deferred.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();

        AtomicReference<Object> outcome = new AtomicReference<>();
        deferred.addBlocks(value -> {
            outcome.set(value);
            return null;
        }, error -> {
            outcome.set(error);
            return error;
        });
        // Blocks added to a deferred that is already resolved run before addBlocks returns;
        // incrementAndGet ran once, so the value is 1.
        assertEquals(1, outcome.get());
    }
}
