/*
 * Draws up to two renderables, in slots 0 and 1, onto one full-viewport plane with a single shader
 * chosen from their input image types, then overlays telestrations. reset installs a new
 * renderable array and rebuilds the shader. update pulls the newest frame into each renderable
 * from its ring. render binds both renderables' textures at consecutive texture units, draws the
 * plane, then unbinds them. As a receiver with AR telestration on the video channel, render also
 * composes the local participant's textures into the AR ring, at most once per 66 ms.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;

import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.nio.ByteBuffer;

import timber.log.Timber;

public class RenderRoleCooperation extends RenderRole {

    /**
     * Created only on Android N (API 24) and later; every use re-checks the SDK level as well.
     */
    private ARVideoTelestrationComposer arComposer;
    private Shader shader = null;
    /**
     * Zero lets the next eligible render compose immediately; reset and tearDown put it back to
     * zero.
     */
    private long lastRenderTime = 0;
    private long minRenderInterval = 0;
    /**
     * The single quad drawn every frame; its position follows the render rect whenever the size
     * changes.
     */
    private DrawablePlane mainPlane = new DrawablePlane("main", new RectF(0.0f, 1.0f, 1.0f, 0.0f));
    /**
     * Copy of the last render rect whose size was applied to mainPlane; compared by width and
     * height only.
     */
    private RectF lastRect;

    /**
     * Key handed to createShader, taken from the vertex shader resource id.
     */
    private String shaderName;
    private int fragmentShaderRes, vertexShaderRes;

    public RenderRoleCooperation(Renderable[] renderables) {
        super(renderables);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arComposer = new ARVideoTelestrationComposer();
        }
        reset(renderables);

        lastRenderTime = 0;
        minRenderInterval = 66; // 66 ms, about 15 fps
    }

    private Buffer.ImageEnum imageTypeAt(int index) {
        Renderable r = renderableAt(index);
        if (r != null) {
            return r.getInputImageType();
        }
        return null;
    }

    /**
     * Maps the two input types to a shader pair. One present type gives the single_* shader of
     * that type. Mixed pairs match in either order, and two I420 inputs get the dual I420 shader.
     * Any other pair, such as two ARGB inputs, only logs a warning and leaves the previous
     * resource ids in place.
     */
    private void chooseShaderResources() {
        Buffer.ImageEnum type1 = imageTypeAt(0);
        Buffer.ImageEnum type2 = imageTypeAt(1);

        if (type1 == null && type2 != null) {
            switch (type2) {
                case ARGB:
                    vertexShaderRes = R.raw.single_argb_vert;
                    fragmentShaderRes = R.raw.single_argb_frag;
                    break;
                case NV21:
                    vertexShaderRes = R.raw.single_nv21_vert;
                    fragmentShaderRes = R.raw.single_nv21_frag;
                    break;
                case I420:
                    vertexShaderRes = R.raw.single_i420_vert;
                    fragmentShaderRes = R.raw.single_i420_frag;
                    break;
            }
        } else if (type1 != null && type2 == null) {
            switch (type1) {
                case ARGB:
                    vertexShaderRes = R.raw.single_argb_vert;
                    fragmentShaderRes = R.raw.single_argb_frag;
                    break;
                case NV21:
                    vertexShaderRes = R.raw.single_nv21_vert;
                    fragmentShaderRes = R.raw.single_nv21_frag;
                    break;
                case I420:
                    vertexShaderRes = R.raw.single_i420_vert;
                    fragmentShaderRes = R.raw.single_i420_frag;
                    break;
            }
        } else if ((type1 == Buffer.ImageEnum.NV21 && type2 == Buffer.ImageEnum.I420) ||
                (type2 == Buffer.ImageEnum.NV21 && type1 == Buffer.ImageEnum.I420)) {
            vertexShaderRes = R.raw.local_nv21_remote_i420_vert;
            fragmentShaderRes = R.raw.local_nv21_remote_i420_frag;
        } else if ((type1 == Buffer.ImageEnum.ARGB && type2 == Buffer.ImageEnum.I420) ||
                (type2 == Buffer.ImageEnum.ARGB && type1 == Buffer.ImageEnum.I420)) {
            vertexShaderRes = R.raw.local_argb_remote_i420_vert;
            fragmentShaderRes = R.raw.local_argb_remote_i420_frag;
        } else if ((type1 == Buffer.ImageEnum.NV21 && type2 == Buffer.ImageEnum.ARGB) ||
                (type2 == Buffer.ImageEnum.NV21 && type1 == Buffer.ImageEnum.ARGB)) {
            vertexShaderRes = R.raw.local_nv21_remote_argb_vert;
            fragmentShaderRes = R.raw.local_nv21_remote_argb_frag;
        } else if (type1 == Buffer.ImageEnum.I420 && type2 == Buffer.ImageEnum.I420) {
            vertexShaderRes = R.raw.remote_i420_remote_i420_vert;
            fragmentShaderRes = R.raw.remote_i420_remote_i420_frag;
        } else if (type1 == null && type2 == null) {
            shaderName = "null";
        } else {
            Timber.w("unknown image types. Type1: %s type2: %s", type1, type2);
        }

        // Overwrites any name set above, so the name always follows the vertex resource id.
        shaderName = String.valueOf(vertexShaderRes);
        Timber.d("shaderName: %s", shaderName);
    }

    /**
     * An index past the end gives null, so a one-element array behaves as if slot 1 were empty.
     */
    private Renderable renderableAt(int index) {
        if (index > renderables.length - 1) {
            return null;
        }
        return renderables[index];
    }


    @Override
    public void blackout() {
        // Covers the buffer types of both slots; an empty slot passes null.
        BufferManager.getInstance().blackoutBuffer(imageTypeAt(0));
        BufferManager.getInstance().blackoutBuffer(imageTypeAt(1));
    }

    @Override
    public void render(Rect renderRect) {
        super.render(renderRect);

        boolean wantAR = HLGssVideoManager.getInstance().isArTelestrationEnabled();
        RenderModel.getInstance().getShaderManager().activateShader(shader);

        // With no renderables, reset chose the black shader, so the plane is drawn without binding
        // any texture.
        if (renderableAt(0) != null || renderableAt(1) != null) {
            // Rebuilding the plane only on a size change keeps its vertex data stable; a moved
            // rect of the same size keeps the old position.
            if (lastRect == null ||
                    lastRect.width() != renderRect.width() ||
                    lastRect.height() != renderRect.height()) {
                lastRect = new RectF(renderRect);
                mainPlane.updatePosition(lastRect);
            }

            // Texture unit offset: the second renderable starts after the units the first uses, so
            // an ARGB first renderable (one unit) puts the second at unit 1.
            int offset = 0;
            if (renderableAt(0) != null) {
                renderableAt(0).enable(shader,
                        offset,
                        lastRect);
                offset += renderableAt(0).getNumberOfLocations();
            }
            if (renderableAt(1) != null) {
                renderableAt(1).enable(shader,
                        offset,
                        lastRect);
            }

            mainPlane.render(shader.program());

            // Turns off the coordinate attributes enabled above before the telestration overlay
            // draws.
            if (renderableAt(0) != null) {
                renderables[0].disable(shader);
            }
            if (renderableAt(1) != null) {
                renderables[1].disable(shader);
            }
        } else {
            mainPlane.render(shader.program());
        }

        TelestrationManager.getInstance().render(renderRect);

        // AR telestrations are drawn for a receiver, or for any role while the video is frozen.
        if (wantAR) {
            if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER || HLGssVideoManager.getInstance().isFrozen()) {
                TelestrationManager.getInstance().getTelestrationModel().renderARTelestrations(renderRect);
            }

            //render openGL composition of AR and Video into a local ring buffer
            if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER &&
                    !HLGssVideoManager.getInstance().isFreezing() && HLGssVideoManager.getInstance().getArChannel() == ARChannel.VIDEO) {

                if (arComposer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    long now = SystemClock.elapsedRealtime();
                    long elapsedTime = now - lastRenderTime;
                    // Throttle: a render 40 ms after the last composition returns here, and
                    // composition waits until 66 ms have passed; the telestration drawing above
                    // has already run.
                    if (elapsedTime < minRenderInterval) {
                        return;
                    }
                    lastRenderTime = now;

                    // Only the local participant's renderable is composed; with no local
                    // participant, renderable manager or renderable, nothing is written.
                    StateParticipant p = HLGssVideoManager.getInstance().getLocalParticipant();
                    Renderable renderable = null;
                    if (p != null) {
                        RenderableManager rm = RenderModel.getInstance().getRenderableManager();
                        if (rm != null) {
                            renderable = rm.getRenderableFromParticipantId(p.getParticipantId());
                        }
                    }
                    if (renderable != null) {
                        // With no write buffer, this frame's composition is skipped even though
                        // lastRenderTime has already advanced.
                        BufferHandle handle = BufferManager.getInstance().getArRing().getWriteBuffer();
                        if (handle != null) {
                            try {
                                renderable.getTextures();
                                ByteBuffer bb = handle.getBufferData();
                                bb.position(0);
                                // The composed output carries no mirror flags, whatever the slot
                                // held before.
                                handle.getBuffer().mirrorX = false;
                                handle.getBuffer().mirrorY = false;
                                arComposer.renderWithBuffer(renderable.getTextures(), handle.getBuffer());
                            } finally {
                                handle.release();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reset(Renderable[] renderables) {
        this.renderables = renderables;

        // An empty array, or two empty slots, bypasses chooseShaderResources and uses the plain
        // black shader.
        if (renderableAt(0) == null && renderableAt(1) == null) {
            // nothing to show: plain black
            vertexShaderRes = R.raw.color_vert;
            fragmentShaderRes = R.raw.black_frag;
            shaderName = String.valueOf(vertexShaderRes);
        } else {
            chooseShaderResources();
        }

        lastRenderTime = 0;

        // Rebuilds the shader without blacking out buffers, and re-runs the composer's setup.
        setup(false);
    }


    @Override
    public void setup(boolean clear) {
        // RenderModel passes true on first setup; the constructor's reset has already created the
        // shader once with false.
        if (clear) {
            blackout();
        }
        shader = RenderModel.getInstance().getShaderManager().createShader(shaderName, vertexShaderRes, fragmentShaderRes);

        if (arComposer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arComposer.setup();
        }
    }

    @Override
    public void tearDown() {
        // Releases the composer but not the renderables, which RenderModel tears down through its
        // RenderableManager.
        lastRenderTime = 0;
        shader = null;
        if (arComposer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arComposer.tearDown();
        }
    }

    @Override
    public void update() {
        // Pulls each slot's newest frame from its ring so the next render draws it.
        Renderable r1 = renderableAt(0);
        if (r1 != null) {
            BufferManager.getInstance().readFromRing(r1);
        }
        Renderable r2 = renderableAt(1);
        if (r2 != null) {
            BufferManager.getInstance().readFromRing(r2);
        }
    }
}
