/*
 * Draws I420 video frames with OpenGL ES 2.0. setFrame or renderFrame stores the latest frame
 * under the object's lock. onDrawFrame takes that reference, uploads the Y, U and V planes as
 * three luminance textures, and converts them to RGB in the fragment shader. onSurfaceCreated must
 * run before drawing to build the program and textures. onSurfaceChanged records the surface size
 * used to keep the frame's aspect ratio.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.opentok.android.BaseVideoRenderer;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 frame of a stream on its GLSurfaceView, black while inactive.
 */
public class FrameRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec2 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(a_position, 0.0, 1.0);\n" +
            "    v_texCoord = a_texCoord;\n" +
            "}\n";

    /**
     * Subtracts 16/256 from Y and scales it by 1.164, and centres U and V on 0.5. The coefficients
     * are the BT.601 limited-range YUV to RGB conversion.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 v_texCoord;\n" +
            "uniform sampler2D s_y;\n" +
            "uniform sampler2D s_u;\n" +
            "uniform sampler2D s_v;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(s_y, v_texCoord).r - 0.0625);\n" +
            "    float u = texture2D(s_u, v_texCoord).r - 0.5;\n" +
            "    float v = texture2D(s_v, v_texCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
            "}\n";

    /**
     * Recomputed as visible && cameraOn by both setters. When it is false, onDrawFrame leaves the
     * surface cleared to black.
     */
    public boolean active = true;

    private boolean visible = true;
    private boolean cameraOn = true;
    /**
     * mirrored and mirrorX are combined with XOR in onDrawFrame: either one flips the image
     * horizontally, and setting both cancels the flip.
     */
    private boolean mirrored;
    private boolean mirrorX;
    private boolean mirrorY;
    private boolean scaleToFit;
    /**
     * Guarded by this; onDrawFrame copies the reference inside a synchronized block and draws from
     * the copy.
     */
    private BaseVideoRenderer.Frame frame;

    private int program;
    /**
     * Texture ids for Y, U and V; the array index is also the texture unit each plane is bound to.
     */
    private final int[] textures = new int[3];
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * A null participant leaves the camera flag as it was.
     */
    public void setParticipant(StateParticipant participant) {
        if (participant != null) {
            setCameraOn(participant.isCameraOn());
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        active = visible && cameraOn;
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
        active = visible && cameraOn;
    }

    public synchronized void setFrame(BaseVideoRenderer.Frame frame) {
        this.frame = frame;
    }

    public void renderFrame(BaseVideoRenderer.Frame frame) {
        setFrame(frame);
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GLSurfaceView calls this again when the GL context is recreated, so the program and
        // textures are rebuilt each time.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // Linear filtering without mipmaps, and clamped edges, let ES 2.0 sample
            // non-power-of-two sizes such as 640x480 and 320x240.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        BaseVideoRenderer.Frame current;
        synchronized (this) {
            current = frame;
        }
        // The zero-size check also keeps the aspect computation below from dividing by zero before
        // onSurfaceChanged has run.
        if (!active || current == null || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        int width = current.getWidth();
        int height = current.getHeight();
        // Chroma planes are half size, rounded up: a 641x481 frame has 321x241 U and V planes.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // Works on a duplicate, so the position and limit changes in plane() never touch the
        // frame's own buffer.
        ByteBuffer data = current.getBuffer().duplicate();
        GLES20.glUseProgram(program);
        // Rows are packed tightly; an alignment of 1 is needed for plane widths such as 321 that
        // are not multiples of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Planes follow each other in the buffer. For 640x480, Y takes bytes 0 to 307199, U starts
        // at 307200, and V starts at 384000, each chroma plane being 76800 bytes.
        upload(0, "s_y", plane(data, 0, width * height), width, height);
        upload(1, "s_u", plane(data, width * height, chromaWidth * chromaHeight), chromaWidth, chromaHeight);
        upload(2, "s_v", plane(data, width * height + chromaWidth * chromaHeight, chromaWidth * chromaHeight), chromaWidth, chromaHeight);

        // Frame aspect divided by surface aspect. For a 640x480 frame on a 1080x1920 surface:
        // 1.333 / 0.5625 = 2.37. With scaleToFit false, sx becomes 2.37, so the quad overflows
        // sideways and fills the screen. With scaleToFit true, sy becomes 0.42 and the frame is
        // letterboxed.
        float ratio = ((float) width / height) / ((float) surfaceWidth / surfaceHeight);
        float sx = 1f;
        float sy = 1f;
        if (scaleToFit == (ratio > 1f)) {
            sy = 1f / ratio;
        } else {
            sx = ratio;
        }
        // Unmirrored, the bottom vertices sample t = 1 and the top ones t = 0. The first uploaded
        // row lands at t = 0, so the image stays upright.
        float left = (mirrorX != mirrored) ? 1f : 0f;
        float top = mirrorY ? 1f : 0f;
        // Vertex order for the triangle strip is bottom-left, bottom-right, top-left, top-right,
        // matching the texture coordinates pair by pair.
        draw(new float[]{-sx, -sy, sx, -sy, -sx, sy, sx, sy},
                new float[]{left, 1f - top, 1f - left, 1f - top, left, top, 1f - left, top});
    }

    /**
     * Returns a zero-based view of bytes offset to offset+length. limit() throws if the buffer is
     * shorter than the frame size implies.
     */
    private static ByteBuffer plane(ByteBuffer data, int offset, int length) {
        ByteBuffer plane = data.duplicate();
        plane.position(offset);
        plane.limit(offset + length);
        return plane.slice();
    }

    private void upload(int unit, String sampler, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // Reallocating the texture on every frame means a change in frame size needs no extra
        // handling.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        // Points the named sampler at the texture unit just filled.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }

    private void draw(float[] positions, float[] texCoords) {
        int position = GLES20.glGetAttribLocation(program, "a_position");
        int texCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floats(positions));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, floats(texCoords));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static FloatBuffer floats(float[] values) {
        // glVertexAttribPointer needs a direct buffer in native byte order, at 4 bytes per float.
        // put() leaves the position at the end, so it is reset to 0.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
