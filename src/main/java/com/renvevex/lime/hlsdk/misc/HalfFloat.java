/*
 * Converts between IEEE 754 half-precision values stored in a short and Java floats. It unpacks
 * the sign, exponent and mantissa fields, re-biases the exponent (half bias 15, float bias 127)
 * and shifts the mantissa by 13 bits. Zero, subnormal, infinity and NaN each take their own
 * branch, and float-to-half rounds the dropped mantissa bits to nearest.
 */
package com.renvevex.lime.hlsdk.misc;

public class HalfFloat {

    // ieee 754 conversion
    private static final int HALF_SIGN_BIT = 0x8000;
    private static final int HALF_MANTISSA_BITS = 10;
    private static final int HALF_EXPONENT_MASK = 0x1f;
    private static final int HALF_MANTISSA_MASK = 0x3ff;
    private static final int HALF_EXPONENT_OFFSET = 15;
    private static final int HALF_EXPONENT_BIAS = 15;
    private static final int HALF_MAGNITUDE_MASK = 0x7fff;
    private static final int HALF_INFINITY_BITS = 0x7c00;
    private static final int HALF_EXPONENT_MAX = 0x1f;

    private static final int FLOAT_EXPONENT_SHIFT = 23;
    private static final int FLOAT_EXPONENT_MASK = 0xff;
    private static final int FLOAT_MANTISSA_MASK = 0x7fffff;
    private static final int FLOAT_EXPONENT_BIAS = 127;
    private static final int FLOAT_QUIET_NAN_BIT = 0x00400000;

    private static final int FLOAT_HALF_BITS = 0x3f000000;
    /**
     * 0x3f000000 is the bit pattern of 0.5f, whose lowest mantissa bit is worth 2^-24.
     */
    private static final float FLOAT_HALF = Float.intBitsToFloat(FLOAT_HALF_BITS);

    /**
     * Convert a 16-bit float to a 32-bit float.
     *
     * @param half the 16-bit float to convert, encoded as a ShortInt
     * @return a 32-bit float with the same value as the input
     */
    public static float halfToFloat(short half) {
        // Masking with 0xffff undoes the short's sign extension, so the shifts below see only the
        // 16 input bits.
        int intHalfRaw = ((int)half & 0xffff);
        int hSign = intHalfRaw & HALF_SIGN_BIT;
        int hExponent = (intHalfRaw >>> HALF_MANTISSA_BITS) & HALF_EXPONENT_MASK;
        int hMantissa = intHalfRaw & HALF_MANTISSA_MASK;
        int fSign;
        int fExponent;
        int fMantissa;

        if (hExponent == 0) {
            if (hMantissa == 0) {
                // Zero
                fSign = hSign << 16;
                fExponent = 0;
                fMantissa = hMantissa;
            } else {
                // Denorm
                float floatVal = Float.intBitsToFloat(FLOAT_HALF_BITS | hMantissa) - FLOAT_HALF;
                return hSign != 0 ? -floatVal : floatVal;
            }
        } else {
            fMantissa = hMantissa << (FLOAT_EXPONENT_SHIFT - HALF_MANTISSA_BITS);

            if (hExponent == HALF_EXPONENT_MAX) {
                fExponent = 0xff;
                if (fMantissa == 0) {
                    // Inf
                    fSign = hSign << 16;
                } else {
                    // Nan
                    fSign = hSign << 16;
                    // The NaN payload is kept and the quiet bit is forced on.
                    fMantissa |= FLOAT_QUIET_NAN_BIT;
                }
            } else {
                fSign = hSign << 16;
                // Normal values add 112 to the exponent; e.g. 0x3c00 has exponent 15, giving float
                // exponent 127 and 1.0f.
                fExponent = hExponent + (FLOAT_EXPONENT_BIAS - HALF_EXPONENT_BIAS);
            }
        }

        return Float.intBitsToFloat(fSign | (fExponent << FLOAT_EXPONENT_SHIFT) | fMantissa);
    }


    /**
     * Convert a 32-bit float to a 16-bit float.
     *
     * @param value the 32-bit float to convert
     * @return a 16-bit float with the same value as the input, encoded as
     *     a ShortInt
     */
    public static short floatToHalf(float value) {
        int f = Float.floatToRawIntBits(value);
        int fSign = f >>> (FLOAT_EXPONENT_SHIFT + 8);
        int fExponent = (f >>> FLOAT_EXPONENT_SHIFT) & FLOAT_EXPONENT_MASK;
        int fMantissa = f & FLOAT_MANTISSA_MASK;

        int hSign, hExponent, hMantissa;
        if (fExponent == 0xff) {
            if (fMantissa != 0) {
                // Nan
                hSign = fSign << 15;
                hExponent = HALF_EXPONENT_MASK << HALF_MANTISSA_BITS;
                // Every float NaN becomes a quiet half NaN with only the top mantissa bit set; the
                // float payload is dropped.
                hMantissa = (fMantissa != 0) ? 0x200 : 0;
            } else {
                // Inf
                hSign = fSign << 15;
                hExponent = HALF_EXPONENT_MASK << HALF_MANTISSA_BITS;
                hMantissa = 0;
            }
        } else {
            hSign = fSign << 15;
            fExponent = fExponent - FLOAT_EXPONENT_BIAS + HALF_EXPONENT_BIAS;
            // A rebiased exponent of 31 or more cannot be a finite half, so the value saturates to
            // signed infinity.
            if (fExponent >= HALF_EXPONENT_MASK) {
                // Bound out of range to +/-Inf
                hExponent = HALF_EXPONENT_MAX << HALF_MANTISSA_BITS;
                hMantissa = 0;
            } else if (fExponent <= 0) {
                // Small numbers -> +/- 0 or denormalized
                if (fExponent < -HALF_MANTISSA_BITS) {
                    // A rebiased exponent below -10 means the value is under 2^-25, less than half
                    // the smallest half subnormal (2^-24), so it becomes signed zero. At exactly
                    // -10, the rounding below lifts it to 2^-24.
                    hExponent = 0;
                    hMantissa = 0;
                } else {
                    // add the implicit leading mantissa bit
                    fMantissa |= 0x800000;
                    hExponent = 0;
                    // Shifting by 1 - fExponent aligns the 24-bit mantissa to the subnormal scale.
                    // Bit 12 is then the highest bit the final 13-bit shift discards, and adding
                    // 0x2000 bumps the kept part by one.
                    hMantissa = fMantissa >> (1 - fExponent);
                    if ((hMantissa & 0x1000) != 0) {
                        hMantissa += 0x2000; // Round to nearest
                    }
                    hMantissa >>= FLOAT_EXPONENT_SHIFT - HALF_MANTISSA_BITS;
                }
            } else {
                hExponent = fExponent << HALF_MANTISSA_BITS;
                hMantissa = fMantissa >> (FLOAT_EXPONENT_SHIFT - HALF_MANTISSA_BITS);
                // The +1 can carry out of the mantissa into the exponent: 65520f packs to 0x7bff
                // with bit 12 set, so it becomes 0x7c00, which is infinity.
                if ((fMantissa & 0x1000) != 0) {
                    // Round to nearest
                    return (short)((hSign | hExponent | hMantissa) + 1);
                }
            }
        }

        return (short)(hSign | hExponent | hMantissa);
    }

}
