package com.renvevex.tinysplinej;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** S5/S6 curve smoothing: the sampled curve runs from the first control point to the last. */
public class TinySplineJTest {

    @Test
    public void samplesTheCurveFromFirstToLastControlPoint() {
        float[] controlPoints = {0, 0, 1, 2, 2, 0};
        float[] out = new float[6];

        assertEquals(3, TinySplineJ.createBezierCurve(3, 2, controlPoints, 3, 0.5f, out));
        // quadratic Bezier at u = 0.5: P0 / 4 + P1 / 2 + P2 / 4
        assertArrayEquals(new float[] {0, 0, 1, 1, 2, 0}, out, 1e-5f);

        float[] longer = {0, 0, 0, 1, 1, 0, 2, 1, 0, 3, 0, 0, 4, 1, 0};
        float[] curve = new float[3 * 9];
        TinySplineJ.createBezierCurve(3, 3, longer, 5, 0.125f, curve);
        assertArrayEquals(new float[] {4, 1, 0}, new float[] {curve[24], curve[25], curve[26]}, 1e-5f);
        assertEquals(2, curve[12], 1e-5f);

        assertTrue(TinySplineJ.createBezierCurve(3, 3, longer, 0, 0.1f, curve) < 0);
    }
}
