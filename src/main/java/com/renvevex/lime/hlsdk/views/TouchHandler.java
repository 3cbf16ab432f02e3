package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;

import timber.log.Timber;

/**
 * Handles touch events over the video view, deciding between pan/zoom and telestration.
 */
public class TouchHandler {
    /**
     * Specifies the state of our touch. These will
     * be used in {@link TouchHandler#handleTouchEvent(MotionEvent, Rect)} in a case statement.
     */
    public enum TouchMode {
        OFF,
        TELESTRATE,
        PANZOOM
    }

    // touch modes
    private TouchMode                 mode = TouchMode.OFF;

    /**
     * activeLock is the lock held for the current touch sequence, or null. lockPending makes the
     * rest of a sequence be ignored until UP or CANCEL.
     */
    private LockSession activeLock;
    private boolean lockPending;

    private GestureDetector                 gestureDetector;
    /**
     * Within the first 300 ms after down, a move starts telestration only if it is fast; after
     * that, any move starts it.
     */
    private static final int                TAP_TIMEOUT_MS = 300;
    /**
     * e.g. a 1000x800 view gives margins of 50 px left and right and 40 px top and bottom.
     */
    private static final double             EDGE_MARGIN_RATIO = 0.05;   // margin is equal to 5% of view window size
    /**
     * Velocity is measured in px per second, and the same 1000 is the speed threshold.
     */
    private static final int                VELOCITY_UNITS  = 1000;
    private boolean                         edgeTouched = false;
    private VelocityTracker                 velocityTracker = null;
    // telestration controllers
    private TelestrationController          zoomController;
    private AnnotationController annotationController;


    /**
     * Instantiate a TouchHandler object.
     *
     * @param context The context of the fragment/activity that this TouchHandler
     *                will run within.
     */
    public TouchHandler(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        zoomController = new TelestrationController();
        annotationController = new AnnotationController(context);
        velocityTracker = VelocityTracker.obtain();
    }

    private TouchMode resolveMode(TelestrationController telezoom) {
        if (isNotFaceToFace()) {
            if (canPanZoomPhoto() && !telezoom.isEnabled()) {
                return TouchMode.PANZOOM;
            }

            if (telezoom.isEnabled()) {
                return TouchMode.TELESTRATE;
            }
        }

        return TouchMode.OFF;
    }

    /**
     * Marks a touch as an edge touch when it lies outside the inner rect. For a 0,0,1000,800 view
     * the inner rect is 50,40,950,760, so (30,400) is an edge touch. Rect.contains excludes right
     * and bottom, and an empty view makes every touch an edge touch.
     */
    private void checkEdgeTouch(int x, int y, Rect r){
       edgeTouched =  !new Rect(r.left + (int) (r.width() * EDGE_MARGIN_RATIO),
                r.top + (int) (r.height() * EDGE_MARGIN_RATIO),
                r.right - (int) (r.width() * EDGE_MARGIN_RATIO),
                r.bottom - (int) (r.height() * EDGE_MARGIN_RATIO)
        ).contains(x, y);
    }


    /**
     * Custom listener responsible for tracking double taps over the view.
     * When a double tap is detected the photo transform is reset for the local user.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GestureListener() {}

        /**
         * Called when the tap of a double tap has occurred.
         *
         * @param motionEvent Motion event that caused this callback.
         * @return True if the event is consumed, false if the event should
         * continue to propagate.
         * See https://developer.android.com/reference/android/view/GestureDetector for more details in usage
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            // Acts only on the UP of the second tap, so it fires once per double tap, and only
            // when no mode is set and no lock other than a pan-zoom lock is held.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                if (mode == TouchMode.OFF && (activeLock==null || activeLock.getLockType()==PhotoLockType.PAN_ZOOM))
                    HLGssVideoManager.getInstance().resetPhotoTransformMatrix(true);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Timber.d("andrsdk-251 single tap");
            return super.onSingleTapConfirmed(e);

        }
    }

    /**
     * This method checks that the local role is not FACE_TO_FACE
     */
    private boolean isNotFaceToFace()
    {
        return RoleType.FACE_TO_FACE != (HLGssVideoManager.getInstance().getLocalRoleType());
    }

    /**
     * This method verify if the photo can be panned / pinch-zoomed
     * @return if pan/zoom on photo is enabled and the photo is in FROZEN/PHOTO_MODE or is in MARKUP MODE
     */
    private boolean canPanZoomPhoto(){
        boolean canZoom = false;
        HLGssVideoManager gss = HLGssVideoManager.getInstance();
        // Pan/zoom needs the feature enabled and the photo in photo mode, frozen, or in markup.
        if(gss.isPanZoomOnPhotoEnabled()){
            canZoom = (gss.isPhotoMode() || gss.isFrozen() || gss.inMarkupMode());
        }
        return canZoom;

    }


    // Various event callbacks for in/out of touch
    public void reset(){
        zoomController.clearAll();
    }

    public void onPhotoLockChanged(PhotoLockType type) {
        if (activeLock!=null) {
            boolean lostLock = false;
            // A PAN_ZOOM change always ends the held lock; a TELESTRATION change ends only a held
            // PAN_ZOOM lock. Other types change nothing.
            switch (type) {
                case PAN_ZOOM:
                    lostLock = true;
                    break;
                case TELESTRATION:
                    if (activeLock.getLockType()==PhotoLockType.PAN_ZOOM)
                        lostLock = true;
                    break;
            }
            if (lostLock) {
                activeLock.invalidate();
                HLGssVideoManager.getInstance().getLockManager().endCurrentSession(true);
                // Makes handleTouchEvent drop the rest of the current gesture until UP or CANCEL.
                lockPending = true;
                zoomController.finishTouch(activeLock, true);
                activeLock = null;
            }
        }
    }

    /**
     * Invalidates the active lock when the role becomes face-to-face, since panning/zooming is
     * disabled for that role, and then clears the zoom controller.
     */
    public void onRoleChanged(RoleType roleType) {
        if (RoleType.FACE_TO_FACE==roleType) {
            if (activeLock != null) {
                activeLock.invalidate();
               zoomController.finishTouch(activeLock, true);
            }
        }
        // Runs on every role change, not only face-to-face.
        reset();
    }

    // getters and setters for various fields
    public void setPanZoomListener(TelestrationColor color) {
        this.zoomController.setColor(color);
    }

    public void setTelestrationListener(TelestrationTool tool) {
        this.zoomController.setTool(tool);
    }

    public void setListeners(TelestrationTool tool, TelestrationColor color) {
        this.zoomController.setToolAndColor(tool, color);
    }


    /**
     * This method handles the touch event, meaning DOWN,MOVE,UP(and their POINTER counterparts)
     * and decides whether this touch sequence is zooming, panning or telestrating
     *
     * @param event     raw touch event data
     * @param viewRect  the surface area of the view we are working within
     * @return          True if this method has consume the event, false otherwise
     */
    public boolean handleTouchEvent(MotionEvent event, Rect viewRect) {
        boolean b = false;
        HLGssVideoManager gss = HLGssVideoManager.getInstance();
        // && binds tighter than ||: (lock held and cancelled) or pending. While true, events
        // return false and never reach the gesture detector.
        if (activeLock!=null && activeLock.isCancelled() || lockPending) {
            if (event.getActionMasked()==MotionEvent.ACTION_UP || event.getActionMasked()==MotionEvent.ACTION_CANCEL) {
                activeLock = null;
                zoomController.clearPoints();
                lockPending = false;
            }
            return false;
        }
        // First we perform single touch specific work

        TouchMode nextMode = this.mode;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
               checkEdgeTouch((int) event.getX(),(int) event.getY(), viewRect);
               // A down in the edge margin starts nothing, and edgeTouched also blocks the
               // fast-move path during MOVE, though not the timeout path.
               if (!edgeTouched) {
                   if (isNotFaceToFace()) {
                       if (canPanZoomPhoto() && !zoomController.isEnabled()) {
                           // start a panzoom touch sequence
                           mode = TouchMode.PANZOOM;
                           activeLock = gss.getLockManager().getPanZoomLockSession();
                       } else {
                           // start a telestration touch sequence
                           velocityTracker.clear();
                           velocityTracker.addMovement(event);
                           zoomController.recordTouchPoint(event, viewRect);
                       }
                   }
                   // Picks up a PANZOOM mode just set, so this down is dispatched in the same
                   // call.
                   nextMode = this.mode;
               }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (nextMode==TouchMode.OFF && zoomController.isEnabled()) {
                    zoomController.recordTouchPoint(event, viewRect);
                    // e.g. at 200 ms a move at 800 and 700 px/s has magnitude about 1063 and
                    // starts telestration; at 350 ms any move starts it.
                    if ((event.getEventTime()-event.getDownTime())<TAP_TIMEOUT_MS) {
                        if (!edgeTouched) {
                            velocityTracker.addMovement(event);
                            velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
                            float speed = velocityTracker.getXVelocity(event.getPointerId(event.getActionIndex()));
                            float accelY = velocityTracker.getYVelocity(event.getPointerId(event.getActionIndex()));
                            double acceleration = Math.sqrt(Math.pow(speed, 2) + Math.pow(accelY, 2));
                            if (acceleration > VELOCITY_UNITS) {
                                nextMode = TouchMode.TELESTRATE;
                                mode = nextMode;
                                activeLock = HLGssVideoManager.getInstance().getLockManager().getTelestrationLockSession();
                            }
                        }
                    } else {
                        nextMode = TouchMode.TELESTRATE;
                        this.mode = nextMode;
                        activeLock = HLGssVideoManager.getInstance().getLockManager().getTelestrationLockSession();
                    }
                }
                break;
            }
            // activeLock is left here; it is dropped in the dispatch below after the controller
            // sees the UP.
            case MotionEvent.ACTION_UP:
                zoomController.clearPoints();
                mode = TouchMode.OFF;
                lockPending = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger with no mode set switches to pan/zoom when allowed. It reuses a
                // held lock or tries to acquire one; if none is given, the gesture is marked
                // pending and ignored.
                if (nextMode==TouchMode.OFF && canPanZoomPhoto()){
                    if (activeLock==null) {
                        activeLock = HLGssVideoManager.getInstance().getLockManager().getPanZoomLockSession();
                    }
                    if (activeLock == null) {
                        lockPending = true;
                    } else {
                        nextMode = TouchMode.PANZOOM;
                        this.mode = nextMode;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
               // nothing needed for pointer up
                break;
            case MotionEvent.ACTION_CANCEL:
                zoomController.clearPoints();
                mode = TouchMode.OFF;
                lockPending = false;
                break;
        }

        // Then pass the event to the gesture detector
       gestureDetector.onTouchEvent(event);

        // Then we pass the event to the appropriate controller
        if (activeLock!=null) {
            // The casts rely on PANZOOM holding a pan-zoom lock and TELESTRATE a telestration
            // lock.
            switch (nextMode) {
                case TELESTRATE:
                    b = zoomController.handleLockEvent(event, viewRect, (TelestrationLockSession) activeLock);
                    // Only forgets the lock here; nothing is released in this method.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                        activeLock = null;
                    break;
                case PANZOOM:
                    b = annotationController.handleLockEvent(event, viewRect, (PanZoomLockSession) activeLock);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                        activeLock = null;
                    break;
            }
        }
        // False when no lock is held, even if the event changed mode or state.
        return b;
    }

    public void disableTelestration() {
        zoomController.disable();
    }

    public void drawLock() {
        annotationController.drawLock(activeLock);
    }

    public void enableTelestration() {
        zoomController.enable();
    }

    /**
     * Gets the zoom controller's telestration colour, so that it can be saved to restore state
     *
     * @return the zoom controller's colour
     */

    public TelestrationColor getPanZoomListener(){
        return this.zoomController.getColor();
    }

    /**
     * Gets a telestration tool listener, so that it can be saved to restore state
     *
     * @return its listener
     */
    public TelestrationTool getTelestrationListener() {
        return this.zoomController.getTool();
    }

    /**
     * @return zoomController.hasTelestration()
     */
    public boolean isPanZoomActive() {
        return this.zoomController.hasTelestration();
    }

    /**
     * @return zoomController.isEnabled()
     */
    public boolean isTelestrating() {
        return this.zoomController.isEnabled();
    }

    /**
     * This method is called in the case that we need to unlock the photo programatically.
     */
    public void releaseLock() {
        // finishTouch runs for any lock, but only a telestration lock is released and cleared; a
        // pan-zoom lock stays held.
        if (activeLock != null) {
            zoomController.finishTouch(activeLock, true);
            if (activeLock instanceof TelestrationLockSession) {
                HLGssVideoManager.getInstance().getLockManager().endCurrentSession(true);
                activeLock = null;
            }
        }
    }

    //region TouchHandler to Activity Lifecycle passthroughs
    public void registerEventBus() {
        zoomController.registerEventBus();
    }

    public void onStart() {
        zoomController.resetCurrent();
    }

    public void onLayout() {
        zoomController.onAttached();
    }

    /**
     * Routes an undo to the attached zoom controller.
     */
    public void onViewReset() {
        zoomController.undo();
    }

    public void unregisterEventBus() {
        zoomController.unregisterEventBus();
    }
    //endregion
}
