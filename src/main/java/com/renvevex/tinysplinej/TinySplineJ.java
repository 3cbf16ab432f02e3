package com.renvevex.tinysplinej;

/**
 * Samples a clamped uniform B-spline through its control points. The curve starts at the first
 * control point and ends at the last; with as many control points as its order it is a single
 * Bezier curve.
 */
public final class TinySplineJ {

    private TinySplineJ() { }

    /**
     * Writes the points at u = 0, step, 2 * step, ... (u at most 1) into out, dim floats each,
     * until out is full. order is the spline's order (degree + 1), lowered to nCtrlp when there
     * are fewer control points. Returns the number of points written, or a negative value when
     * there are no control points.
     */
    public static int createBezierCurve(int order, int dim, float[] ctrlp, int nCtrlp, float step, float[] out) {
        if (nCtrlp < 1) {
            return -1;
        }

        int degree = Math.min(order, nCtrlp) - 1;
        float[] knots = new float[nCtrlp + degree + 1];
        for (int i = 0; i < knots.length; i++) {
            knots[i] = Math.max(0, Math.min(1, (float) (i - degree) / (nCtrlp - degree)));
        }

        int count = out.length / dim;
        float[] points = new float[(degree + 1) * dim];
        for (int n = 0; n < count; n++) {
            float u = Math.min(1.0f, n * step);
            int span = degree;
            while (span < nCtrlp - 1 && u >= knots[span + 1]) {
                span++;
            }

            // de Boor: blend the degree + 1 control points of this span down to one point
            System.arraycopy(ctrlp, (span - degree) * dim, points, 0, points.length);
            for (int r = 1; r <= degree; r++) {
                for (int j = degree; j >= r; j--) {
                    int i = span - degree + j;
                    float alpha = (u - knots[i]) / (knots[i + degree + 1 - r] - knots[i]);
                    for (int d = 0; d < dim; d++) {
                        points[j * dim + d] = (1 - alpha) * points[(j - 1) * dim + d] + alpha * points[j * dim + d];
                    }
                }
            }
            System.arraycopy(points, degree * dim, out, n * dim, dim);
        }
        return count;
    }
}
