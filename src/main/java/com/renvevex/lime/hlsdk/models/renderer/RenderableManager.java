/*
 * Builds the set of renderables for a call layout from a StateRenderData snapshot, keyed by
 * participant id. setup uses the local participant's role to decide which participants get a
 * renderable and of which kind. The local participant's stream gets an NV21 renderable named
 * "local", remote streams get I420, and in photo mode the receiver gets an ARGB renderable named
 * "frozen". Every renderable created has its setup called before setup returns, and tearDown
 * releases all of them and forgets them.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.text.TextUtils;

import com.renvevex.libballyhooj.gss.models.RoleType;

import java.util.HashMap;
import java.util.Map;

public class RenderableManager {

    /**
     * The map is keyed by participant id; a second put for the same id replaces the first
     * renderable.
     */
    private Map<String, Renderable> renderables = new HashMap<>();
    /**
     * This is set in photo mode, and the same object is also stored in renderables under the
     * receiver's id.
     */
    private RenderableARGB photoRenderable = null;
    /**
     * This is the initial texture size handed to every renderable constructor.
     */
    private int viewWidth = 256;
    private int viewHeight = 256;

    /**
     * Mirroring is copied from the participant only for I420; NV21 renderables take their
     * mirroring from each incoming buffer instead.
     */
    private RenderableI420 createI420Renderable(StateRenderData.RenderParticipant participant, String name) {
        RenderableI420 renderable = new RenderableI420(name, viewWidth, viewHeight);
        renderable.setStreamId(participant.getStreamId());
        renderable.setMirrorX(participant.isMirrorX());
        renderable.setMirrorY(participant.isMirrorY());
        return renderable;
    }

    private RenderableNV21 createNV21Renderable(StateRenderData.RenderParticipant participant, String name) {
        RenderableNV21 renderable = new RenderableNV21(name, viewWidth, viewHeight);
        renderable.setStreamId(participant.getStreamId());
        return renderable;
    }

    public RenderableARGB getPhotoRenderable() { return  this.photoRenderable; }
    public Renderable getRenderableFromParticipantId(String participantId) {
        return renderables.get(participantId);
    }

    public Renderable[] getRenderables() {
        return renderables.values().toArray(new Renderable[renderables.size()]);
    }

    public void setup(StateRenderData stateRenderData) {

        // Earlier entries are dropped here without their tearDown being called; tearDown() is the
        // method that releases them.
        this.renderables.clear();

        // A null role leaves the map empty, so the setup loop below has nothing to run.
        RoleType localRole = stateRenderData.getLocalRenderParticipant().getRole();
        if (localRole != null) {
            switch (localRole) {
                // In the observer case nothing is shown unless both a receiver and a helper exist,
                // and the local participant gets no renderable.
                case OBSERVER: {
                    if (stateRenderData.getReceiver() != null && stateRenderData.getHelper() != null) {

                        // Photo mode replaces the receiver's stream with the frozen ARGB image,
                        // while the helper's stream is still shown if enabled.
                        if (stateRenderData.isPhotoMode()) {
                            this.photoRenderable = new RenderableARGB("frozen", this.viewWidth, this.viewHeight);
                            this.renderables.put(stateRenderData.getReceiver().getId(), this.photoRenderable);

                            if (stateRenderData.getHelper().shouldShowStream()) {
                                this.renderables.put(
                                        stateRenderData.getHelper().getId(),
                                        createI420Renderable(stateRenderData.getHelper(), "remote")
                                );
                            }
                        } else {
                            if (stateRenderData.getHelper().shouldShowStream()) {
                                this.renderables.put(
                                        stateRenderData.getHelper().getId(),
                                        createI420Renderable(stateRenderData.getHelper(), "remote")
                                );
                            }

                            // The receiver is named "local" only when the helper renderable
                            // already uses "remote", which keeps the two sets of shader variable
                            // names apart; when the helper is hidden, the receiver takes "remote"
                            // itself.
                            if (stateRenderData.getReceiver().shouldShowStream()) {
                                this.renderables.put(
                                        stateRenderData.getReceiver().getId(),
                                        createI420Renderable(
                                                stateRenderData.getReceiver(),
                                                stateRenderData.getHelper().shouldShowStream() ? "local" : "remote"
                                        )
                                );
                            }
                        }
                    }
                    break;
                }

                case HELPER: {
                    if (stateRenderData.getReceiver() != null && stateRenderData.getHelper() != null) {
                        // In the helper case the local participant's stream becomes an NV21
                        // renderable stored under the local id. It is built from the helper entry
                        // and takes that entry's stream id.
                        if (stateRenderData.getHelper().shouldShowStream()) {
                            this.renderables.put(
                                    stateRenderData.getLocalRenderParticipant().getId(),
                                    createNV21Renderable(stateRenderData.getHelper(), "local")
                            );
                        }

                        if (stateRenderData.isPhotoMode()) {
                            this.photoRenderable = new RenderableARGB("frozen", this.viewWidth, this.viewHeight);
                            this.renderables.put(stateRenderData.getReceiver().getId(), this.photoRenderable);
                        } else if (stateRenderData.getReceiver().shouldShowStream()) {
                            this.renderables.put(
                                    stateRenderData.getReceiver().getId(),
                                    createI420Renderable(stateRenderData.getReceiver(), "remote")
                            );
                        }
                    }
                    break;
                }

                // The receiver case mirrors the helper case: the helper is a remote I420
                // renderable, and the receiver is a local NV21 renderable unless photo mode
                // freezes it.
                case RECEIVER: {
                    if (stateRenderData.getReceiver() != null && stateRenderData.getHelper() != null) {
                        if (stateRenderData.getHelper().shouldShowStream()) {
                            this.renderables.put(
                                    stateRenderData.getHelper().getId(),
                                    createI420Renderable(stateRenderData.getHelper(), "remote")
                            );
                        }

                        if (stateRenderData.isPhotoMode()) {
                            this.photoRenderable = new RenderableARGB("frozen", this.viewWidth, this.viewHeight);
                            this.renderables.put(stateRenderData.getReceiver().getId(), this.photoRenderable);
                        } else if (stateRenderData.getReceiver().shouldShowStream()) {
                            this.renderables.put(
                                    stateRenderData.getReceiver().getId(),
                                    createNV21Renderable(stateRenderData.getReceiver(), "local")
                            );
                        }
                    }
                    break;
                }

                // getHelper and getReceiver return null for this role, so the participant list is
                // used directly. The participant matching the local id becomes an NV21 "local"
                // renderable, and every other shown participant becomes an I420 "remote" one.
                case FACE_TO_FACE: {
                    for(StateRenderData.RenderParticipant participant : stateRenderData.getRenderParticipantList()) {
                        if (TextUtils.equals(participant.getId(), stateRenderData.getLocalRenderParticipant().getId()) && participant.shouldShowStream()) {
                            this.renderables.put(
                                    participant.getId(),
                                    createNV21Renderable(participant, "local")
                            );
                        } else if (participant.shouldShowStream()) {
                            this.renderables.put(
                                    participant.getId(),
                                    createI420Renderable(participant, "remote")
                            );
                        }
                    }
                    break;
                }
            }
        }

        // setup runs once for each created renderable, after the whole map has been built.
        for(Map.Entry<String, Renderable> entry : this.renderables.entrySet()) {
            entry.getValue().setup();
        }
    }

    /**
     * Calls tearDown on each renderable and then empties the map.
     */
    public void tearDown() {
        for(Map.Entry<String, Renderable> entry : this.renderables.entrySet()) {
            entry.getValue().tearDown();
        }

        this.renderables.clear();
    }
}
