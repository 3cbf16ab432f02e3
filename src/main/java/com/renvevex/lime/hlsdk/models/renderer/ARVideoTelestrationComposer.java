/*
 * Composes one video frame with AR telestrations into an offscreen RGBA framebuffer and reads the
 * result back into a Buffer. setup creates the shader and the plane. Each renderWithBuffer call
 * rebuilds the framebuffer and two pixel pack buffers when the first texture's scaled size
 * changes. It then draws the Y and VU textures as a plane over the whole viewport, overlays
 * telestrations using the AR view and projection matrices, and copies the pixels out through the
 * alternating pack buffers. Every call issues GL commands, and tearDown frees the GL objects and
 * forces a rebuild on the next frame.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import timber.log.Timber;

import static android.opengl.GLES30.*;

public class ARVideoTelestrationComposer
{
    /* ===========================================================================*/
    // region *** Static declarations ***
    /* ===========================================================================*/

    private static final int BUFFER_COUNT = 2;

    // endregion

    /* ===========================================================================*/
    // region *** Private members ***
    /* ===========================================================================*/

    /** Shader */
    private Shader shader;

    /** Planes */
    private DrawablePlane planeDrawable;
    /**
     * Orthographic projection spanning 0..viewportWidth and 0..viewportHeight; it is recomputed on
     * each rebuild and uploaded as the shader's main matrix in drawPlanes.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Uploaded as the texture matrix of both planes; it stays at the identity set in the
     * constructor, since nothing in this class changes it.
     */
    private float[] textureMatrix = new float[16];
    private float[] auxMatrix = new float[16];
    private float[] auxMatrixB = new float[16];
    private final float[] finalMatrix = new float[16];

    /**
     * These names must match the attribute and uniform names in the single_nv21 shader sources,
     * because their locations are looked up by string on every draw.
     */
    private final String yCoordinateAttrib = "a_localYCoordinate";
    private final String vuCoordinateAttrib = "a_localVUCoordinate";
    private final String yUniform = "s_localY";
    private final String vuUniform = "s_localVU";
    private final String yMatrixUniform = "u_localTextureYMatrix";
    private final String vuMatrixUniform = "u_localTextureVUMatrix";

    /**
     * Forces renderWithBuffer to recreate the framebuffer even when the size is unchanged; the
     * constructor, setup and tearDown set it.
     */
    private boolean needsRebuild;

    /** Framebuffer & Renderbuffer Texture */
    private int viewportWidth;
    /**
     * Size of the current framebuffer, compared each frame with the scaled texture size to decide
     * whether to rebuild.
     */
    private int viewportHeight;
    /**
     * True only after glCheckFramebufferStatus reports complete; it decides whether
     * renderWithBuffer releases old objects and whether releaseResources deletes the pack buffers.
     */
    private boolean framebufferReady;
    private int[] framebufferIds;
    private int[] renderbufferIds;
    private int[] textureIds;
    private IntBuffer pboIds;

    /**
     * Index of the pack buffer that glReadPixels last wrote; -1 means no read has started since
     * the buffers were created.
     */
    private int pboIndex;

    /**
     * Multiplier applied to the first texture's width and height to get the framebuffer size; 1.0
     * keeps the texture's own size.
     */
    private float scale;

    // endregion

    /* ===========================================================================*/
    // region *** Class lifecycle ***
    /* ===========================================================================*/

    public ARVideoTelestrationComposer()
    {
        // Holds the BUFFER_COUNT pack buffer names that glGenBuffers fills.
        pboIds = IntBuffer.allocate(BUFFER_COUNT);
        framebufferIds = new int[1];
        renderbufferIds = new int[1];
        textureIds = new int[1];

        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.setIdentityM(auxMatrix, 0);
        Matrix.setIdentityM(auxMatrixB, 0);
        Matrix.setIdentityM(finalMatrix, 0);

        scale = 1.0f;
        this.needsRebuild = true;
    }

    // endregion

    /* ===========================================================================*/
    // region *** Private methods ***
    /* ===========================================================================*/

    /**
     * Releases the framebuffer & renderbuffer
     */
    private void releaseResources() {
        glDeleteRenderbuffers(1, renderbufferIds, 0);
        if (textureIds != null) {
            glDeleteTextures(1, textureIds , 0);
        }
        if (framebufferIds != null) {
            glDeleteFramebuffers(1, framebufferIds, 0);
        }
        if (framebufferReady) {
            glDeleteBuffers(pboIds.capacity(), pboIds);
        }

        // Cleared so renderWithBuffer does not release again before the next createFramebuffer.
        framebufferReady = false;
    }

    /**
     * Creates the framebuffer & renderbuffer
     */
    private void createFramebuffer(int width, int height)
    {
        glGenFramebuffers(1, framebufferIds, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0]);

        glGenTextures(1, textureIds, 0);
        glBindTexture(GL_TEXTURE_2D, textureIds[0]);
        // Allocates an uninitialised RGBA8 texture of the viewport size as the color target;
        // passing null data means nothing is uploaded.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureIds[0], 0);

        glGenRenderbuffers(1, renderbufferIds, 0);
        glBindRenderbuffer(GL_RENDERBUFFER, renderbufferIds[0]);
        // Gives the framebuffer a 24-bit depth buffer, which renderWithBuffer clears to 1.0 every
        // frame before drawing.
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT24, width, height);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderbufferIds[0]);

        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);

        // The status is read while this framebuffer is still bound, then the default framebuffer
        // is bound again.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // If the framebuffer is incomplete, the flag stays false and nothing is logged, but the
        // pack buffers below are still created.
        if (status == GL_FRAMEBUFFER_COMPLETE) {
            framebufferReady = true;
            Timber.d("Framebuffer created : %d x %d", width, height);
        }

        pboIds.position(0);
        glGenBuffers(2, pboIds);
        // Four bytes per RGBA pixel; a 1280x720 viewport gives 1280*720*4 = 3,686,400 bytes per
        // pack buffer.
        int dataSize = width * height * 4;

        for (int i = 0; i < BUFFER_COUNT; ++i) {
            int pboId = pboIds.get(i);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pboId);
            glBufferData(GL_PIXEL_PACK_BUFFER, dataSize, null, GL_STATIC_READ);
        }

        glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);

        // Resets the rotation, so the first readPixels after a rebuild only starts a transfer.
        pboIndex = -1;
    }

    /**
     * Reads pixel data from GPU and writes into the Buffer
     * @param outputBuffer The output buffer
     */
    private void readPixels(Buffer outputBuffer)
    {
        int currentIndex;
        // Worked sequence with two buffers: the first call sets pboIndex to 0, reads into buffer 0
        // and returns; the second moves to 1, reads into buffer 1, then maps buffer 0; the third
        // reads into 0 and maps 1. The output therefore holds the frame from the previous call.
        int previousIndex = pboIndex;

        if (previousIndex < 0) {
            pboIndex = 0;
            currentIndex = 0;
        }
        else {
            pboIndex = (pboIndex+1) % BUFFER_COUNT;
            currentIndex = pboIndex;
        }

        int pboId = pboIds.get(currentIndex);

        glBindBuffer(GL_PIXEL_PACK_BUFFER, pboId);
        // With a pack buffer bound, the last argument is an offset into that buffer, so the read
        // is queued into GPU memory rather than copied into a client array.
        glReadPixels(0, 0, viewportWidth, viewportHeight, GL_RGBA, GL_UNSIGNED_BYTE, 0);

        int nextIndex;

        // The first frame only starts the asynchronous read
        if (previousIndex < 0) {
            return;
        }

        // With two buffers, the next index is the buffer written on the previous call, whose
        // transfer has had a frame to finish.
        nextIndex = (pboIndex + 1) % BUFFER_COUNT;
        pboId = pboIds.get(nextIndex);

        glBindBuffer(GL_PIXEL_PACK_BUFFER, pboId);
        // Maps the whole previous frame, viewportWidth*viewportHeight*4 bytes, for reading; the
        // mapping is valid only until glUnmapBuffer below.
        ByteBuffer pixels = (ByteBuffer)glMapBufferRange(GL_PIXEL_PACK_BUFFER, 0, viewportWidth * viewportHeight * 4, GL_MAP_READ_BIT);

        outputBuffer.getData().position(0);
        // Sets the output to ARGB at 4 bytes per pixel, so its storage matches the mapped size;
        // the output is reallocated only if that byte count changed.
        outputBuffer.setDimensions(viewportWidth, viewportHeight, Buffer.ImageEnum.ARGB);
        pixels.position(0);
        // Copies the mapped bytes into the output's storage through a fresh view returned by
        // getData.
        outputBuffer.getData().put(pixels);

        glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
        outputBuffer.getData().position(0);
    }

    /**
     * Binds the textures into the draw shader
     * @param texture The texture to bind
     * @param uniform The uniform attribute
     * @param coordinate The coordinate attribute
     * @param matrix The transform matrix
     * @param textureUnit The OpenGL Texture Unit
     */
    private void bindTextureUnit(Texture texture, int uniform, int coordinate, int matrix, int textureUnit)
    {
        glActiveTexture(GL_TEXTURE0 + textureUnit);
        texture.bind();

        glUniform1i(uniform, textureUnit);
        // Both planes get the same textureMatrix, whichever texture is bound.
        glUniformMatrix4fv(matrix, 1, false, textureMatrix, 0);

        // Vertices are listed as (0, c3), (0, 0), (c2, 0), (c2, c3), where c2 and c3 are entries 2
        // and 3 of the texture's coordinates; with c2 = c3 = 1 this covers the whole texture.
        float[] finalCoordinates = new float[] {
                0.0f, texture.getCoordinates()[3],
                0.0f, 0.0f,
                texture.getCoordinates()[2], 0.0f,
                texture.getCoordinates()[2], texture.getCoordinates()[3] };

        FloatBuffer coordinateBuffer = TextureCoordinates.toFloatBuffer(finalCoordinates);
        // This is a client-side attribute pointer, so the buffer must stay reachable until the
        // draw in drawPlanes, which disables the array afterwards.
        glVertexAttribPointer(coordinate, 2, GL_FLOAT, false, 0, coordinateBuffer);
        glEnableVertexAttribArray(coordinate);
    }

    private static void copyMatrices(ARMetaData metaData, float[] destView, float[] destProj)
    {
        // Copies as many entries as each destination holds, which is 16 here.
        System.arraycopy(metaData.getViewMatrix(), 0, destView, 0, destView.length);
        System.arraycopy(metaData.getProjectionMatrix(), 0, destProj, 0, destProj.length);
    }

    private void renderTelestrations(boolean mirrorX, boolean mirrorY) throws InterruptedException
    {
        // These locals shadow the projectionMatrix field, so the ortho matrix used for the video
        // plane is not overwritten.
        float[] viewMatrix = new float[16];
        float[] projectionMatrix = new float[16];
        ARMetaData metaData = HLGssVideoManager.getInstance().getArMetaData();

        // Without AR metadata, no telestrations are drawn and the frame holds only the video.
        if (metaData == null) {
            return;
        }

        // Copies the matrices inside the metadata's read callback, and all later work uses the
        // copies.
        metaData.read(() -> copyMatrices(metaData, viewMatrix, projectionMatrix));
        float scaleX;
        float scaleY;
        float[] modelMatrix = new float[16];

        // The X scale follows the texture's mirrorY flag and the Y scale follows its mirrorX flag;
        // with only mirrorX true, the model matrix is diag(1, -1, 1, 1).
        scaleX = mirrorY ? -1.0f : 1.0f;
        scaleY = mirrorX ? -1.0f : 1.0f;

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1.0f);

        Rect size = new Rect(0, 0, viewportWidth, viewportHeight);
        TelestrationManager.getInstance().getTelestrationModel().renderARTelestrations(size, viewMatrix, projectionMatrix, modelMatrix);
    }

    /**
     * Draws video plane
     * @param textures The textures to combine
     */
    private void drawPlanes(Texture[] textures)
    {
        // Uploads the ortho projection, then binds the Y texture to unit 0 and the VU texture to
        // unit 1 before a single plane draw.
        glUseProgram(shader.program());
        glUniformMatrix4fv(shader.getMatrixHandle(), 1, false, projectionMatrix, 0);

        int yUniformId = shader.getUniformLocation(yUniform);
        int yCoordinateId = shader.getAttribLocation(yCoordinateAttrib);
        int yTextureMatrixId = shader.getUniformLocation(yMatrixUniform);
        // textures[0] feeds the Y inputs and textures[1] the VU inputs; renderWithBuffer
        // guarantees at least two entries.
        bindTextureUnit(textures[0], yUniformId, yCoordinateId, yTextureMatrixId, 0);

        int vuUniformId = shader.getUniformLocation(vuUniform);
        int vuCoordinateId = shader.getAttribLocation(vuCoordinateAttrib);
        int vuTextureMatrixId = shader.getUniformLocation(vuMatrixUniform);
        bindTextureUnit(textures[1], vuUniformId, vuCoordinateId, vuTextureMatrixId, 1);

        planeDrawable.render(shader.program());

        // Disables the arrays enabled in bindTextureUnit, so later draws do not read these client
        // pointers.
        glDisableVertexAttribArray(yCoordinateId);
        glDisableVertexAttribArray(vuCoordinateId);
    }

    // endregion

    /* ===========================================================================*/
    // region *** Public methods ***
    /* ===========================================================================*/

    public void renderWithBuffer(Texture[] textures, Buffer outputBuffer)
    {
        // Fewer than two textures cannot supply both planes, so the frame is skipped and the
        // output is left untouched.
        if (textures == null || textures.length < 2) {
            Timber.w("Wrong Video Texture");
            return;
        }

        try {
            // Example: a 1920x1080 first texture with scale 0.5 gives a 960x540 framebuffer and
            // output.
            float scale = this.scale;
            Texture overlay = textures[0];

            int viewportWidth = (int) (overlay.getWidth() * scale);
            int viewportHeight = (int) (overlay.getHeight() * scale);

            // Rebuilds on an explicit request or on any size change; the old objects are freed
            // only when the last build completed.
            if (this.needsRebuild || viewportWidth != this.viewportWidth || viewportHeight != this.viewportHeight) {
                if (this.framebufferReady) {
                    this.releaseResources();
                }

                this.viewportWidth = viewportWidth;
                this.viewportHeight = viewportHeight;
                this.createFramebuffer(this.viewportWidth, this.viewportHeight);

                glViewport(0, 0, this.viewportWidth, this.viewportHeight);
                // Maps pixel coordinates to clip space, so the plane rectangle below can be given
                // in pixels.
                Matrix.orthoM(this.projectionMatrix, 0, 0, this.viewportWidth, 0, this.viewportHeight, -100, 100);
                this.planeDrawable.updatePosition(new RectF(0.f, 0.f, (float)this.viewportWidth, (float)this.viewportHeight));

                needsRebuild = false;
            }

            glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0]);
            glViewport(0, 0, viewportWidth, viewportHeight);

            // Opaque black color and far depth, so areas the plane does not cover come out black
            // and telestrations start with an empty depth buffer.
            glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            glClearDepthf(1.0f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            drawPlanes(textures);

            boolean mirrorX = false;
            boolean mirrorY = false;

            // Only TextureRaw carries mirror flags; for other texture types, telestrations render
            // unmirrored.
            if (overlay instanceof TextureRaw) {
                TextureRaw texture = (TextureRaw) overlay;
                mirrorX = texture.isMirrorX();
                mirrorY = texture.isMirrorY();
            }

            renderTelestrations(mirrorX, mirrorY);
            // Reads before unbinding, because glReadPixels reads from the bound framebuffer.
            readPixels(outputBuffer);
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }
        catch (Exception ex) {
            // Any failure, including a missing setup or an interrupted metadata read, is logged
            // and the frame is dropped.
            Timber.w(ex, "Cannot compose the video with AR Telestrations");
        }
    }

    // endregion

    /* ===========================================================================*/
    // region *** Setup & teardown ***
    /* ===========================================================================*/

    public void setup()
    {
        // Must run with the GL context current before the first renderWithBuffer; it creates the
        // program and a unit plane that the first rebuild resizes.
        this.shader = RenderModel.getInstance().getShaderManager().createShader("texture_composer", R.raw.single_nv21_vert, R.raw.single_nv21_frag);
        this.planeDrawable = new DrawablePlane("video", new RectF(0f, 0f, 1f, 1f));
        this.needsRebuild = true;
    }

    public void tearDown()
    {
        // Frees the GL objects but keeps the shader and plane, so renderWithBuffer can resume
        // after a rebuild.
        releaseResources();
        needsRebuild = true;
    }

    // endregion
}
