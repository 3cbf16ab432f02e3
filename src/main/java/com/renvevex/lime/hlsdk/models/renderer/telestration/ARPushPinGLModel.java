package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.renvevex.lime.hlsdk.models.renderer.Shader;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Objects;

import timber.log.Timber;

/**
 * One OBJ mesh kept in client buffers and copied into three GL buffer objects on the EGL context
 * current when bind runs.
 */
public class ARPushPinGLModel {
    ///region Static Constants
    public static final int SIZE_OF_FLOAT = 4;
    public static final int SIZE_OF_INT = 4;

    // Default LightingParameters.
    public static final float AMBIENT_COEFFICIENT = 0.4f;
    public static final float DIFFUSE_COEFFICIENT = 1.0f;
    public static final float SPECULAR_COEFFICIENT = 1.0f;
    public static final float SHININESS = 32.0f;

    public static final float[] AMBIENT_COLOR = new float[] {0.2f, 0.2f, 0.2f};
    public static final float[] DIFFUSE_COLOR = new float[] {1.0f, 1.0f, 1.0f};
    public static final float[] SPECULAR_COLOR = new float[] {1.0f, 1.0f, 1.0f};

    //endregion

    //region Private Fields

    private IntBuffer faceIndices;
    private FloatBuffer vertices;
    private FloatBuffer normals;

    private int indexCount;
    private int vertexCount;

    private int indexBuffer;
    private int vertexBuffer;
    private int normalBuffer;

    private EGLContext eglContext;

    private boolean dirty = true;

    private boolean initialized = false;
    //endregion

    //region Constructor
    private ARPushPinGLModel() {

    }

    public static ARPushPinGLModel load(InputStream objStream)
            throws IOException {
        Objects.requireNonNull(objStream, "model is null");

        // First, we load the original obj from the input stream.
        Obj obj = ObjReader.read(objStream);

        // Second, we convert it to be renderable, this way we can readily
        // access its vertices, normals and vertex indices.
        obj = ObjUtils.convertToRenderable(obj);

        // Java doesn't have unsigned int, so we store the data as int anyway:
        // We only need to reference the data later on, so, there is no memory
        // burden when using "AsReadOnlyBuffer".

        ARPushPinGLModel model = new ARPushPinGLModel();
        model.faceIndices = ObjData.getFaceVertexIndices(obj).asReadOnlyBuffer();
        model.vertices = ObjData.getVertices(obj).asReadOnlyBuffer();
        model.normals = ObjData.getNormals(obj).asReadOnlyBuffer();

        // Positions are stored as xyz triples, so 36 floats give 12 vertices.
        model.vertexCount = model.vertices.limit() / 3;
        // Each index is one element, so 4 triangles give 12 indices for glDrawElements.
        model.indexCount = model.faceIndices.limit();

        return model;
    }
    //endregion

    //region Initialization
    /**
     * Ensures the buffers we use are generated in the current OpenGl context, regenerating
     * them when the context has changed.
     */
    public void createGlBuffers() {
        EGLContext current = EGL14.eglGetCurrentContext();
        if (current == null) {
            Timber.d("No EGLContext.");
            return;
        }

        // Buffer names are only valid in the context that generated them, so a new context forces
        // both generation and upload again.
        if(eglContext != null && !eglContext.equals(current)) {
            Timber.d("EGLContext Changed, Create new Buffers");
            initialized = false;
            dirty = true;
        }

        if (initialized) {
            return;
        }

        boolean success = false;
        int[] buffers = new int[3];
        try  {
            // Clears any earlier error so the check below reflects only glGenBuffers.
            GLES30.glGetError();

            GLES30.glGenBuffers(3, buffers, 0);

            indexBuffer = buffers[0];
            vertexBuffer = buffers[1];
            normalBuffer = buffers[2];

            // The context is remembered only on success; otherwise initialized stays false and the
            // next call retries.
            if (GLES30.glGetError() == GLES30.GL_NO_ERROR)  {
                eglContext = current;
                Timber.d("New OpenGL Buffers Generated");
                success = true;
            }
        }
        finally {
            if (!success) {
                GLES30.glDeleteBuffers(0, buffers, 0);
            }

            initialized = success;
        }
    }

    /**
     * After initialization, sync the local data with the data in the graphic card, ensuring
     * it's committed there and ready to process as soon as we draw.
     */
    public void uploadBuffers() {
        // Upload happens once per set of buffers; a context change or tearDown sets dirty again.
        if (!initialized || !dirty) {
            return;
        }

        GLES30.glGetError();

        ((Buffer) vertices).position(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer);
        // Size is in bytes: 36 floats times 4 gives 144.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.limit() * SIZE_OF_FLOAT, vertices, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        ((Buffer) normals).position(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalBuffer);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, normals.limit() * SIZE_OF_FLOAT, normals, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        ((Buffer) faceIndices).position(0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, faceIndices.limit() * SIZE_OF_INT, faceIndices, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        // If any upload failed, dirty stays true and the next bind uploads again.
        if (GLES30.glGetError() == GLES30.GL_NO_ERROR) {
            dirty = false;
            Timber.d("OpenGL Buffers Updated");
        }
    }

    public void bind(int vertexPositionAttributeHandle, int vertexNormalAttributeHandle) {
        createGlBuffers();
        uploadBuffers();
        // With no buffers, for example with no current context, nothing is bound or enabled.
        if (!initialized) {
            return;
        }

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer);
        // Tightly packed xyz floats, so stride and offset are both 0.
        GLES30.glVertexAttribPointer(vertexPositionAttributeHandle, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(vertexPositionAttributeHandle);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalBuffer);
        GLES30.glVertexAttribPointer(vertexNormalAttributeHandle, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(vertexNormalAttributeHandle);

        // Left bound on purpose so render's glDrawElements reads indices from it; unbind clears
        // it.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    }

    public void render(ARTelestrationDrawablePushPin pushPin, Shader shader, Rect screenSpaceOffset) {
        pushPin.render(shader, screenSpaceOffset);

        // Needs bind first; GL_UNSIGNED_INT matches the 4-byte ints uploaded as indices.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_INT, 0);
    }

    public void tearDown() {
        if(initialized) {
            // Delete buffers
            GLES30.glDeleteBuffers(3, new int[] { indexBuffer, vertexBuffer, normalBuffer}, 0);
            indexBuffer = 0;
            vertexBuffer = 0;
            normalBuffer = 0;

            initialized = false;
        }
        // Set even when nothing was deleted, so a later bind always uploads fresh data.
        dirty = true;
    }

    /**
     * After drawing, unbinds our buffers and disables the vertex attribute arrays.
     */
    public void unbind(int vertexPositionAttributeHandle, int vertexNormalAttributeHandle) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES30.glDisableVertexAttribArray(vertexPositionAttributeHandle);
        GLES30.glDisableVertexAttribArray(vertexNormalAttributeHandle);
    }
    //endregion
}
