/*
 * Converts between rotation forms. matrixToQuaternion reads the upper-left 3x3 of a 16-element
 * matrix and writes a quaternion as x, y, z, w. That is the same order quaternionToEuler reads to
 * produce three angles in radians. Both methods write into caller-supplied arrays and keep no
 * state.
 */
package com.renvevex.lime.hlsdk.misc;

public class RotationUtils {

    /**
     * The quaternion need not be normalized, since test is compared against unit. When test is
     * within 0.001*unit of ±0.5*unit, outEuler[2] is pinned at ±π/2 and outEuler[0] is set to 0.
     * The identity (0, 0, 0, 1) gives all zeros. (0, 0, 0.7071, 0.7071) has test 0.5, so it gives
     * outEuler[2] = π/2.
     */
    public static void quaternionToEuler(final float[] outEuler, final float[] quaternion) {
            final float x = quaternion[0],
                        y = quaternion[1],
                        z = quaternion[2],
                        w = quaternion[3],
                        w2 = w * w,
                        x2 = x * x,
                        y2 = y * y,
                        z2 = z * z,
                        unit = x2 + y2 + z2 + w2,
                        test = x * y + z * w;

            // unit is 1 for a normalized quaternion; test near +-0.5 * unit is a singularity
            if (test > 0.499 * unit) { // 'north pole'
                outEuler[1] = 2f * (float) Math.atan2(x, w);
                outEuler[2] = (float) Math.PI/2f;
                outEuler[0] = 0f;
            } else if (test < -0.499 * unit) { // 'south pole'
                outEuler[1] = -2f * (float) Math.atan2(x, w);
                outEuler[2] = -(float) Math.PI/2f;
                outEuler[0] = 0f;
            } else {
                outEuler[1] = (float) Math.atan2(2 * y * w - 2 * x * z, x2 - y2 - z2 + w2);
                outEuler[2] = (float) Math.asin(2 * test / unit);
                outEuler[0] = (float) Math.atan2(2 * x * w - 2 * y * z, -x2 + y2 - z2 + w2);
            }
    }

    public static void matrixToQuaternion(float[] out, float[] rotation) {

            // Get the rotation matrix
            float m00 = rotation[0], m01 = rotation[1], m02 = rotation[2];
            float m10 = rotation[4], m11 = rotation[5], m12 = rotation[6];
            float m20 = rotation[8], m21 = rotation[9], m22 = rotation[10];

            // Normalize the first vector of the rotation matrix
            float lengthSquared = m00 * m00 + m01 * m01 + m02 * m02;
            // Each row is rescaled to unit length to remove scale; a zero row is left as it is.
            if (lengthSquared != 1f && lengthSquared != 0f) {
                float scale = (float) (1.0 / Math.sqrt(lengthSquared));
                m00 *= scale;
                m01 *= scale;
                m02 *= scale;
            }

            // Normalize the second vector of the rotation matrix
            lengthSquared = m10 * m10 + m11 * m11 + m12 * m12;
            if (lengthSquared != 1f && lengthSquared != 0f) {
                float scale = (float) (1.0 / Math.sqrt(lengthSquared));
                m10 *= scale;
                m11 *= scale;
                m12 *= scale;
            }

            // Normalize the third vector of the rotation matrix
            lengthSquared = m20 * m20 + m21 * m21 + m22 * m22;
            if (lengthSquared != 1f && lengthSquared != 0f) {
                float scale = (float) (1.0 / Math.sqrt(lengthSquared));
                m20 *= scale;
                m21 *= scale;
                m22 *= scale;
            }

            // Compute the trace
            float t = m00 + m11 + m22;

            float real, img, img2, img3;

            // The branch is chosen by the trace, or else by the largest diagonal entry. This keeps
            // the square root's argument positive and stops the division by s from using a small
            // value. The identity has trace 3, so s = 2, real = 1 and all imaginary parts are
            // zero.
            if (t >= 0f) {
                float s = (float) Math.sqrt(t + 1f);
                real = 0.5f * s;

                s = 0.5f / s;
                img = (m12 - m21) * s;
                img2 = (m20 - m02) * s;
                img3 = (m01 - m10) * s;
            } else if ((m00 > m11) && (m00 > m22)) {
                float s = (float) Math.sqrt(1f + m00 - m11 - m22);
                img = s * 0.5f;

                s = 0.5f / s;
                img2 = (m10 + m01) * s;
                img3 = (m20 + m02) * s;
                real = (m12 - m21) * s;
            } else if (m11 > m22) {
                float s = (float) Math.sqrt(1f + m11 - m00 - m22);
                img2 = s * 0.5f;

                s = 0.5f / s;
                img = (m10 + m01) * s;
                img3 = (m12 + m21) * s;
                real = (m20 - m02) * s;
            } else {
                float s = (float) Math.sqrt(1f + m22 - m00 - m11);
                img3 = s * 0.5f;

                s = 0.5f / s;
                img = (m20 + m02) * s;
                img2 = (m12 + m21) * s;
                real = (m01 - m10) * s;
            }

            out[0] = img;
            out[1] = img2;
            out[2] = img3;
            out[3] = real;
    }
}
