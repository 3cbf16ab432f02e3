/*
 * Owns the renderer's lifecycle as one shared instance. setup and resume build the following in
 * order: a shader manager; a renderable manager fed from the video manager's state render data;
 * the texture and telestration singletons; and finally a RenderRoleCooperation over the current
 * renderables. pause and tearDown dismantle them in roughly reverse order. The cooperation must
 * come last, because its constructor asks this model for the shader manager to create its shader.
 * Per frame, update and render are forwarded to the cooperation. updateRenderables only raises a
 * flag, which update applies before reading new frames.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.graphics.Rect;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import timber.log.Timber;

public class RenderModel {

    /**
     * Lazily created by getInstance; RenderRole and RenderRoleCooperation reach the shader and
     * renderable managers through it.
     */
    private static RenderModel instance;

    private ShaderManager shaderManager = null;
    private RenderableManager renderableManager = null;
    /**
     * Set by updateRenderables and cleared by update once the cooperation has been reset with the
     * new renderable array.
     */
    private boolean renderablesNeedReset;
    private RenderRoleCooperation roleCooperation;

    /**
     * Keeps the roleCooperation reference; only its shader reference and composer are released.
     */
    private void tearDownRoleCooperation() {
        if (roleCooperation != null) {
            roleCooperation.tearDown();
        }
    }

    /**
     * Needs renderableManager and shaderManager already set, since the cooperation's constructor
     * picks and creates its shader at once; passing true also blacks out its buffers first.
     */
    private void setupRoleCooperation(boolean includeBufferSetup) {
        roleCooperation = new RenderRoleCooperation(renderableManager.getRenderables());
        roleCooperation.setup(includeBufferSetup);
    }

    public static synchronized RenderModel getInstance() {
        if (instance == null) {
            instance = new RenderModel();
        }
        return instance;
    }

    public RenderableManager getRenderableManager() {
        return renderableManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    /**
     * Differs from tearDown only in pausing, rather than tearing down, the telestration manager.
     */
    public void pause() {
        Timber.v("pause");

        tearDownRoleCooperation();

        if (renderableManager != null) {
            renderableManager.tearDown();
        }
        renderableManager = null;

        TextureManager.getInstance().tearDown();

        TelestrationManager.getInstance().pause();

        if (shaderManager != null) {
            shaderManager.tearDown();
        }
        shaderManager = null;
    }

    public void render(Rect renderRect) {
        if (roleCooperation != null) {
            roleCooperation.render(renderRect);
        }
    }

    /**
     * Same as setup, except the telestration manager is resumed and the cooperation's buffers are
     * not blacked out.
     */
    public void resume() {
        Timber.v("resume");
        shaderManager = new ShaderManager();
        shaderManager.setup();

        renderableManager = new RenderableManager();
        renderableManager.setup(HLGssVideoManager.getInstance().getStateRenderData());

        TextureManager.getInstance().setup();

        TelestrationManager.getInstance().resume();

        setupRoleCooperation(false);
    }

    /**
     * Only I420 renderables take a mirror flag; an unknown participant or another renderable type
     * does nothing, since instanceof is false for null.
     */
    public void setParticipantMirrorX(String participantId, boolean mirror) {
        if (renderableManager != null) {
            Renderable r = renderableManager.getRenderableFromParticipantId(participantId);
            if (r instanceof RenderableI420) {
                ((RenderableI420) r).setMirrorX(mirror);
            }
        }
    }

    public void setParticipantMirrorY(String participantId, boolean mirror) {
        if (renderableManager != null) {
            Renderable r = renderableManager.getRenderableFromParticipantId(participantId);
            if (r instanceof RenderableI420) {
                ((RenderableI420) r).setMirrorY(mirror);
            }
        }
    }


    public void setup() {
        Timber.v("setup");
        shaderManager = new ShaderManager();
        shaderManager.setup();

        renderableManager = new RenderableManager();
        renderableManager.setup(HLGssVideoManager.getInstance().getStateRenderData());

        TextureManager.getInstance().setup();

        TelestrationManager.getInstance().setup();

        setupRoleCooperation(true);
    }

    public void tearDown() {
        Timber.v("tearDown");

        tearDownRoleCooperation();

        if (renderableManager != null) {
            renderableManager.tearDown();
        }
        renderableManager = null;

        TextureManager.getInstance().tearDown();

        TelestrationManager.getInstance().tearDown();

        if (shaderManager != null) {
            shaderManager.tearDown();
        }
        shaderManager = null;
    }

    /**
     * Applying a pending renderable change here means the new shader is created on the update
     * path, just before the cooperation reads fresh frames from the rings.
     */
    public void update() {
        if (roleCooperation != null) {
            if (renderablesNeedReset) {
                roleCooperation.reset(renderableManager.getRenderables());
                renderablesNeedReset = false;
            }
            roleCooperation.update();
        }
    }


    // add or remove renderables
    public void updateRenderables(StateRenderData renderData) {
        // The manager is reconfigured at once, but the cooperation keeps the old array until the
        // next update; ignored while the manager is null after pause or tearDown.
        if (renderableManager != null) {
            renderableManager.setup(renderData);
            renderablesNeedReset = true;
        }
    }
}
