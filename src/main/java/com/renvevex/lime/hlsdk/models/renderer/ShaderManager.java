/*
 * Compiles and links shader programs from raw resources, caches them by name, and holds the shared
 * orthographic view matrix. createShader reads both sources through the app context from
 * HLGssVideoManager, then compiles and links them and stores the resulting Shader. activateShader
 * makes a program current and uploads the view matrix, which updateViewMatrix must already have
 * built for the current view size. tearDown deletes every cached program.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ShaderManager {

    private HashMap<String, Shader> shaders = new HashMap<>();
    /**
     * The matrix stays zero-filled until updateViewMatrix first sees a rect whose size differs
     * from 0x0, so call that method before activateShader.
     */
    private float[] viewMatrix = new float[16];
    private int viewWidth = 0;
    private int viewHeight = 0;

    public ShaderManager() {}

    /**
     * If linking fails, the info log is logged, the program is deleted and -1 is returned.
     */
    private int linkProgram(int vertexId, int fragmentId) {

        int vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexId);
        int fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentId);
        int program = GLES30.glCreateProgram();

        GLES30.glAttachShader(program, vertexShader);
        GLES30.glAttachShader(program, fragmentShader);
        GLES30.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);

        if (linkStatus[0] != GLES30.GL_TRUE) {
            Timber.e("Could not link program: ");
            Timber.e(GLES30.glGetProgramInfoLog(program));
            GLES30.glDeleteProgram(program);
            return -1;
        }

        return program;
    }

    /**
     * Returns the whole resource as a String decoded with the platform default charset, or null if
     * opening or reading it throws.
     */
    private String readRawResource(int resourceId) {

        String resultString;
        Context context;

        try{
            context = HLGssVideoManager.getInstance().getContext();

            InputStream ins = context.getResources().openRawResource(resourceId);

            // We guess the size of a file to optimize the size of the string buffer,
            // then we read from the InputStream into the buffer.
            int size = ins.available();
            byte[] buffer = new byte[size];
            ins.read(buffer, 0, size);
            resultString = new String(buffer);
        } catch (Exception e) {
            Timber.e("_rawFileToString(" + resourceId +") failed: " + e.getMessage());
            return null;
        }

        return resultString;
    }

    private void deleteProgram(Shader shader) {
        if (shader.program() != 0) {
            GLES30.glDeleteProgram(shader.program());
        }
    }

    /**
     * key is the GL shader type, GL_VERTEX_SHADER or GL_FRAGMENT_SHADER, as passed from
     * linkProgram.
     */
    private int compileShader(int key, int resourceId) {

        int shader = GLES30.glCreateShader(key);
        String shaderCode = readRawResource(resourceId);

        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);

        int[] compileStatus = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == 0) {
            Timber.e("Could not compile shader " + key + ":");
            Timber.e(GLES30.glGetShaderInfoLog(shader));
            GLES30.glDeleteShader(shader);
        }

        return shader;
    }

    public void activateShader(Shader shader) {
        activateShader(shader, true);
    }

    /**
     * Pass false to leave modelViewProjectionMatrix untouched.
     */
    public void activateShader(Shader shader, boolean useViewMatrix) {

        // Set our shader programme
        GLES30.glUseProgram(shader.program());

        // Set up the modelViewProjectionMatrix
        if (useViewMatrix) {
            GLES30.glUniformMatrix4fv(shader.getMatrixHandle(), 1, false, viewMatrix, 0);
        }
    }

    /**
     * When the name is already cached, this returns the cached Shader and ignores the resource ids
     * passed this time; otherwise it compiles, links and caches a new one.
     */
    public Shader createShader(String name, int vertexId, int fragmentId) {

        Shader shader = this.shaders.get(name);
        if (shader != null) {
            return shader;
        }

        Timber.d("opengl3 shader name: %s", name);
        int programId = linkProgram(vertexId, fragmentId);
        shader = new Shader(programId);
        this.shaders.put(name, shader);
        return shader;
    }

    public void setup() {
        this.shaders = new HashMap<>();
    }

    public void tearDown() {

        for(Map.Entry<String, Shader> entry : this.shaders.entrySet()) {
            deleteProgram(entry.getValue());
        }

        this.shaders.clear();
    }

    /**
     * The matrix is rebuilt only when the size changes. orthoM maps x from 0..width and y from
     * 0..height to -1..1 with the origin at the bottom left, so for a 1080x1920 rect the pixel
     * (540, 960) lands at clip (0, 0). The identity view leaves viewMatrix equal to the
     * projection.
     */
    public void updateViewMatrix(Rect globalRect) {

        if (globalRect.width() != this.viewWidth || globalRect.height() != this.viewHeight) {
            this.viewWidth = globalRect.width();
            this.viewHeight = globalRect.height();

            float[] projection = new float[16];
            Matrix.setIdentityM(projection, 0);
            Matrix.orthoM(projection, 0, 0, this.viewWidth, 0, this.viewHeight, -100.0f, 100.0f);

            float[] view = new float[16];
            Matrix.setIdentityM(view, 0);

            Matrix.multiplyMM(this.viewMatrix, 0, projection, 0, view, 0);
        }
    }
}
