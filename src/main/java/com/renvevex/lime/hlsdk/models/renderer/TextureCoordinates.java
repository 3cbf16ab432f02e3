/*
 * Builds direct float buffers in native byte order that hold texture coordinates for GL vertex
 * attributes.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class TextureCoordinates {

    private TextureCoordinates() { }

    public static FloatBuffer createDefaultBuffer() {
        return toFloatBuffer(new float[] {
                0.0f, 1.0f,  // Bottom left.
                0.0f, 0.0f,  // Top left.
                1.0f, 0.0f,  // Top right.
                1.0f, 1.0f   // Bottom right.
        });
    }

    public static FloatBuffer toFloatBuffer(float[] coordinateArray) {
        if (coordinateArray == null) {
            return null;
        }

        // 32 bytes hold exactly eight floats, the four (s, t) pairs of a quad, so an array longer
        // than eight overflows the buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
        byteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        // Rewinding to position 0 lets GL read from the first coordinate.
        floatBuffer.put(coordinateArray).position(0);

        return floatBuffer;
    }
}
