/*
 * Keeps one process-wide telestration model and depth manager and brings the model in line with
 * shared session state. redraw queues a RedrawRunnable and starts a worker thread when none is
 * alive; that thread takes jobs in arrival order until the list is empty. Each job matches
 * drawables by id against a Telestration snapshot for pins, arrows, curves and their AR forms. It
 * updates or creates the ones present, removes the absent ones, and leaves the local participant's
 * own items alone unless redrawAll is set. Lifecycle calls such as setup, pause, resume, render
 * and tearDown are forwarded to the model under the manager's lock.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.Ownable;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import java8.util.Optional;
import java8.util.function.Predicate;

import timber.log.Timber;

public class TelestrationManager {
    private static TelestrationManager instance = null;
    private TelestrationModel telestrationModel = new TelestrationModel();
    private TelestrationDepthManager depthManager = new TelestrationDepthManager();
    /**
     * Jobs wait here for the worker. This list is also the lock that guards redrawThread, which is
     * null or finished whenever no worker is running.
     */
    public ArrayList<Runnable> pendingRedraws = new ArrayList<>();
    public Thread redrawThread = null;

    /**
     * One reconciliation pass against the state snapshot and model it was given; a later state
     * change needs a new job.
     */
    public class RedrawRunnable implements Runnable {
        private final String participantId;
        private final Telestration telestration;
        private final TelestrationModel model;
        private final boolean redrawAll;

        public RedrawRunnable(String participantId, Telestration telestration, TelestrationModel model, boolean redrawAll) {
            this.participantId = participantId;
            this.telestration = telestration;
            this.redrawAll = redrawAll;
            this.model = model;
        }

        /**
         * In a partial redraw only items owned by someone other than the local participant
         * qualify, so the local user's own drawings are neither updated nor removed. With
         * redrawAll every item passes.
         */
        private boolean shouldRedrawOwnable(String currentParticipantId, Ownable ownable) {
            if (redrawAll) {
                return true;
            }

            return !Objects.equals(ownable.getOwner(), currentParticipantId);
        }

        /**
         * Applies the same ownership rule to drawables that are already in the model.
         */
        private boolean shouldRedrawDrawable(String currentParticipantId, TelestrationDrawable drawable) {
            if (redrawAll) {
                return true;
            }

            return !Objects.equals(drawable.getOwner(), currentParticipantId);
        }

        /**
         * The state z-index is converted by the depth manager into the GL depth the new drawable
         * is created with.
         */
        private TelestrationDrawablePushPin createDrawablePushPin(PushPin pin) {
            return model.newPushPin(
                    pin.getOwner(),
                    pin.getId(),
                    pin.getPosition(),
                    getDepthManager().getGLZIndex(pin.getZIndex()),
                    pin.getColor()
            );
        }

        private TelestrationDrawableCurve createDrawableCurve(Curve curve) {
            return model.newCurve(
                    curve.getOwner(),
                    curve.getId(),
                    curve.getPoints(),
                    getDepthManager().getGLZIndex(curve.getzIndex()),
                    curve.getColor());
        }

        private TelestrationDrawableArrow createDrawableArrow(Arrow arrow) {
            return model.newArrow(
                    arrow.getOwner(),
                    arrow.getId(),
                    arrow.getStart(),
                    arrow.getEnd(),
                    getDepthManager().getGLZIndex(arrow.getzIndex()),
                    arrow.getColor()
            );
        }
        /**
         * AR drawables are created with a fixed 1.0f instead of a depth-manager value and are
         * marked drawingCompleted right after creation.
         */
        private ARTelestrationDrawableCurve createArDrawableCurve(ARCurve arCurve) {
            ARTelestrationDrawableCurve drawable = model.newARCurve(arCurve.getOwner(), arCurve.getId(), arCurve.getPoints(), 1.0f, arCurve.getColor(), null, true);
            drawable.drawingCompleted = true;
            return drawable;
        }
        private ARTelestrationDrawablePushPin createArDrawablePushPin(ARPushPin arPushPin) {
            ARTelestrationDrawablePushPin drawable = model.newARPushPin(arPushPin.getOwner(), arPushPin.getId(), 1.0f, arPushPin.getColor(), null, true);
            drawable.drawingCompleted = true;
            return drawable;
        }
        private ARTelestrationDrawableArrow createArDrawableArrow(ARArrow arArrow) {
            ARTelestrationDrawableArrow drawable = model.newARArrow(arArrow.getOwner(), arArrow.getId(), 1.0f, arArrow.getColor(), null, true);
            drawable.drawingCompleted = true;
            return drawable;
        }

        @Override
        public synchronized void run() {
            Timber.d("JEDI tele redraw");
            final String localParticipantId = HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();

            // A partial redraw triggered by the local participant is dropped without touching the
            // model.
            if (!redrawAll && Objects.equals(participantId, localParticipantId)) {
                return;
            }

            // In navigation mode every drawable is removed and no reconciliation takes place.
            if (HLGssVideoManager.getInstance().getDocSharingMode() == DocSharingModes.NAVIGATION_MODE) {
                model.clear();
                return;
            }

            final Predicate<Ownable> shouldRedrawOwnable = (Ownable ownable) -> shouldRedrawOwnable(localParticipantId, ownable);
            final Predicate<TelestrationDrawable> shouldRedrawDrawable = (TelestrationDrawable drawable) -> shouldRedrawDrawable(localParticipantId, drawable);

            // Set by any update that reports a change and by any removal. It decides whether the
            // follow-up work at the end runs.
            boolean modelChanged = false;

            // remove all model pushPins that are not in gss state
            HashSet<String> gssPinIds = new HashSet<>();
            // The ids collected here are the ones that protect model pins from removal in the next
            // loop. This first pass passes the state z-index to update without converting it.
            for (PushPin gssPin : telestration.getPushPins()) {
                if (!shouldRedrawOwnable.test(gssPin)) {
                    continue;
                }

                gssPinIds.add(gssPin.getId());
                // orElseGet builds a drawable only when the model has none with this id.
                TelestrationDrawablePushPin modelPin = Optional.ofNullable(model.getPushPin(gssPin.getId()))
                        .orElseGet(() -> createDrawablePushPin(gssPin));
                // Here, we update bot new and existing ones
                modelChanged |= modelPin.update(gssPin.getPosition(), gssPin.getZIndex(), gssPin.getColor());
            }

            // For example, say state holds remote pins A and B, and the model holds A, C (remote)
            // and D (local). A partial redraw removes only C, while redrawAll removes both C and
            // D.
            for (TelestrationDrawablePushPin drawable : model.getPushPins()) {
                if (gssPinIds.contains(drawable.getUid())) {
                    continue;
                }//end if gssPinIds.contains(drawable.getUid()) = t

                if (shouldRedrawDrawable.test(drawable)) {
                    model.removePushPin(drawable.getUid());
                    modelChanged = true;
                }
            }//end for (TelestrationDrawablePushPin drawable: model.getPushPins()) t


            // remove all model arrows that are not in gss state
            Set<String> gssArrowIds = new HashSet<>();
            for (Arrow gssArrow : telestration.getArrows()) {
                if (!shouldRedrawOwnable.test(gssArrow)) {
                    continue;
                }//end if (!shouldRedrawOwnable.test(gssArrow)) t

                gssArrowIds.add(gssArrow.getId());
                float glZIndex = getDepthManager().getGLZIndex(gssArrow.getzIndex());
                // Arrows are updated with the end point only. The start point is used only when a
                // new arrow is created.
                modelChanged |= Optional.ofNullable(model.getArrow(gssArrow.getId()))
                        .orElseGet(() -> createDrawableArrow(gssArrow))
                        .update(gssArrow.getEnd(), glZIndex, gssArrow.getColor());
            }//end for (Arrow gssArrow : telestration.getArrows()) t

            // Removal also runs when state holds no arrows of this owner set, so absent model
            // arrows are then removed.
            for (TelestrationDrawableArrow drawable : model.getArrows()) {
                if (gssArrowIds.contains(drawable.getUid())) {
                    continue;
                }//end if gssArrowIds.contains(drawable.getUid()) t

                if (shouldRedrawDrawable.test(drawable)) {
                    model.removeArrow(drawable.getUid());
                    modelChanged = true;
                }
            }//end for (TelestrationDrawableArrow drawable : model.getArrows()) t


            // remove all model curves that are not in gss state
            Set<String> gssCurveIds = new HashSet<>();
            for (Curve gssCurve : telestration.getCurves()) {
                if (!shouldRedrawOwnable.test(gssCurve)) {
                    continue;
                }//end if (!shouldRedrawOwnable.test(gssCurve)) t

                gssCurveIds.add(gssCurve.getId());
                float glZIndex = getDepthManager().getGLZIndex(gssCurve.getzIndex());
                // Curves are updated with their full point list together with GL depth and color.
                modelChanged |= Optional.ofNullable(model.getCurve(gssCurve.getId()))
                        .orElseGet(() -> createDrawableCurve(gssCurve))
                        .update(gssCurve.getPoints(), glZIndex, gssCurve.getColor());
            }//end for (Curve gssCurve : telestration.getCurves()) t

            // As with arrows, absent model curves are removed even when state holds none.
            for (TelestrationDrawableCurve drawable : model.getCurves()) {
                if (gssCurveIds.contains(drawable.getUid())) {
                    continue;
                }//end if gssCurveIds.contains(drawable.getUid()) t

                if (shouldRedrawDrawable.test(drawable)) {
                    model.removeCurve(drawable.getUid());
                    modelChanged = true;
                }
            }


            // Pins are reconciled a second time, now passing the depth manager's GL z-index to
            // update. The id set is rebuilt from scratch for this pass.
            gssPinIds.clear();
            for (PushPin gssPin : telestration.getPushPins()) {
                if (!shouldRedrawOwnable.test(gssPin)) {
                    continue;
                }//end if (!shouldRedrawOwnable.test(gssPin)) t

                gssPinIds.add(gssPin.getId());
                float glZIndex = getDepthManager().getGLZIndex(gssPin.getZIndex());

                modelChanged |= Optional.ofNullable(model.getPushPin(gssPin.getId()))
                        .orElseGet(() -> createDrawablePushPin(gssPin))
                        .update(gssPin.getPosition(), glZIndex, gssPin.getColor());
            }//end for (PushPin gssPin : telestration.getPushPins()) t

            // This removal runs only when at least one qualifying pin was kept. When none was
            // kept, stale pins were already removed by the first pass.
            if (!gssPinIds.isEmpty()) {
                for (TelestrationDrawablePushPin drawable : model.getPushPins()) {
                    if (gssPinIds.contains(drawable.getUid())) {
                        continue;
                    }

                    if (shouldRedrawDrawable.test(drawable)) {
                        model.removePushPin(drawable.getUid());
                        modelChanged = true;
                    }
                }
            }


            // Each id set is cleared before reuse, so ids from 2D items cannot shield AR drawables
            // of the same kind from removal.
            gssCurveIds.clear();
            for (ARCurve arCurve : telestration.getARCurves()) {
                if (!shouldRedrawOwnable.test(arCurve)) {
                    continue;
                }

                gssCurveIds.add(arCurve.getId());
                modelChanged |= Optional.ofNullable(model.getARCurve(arCurve.getId()))
                        .orElseGet(() -> createArDrawableCurve(arCurve))
                        .update(arCurve);
            }

            for (ARTelestrationDrawableCurve drawable : model.getARCurves()) {
                if (gssCurveIds.contains(drawable.getUid())) {
                    continue;
                }

                if (shouldRedrawDrawable.test(drawable)) {
                    model.removeARCurve(drawable.getUid());
                    modelChanged = true;
                }
            }

            gssPinIds.clear();
            for (ARPushPin arPushPin : telestration.getARPushPins()) {
                if (!shouldRedrawOwnable.test(arPushPin)) {
                    continue;
                }

                gssPinIds.add(arPushPin.getId());
                // AR pins and arrows are fed the whole state object through updateFromGss, and its
                // result counts as a change just like update.
                modelChanged |= Optional.ofNullable(model.getARPushPin(arPushPin.getId()))
                        .orElseGet(() -> createArDrawablePushPin(arPushPin))
                        .updateFromGss(arPushPin);
            }

            for (ARTelestrationDrawablePushPin drawable : model.getARPushPins()) {
                if (gssPinIds.contains(drawable.getUid())) {
                    continue;
                }

                if (shouldRedrawDrawable.test(drawable)) {
                    model.removeARPushPin(drawable.getUid());
                    modelChanged = true;
                }
            }


            gssArrowIds.clear();
            for (ARArrow arArrow : telestration.getARArrows()) {
                if (!shouldRedrawOwnable.test(arArrow)) {
                    continue;
                }

                gssArrowIds.add(arArrow.getId());
                modelChanged |= Optional.ofNullable(model.getARArrow(arArrow.getId()))
                        .orElseGet(() -> createArDrawableArrow(arArrow))
                        .updateFromGss(arArrow);
            }

            for (ARTelestrationDrawableArrow drawable : model.getARArrows()) {
                if (gssArrowIds.contains(drawable.getUid())) {
                    continue;
                }

                if (shouldRedrawDrawable.test(drawable)) {
                    model.removeARArrow(drawable.getUid());
                    modelChanged = true;
                }
            }

            // This follow-up work runs once per job, and only when something was added, updated or
            // removed.
            if (modelChanged) {
                model.markCoordinatesDirty();
                model.updateARCameraCurrentFrameLock();
            }
            Timber.d("&&& redraw after");
        }
    }

    private TelestrationManager() {
    }

    /**
     * Creates the single instance lazily. The class-level lock keeps two threads from each
     * creating one.
     */
    public static synchronized TelestrationManager getInstance() {
        if (null == TelestrationManager.instance) {
            TelestrationManager.instance = new TelestrationManager();
        }
        return TelestrationManager.instance;
    }

    public TelestrationDepthManager getDepthManager() { return depthManager; };

    public TelestrationModel getTelestrationModel() {return telestrationModel;}

    /**
     * Removes the drawable with the given uuid from the model.
     */
    public synchronized void deleteTelestration(String who, String uuid) {
        telestrationModel.removeDrawable(uuid);
    }

    /**
     * The depth manager is reset before the model is set up, and the model is then refilled from
     * session state through the video manager.
     */
    public synchronized void setup() {
        depthManager.reset();
        telestrationModel.setup();

        HLGssVideoManager.getInstance().drawTelestrationFromState();
    }

    public synchronized void pause() {
        telestrationModel.pause();
    }

    public synchronized void resume() {
        telestrationModel.resume();
    }

    public synchronized void render(Rect viewport) { telestrationModel.render(viewport);}

    public synchronized void tearDown() {
        telestrationModel.tearDown();
    }

    /**
     * Clears every drawable, then asks the video manager to draw again from session state.
     */
    public synchronized void reset() {
        telestrationModel.clear();
        HLGssVideoManager.getInstance().drawTelestrationFromState();
    }

    /**
     * Each id is the key for both the model drawable and the state curve or arrow. Only ids whose
     * model drawable is a curve or an arrow are handled. An id with no model drawable or of
     * another type is skipped even if state holds an item for it, and a state item that is gone
     * removes the model item.
     */
    public synchronized void reset(Set<String> affectedParticipantIds) {
        if(affectedParticipantIds.isEmpty()) {return;}
        Telestration telestration = HLGssVideoManager.getInstance().getGssSessionState().getTelestration();
        for (String participantId : affectedParticipantIds) {
            TelestrationDrawable drawable = telestrationModel.getDrawable(participantId);
            if (drawable instanceof TelestrationDrawableCurve) {
                TelestrationDrawableCurve modelCurve = telestrationModel.getCurve(participantId);
                Curve gssCurve = telestration.getCurve(participantId);
                if (gssCurve != null) {
                    List<PointF> points = gssCurve.getPoints();
                    float glzIndex = getDepthManager().getGLZIndex(gssCurve.getzIndex());
                    String color = gssCurve.getColor();
                    if(modelCurve == null) {
                        modelCurve = telestrationModel.newCurve(participantId, points, glzIndex, color);
                    }
                    modelCurve.update(points, glzIndex, color);
                } else {
                    telestrationModel.removeCurve(participantId);
                }
            }
            if (drawable instanceof TelestrationDrawableArrow) {
                TelestrationDrawableArrow modelArrow = telestrationModel.getArrow(participantId);
                Arrow gssArrow = telestration.getArrow(participantId);
                if (gssArrow != null) {
                    PointF start = gssArrow.getStart();
                    PointF end = gssArrow.getEnd();
                    float glzIndex = getDepthManager().getGLZIndex(gssArrow.getzIndex());
                    String color = gssArrow.getColor();

                    if(modelArrow == null) {
                        modelArrow = telestrationModel.newArrow(participantId, start, end, glzIndex, color);
                    }

                    // As in the redraw job, only the end point is passed to update.
                    modelArrow.update(end, glzIndex, color);
                } else {
                    telestrationModel.removeArrow(participantId);
                }
            }
        }
    }

    /**
     * Not synchronized on the manager; it only marks the model's coordinates dirty.
     */
    public void triggerUpdate() {
        telestrationModel.markCoordinatesDirty();
    }

    /**
     * Queues a job and starts a worker only when none is alive. At most one redraw thread
     * processes jobs, and it takes them in the order they were queued.
     */
    public void redraw(String participantId, Telestration telestration, boolean redrawAll) {
        Timber.d("&&& redraw before");
        synchronized (pendingRedraws) {
            pendingRedraws.add(new RedrawRunnable(participantId, telestration, telestrationModel, redrawAll));

            // A live worker will pick up the new job, because it checks the list again under this
            // same lock before it exits.
            if (null != redrawThread && redrawThread.isAlive()) {
                return;
            }

            redrawThread = new Thread(null, new Runnable() {
                @Override
                public void run() {
                    // The worker clears redrawThread only while it holds the lock and finds the
                    // list empty. A job added later therefore finds redrawThread null and starts a
                    // new worker.
                    while (true) {
                        Runnable job;
                        synchronized (pendingRedraws) {
                            if (pendingRedraws.isEmpty()) {
                                redrawThread = null;
                                return;
                            }
                            job = pendingRedraws.remove(0);
                        }

                        // Jobs run outside the lock so redraw can keep queuing while a job is in
                        // progress.
                        if (null != job) {
                            job.run();
                        }
                    }
                }
            }, "redraw-thread");
            redrawThread.start();
        }
    }

    /**
     * The local participant id only fills the job's field. Because redrawAll is set, the job does
     * not stop on that id and processes every owner's items.
     */
    public synchronized void redrawEverything(Telestration telestration) {
        redraw(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), telestration, true);
    }
}
