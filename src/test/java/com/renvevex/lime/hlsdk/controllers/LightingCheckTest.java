/*
 * Feeds the background checker's analyzer a run of flat 8 by 8 frames and checks the one verdict
 * it reports through its callback. The first `black` frames take the darker colour and the rest
 * the lighter one. The verdict is true when dark frames are the majority and false otherwise: 6 to
 * 4 gives true, 4 to 6 and a 5 to 5 tie both give false.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** S4: the lighting check's verdict, a majority of ten frames judged black or lit. */
@RunWith(RobolectricTestRunner.class)
public class LightingCheckTest {
    /**
     * Collects the verdicts the checker reports; check() clears it per run and expects exactly one
     * entry.
     */
    private final List<Boolean> verdicts = new CopyOnWriteArrayList<>();
    private final BackgroundChecker checker = new BackgroundChecker(verdicts::add);

    private static Bitmap frame(int color) {
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        return frame;
    }

    /** One check: the frames in turn, each judged before the next; its verdict. */
    private Boolean check(int black, int lit) throws InterruptedException {
        verdicts.clear();
        checker.startImageProcessor();
        // The analyzer thread is read from the checker's private field so frames can be handed to
        // it directly.
        LightingAnalyzerThread analyzer = ReflectionHelpers.getField(checker, "imageProcessor");
        for (int i = 0; i < black + lit; i++) {
            // Waits until the analyzer is free, so each frame is judged before the next one is
            // offered.
            while (analyzer.isBusy()) {
                Thread.sleep(2);
            }
            analyzer.analyze(frame(i < black ? 0xff101010 : 0xffa0a0a0));
        }
        // Gives the analyzer thread up to five seconds to end before the verdicts are counted.
        analyzer.join(5000);
        checker.stopImageProcessor();
        assertEquals(1, verdicts.size());
        return verdicts.get(0);
    }

    @Test
    public void tenFramesDecideAndATieCountsAsLit() throws InterruptedException {
        assertEquals(true, check(6, 4));
        assertEquals(false, check(4, 6));
        assertEquals(false, check(5, 5));
    }
}
