/*
 * Turns touch events under a pan/zoom lock into changes of the shared photo transform.
 * handleLockEvent records the fingers' centre and spread when a gesture starts or the finger count
 * changes. Each move turns the step from the old centre and spread to the new ones into a change
 * matrix, multiplies it onto HLGssVideoManager's current transform, stores the result and queues
 * it on the lock. lastFocus and lastSpan carry the gesture from one event to the next, and
 * clearing lastFocus ends it.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;

/**
 * Pans and pinch-zooms the photo under a pan/zoom lock. Each move changes the photo transform
 * around the fingers' centre, applies it locally and queues it on the lock session, which sends it
 * to the other participants.
 */
public class AnnotationController extends LockTouchMapper<PanZoomLockSession> {
    /**
     * Centre of the fingers at the previous event, in photo units; null between gestures, so the
     * next move begins a fresh one.
     */
    private PointF lastFocus;
    /**
     * Mean distance of the fingers from lastFocus; 0 with a single finger, which turns zooming
     * off.
     */
    private float lastSpan;

    public AnnotationController(Context context) {
    }

    @Override
    public boolean handleLockEvent(MotionEvent event, Rect viewRect, PanZoomLockSession lock) {
        // A finger going down or up moves the centre, so the baseline is taken again and the photo
        // doesn't jump.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                startGesture(event, viewRect);
                return true;
            case MotionEvent.ACTION_MOVE:
                // With no gesture under way, startGesture makes focus equal lastFocus and span
                // equal lastSpan, so this first move is an identity change.
                if (lastFocus == null) {
                    startGesture(event, viewRect);
                }
                PointF focus = focusOf(event, viewRect, -1);
                float span = spanOf(event, viewRect, focus, -1);
                // Span ratio, e.g. 0.2 to 0.3 gives 1.5; with one finger both spans are 0 and
                // scale stays 1, a pure pan.
                float scale = lastSpan > 0 && span > 0 ? span / lastSpan : 1f;

                // change = T(focus) * S(scale) * T(-lastFocus): the old centre lands on the new
                // one and other points scale around it, e.g. lastFocus (0.5, 0.5), focus (0.6,
                // 0.5), scale 1 shifts by 0.1 in x.
                float[] change = new float[16];
                Matrix.setIdentityM(change, 0);
                Matrix.translateM(change, 0, focus.x, focus.y, 0);
                Matrix.scaleM(change, 0, scale, scale, 1);
                Matrix.translateM(change, 0, -lastFocus.x, -lastFocus.y, 0);
                float[] matrix = new float[16];
                // Multiplying on the left applies this step after everything the transform already
                // holds.
                Matrix.multiplyMM(matrix, 0, change, 0, HLGssVideoManager.getInstance().getPhotoTransformationMatrix(), 0);

                HLGssVideoManager.getInstance().setPhotoTransformationMatrix(matrix);
                lock.queueOperation(null, null, matrix, null);
                lastFocus = focus;
                lastSpan = span;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The next move sees no gesture and starts a fresh one.
                lastFocus = null;
                lock.markDirty();
                return true;
            default:
                return false;
        }
    }

    /**
     * Ends a pan/zoom session still held, sending its last transform.
     */
    public void drawLock(LockSession lock) {
        // Cancelled sessions and other lock kinds are left alone.
        if (lock instanceof PanZoomLockSession && !lock.isCancelled()) {
            lock.markDirty();
        }
        lastFocus = null;
    }

    private void startGesture(MotionEvent event, Rect viewRect) {
        // The lifting finger is still in a POINTER_UP event and is skipped by its index; -1
        // matches no index, so every finger counts.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        lastFocus = focusOf(event, viewRect, lifted);
        lastSpan = spanOf(event, viewRect, lastFocus, lifted);
    }

    /**
     * The centre of the fingers in the photo's unit space: the photo fills the view's height, is
     * centred across it, and y grows upwards, as in mapTouchToPhoto.
     */
    private PointF focusOf(MotionEvent event, Rect viewRect, int skipIndex) {
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        // Averaging in view pixels and then converting gives the same point as averaging converted
        // points, since the mapping is affine.
        return toPhotoUnits(x / count, y / count, viewRect);
    }

    private float spanOf(MotionEvent event, Rect viewRect, PointF focus, int skipIndex) {
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                PointF p = toPhotoUnits(event.getX(i), event.getY(i), viewRect);
                sum += (float) Math.hypot(p.x - focus.x, p.y - focus.y);
                count++;
            }
        }
        // Fewer than two fingers have no spread; 0 tells handleLockEvent not to scale.
        return count < 2 ? 0 : sum / count;
    }

    /**
     * Example: view 1000x500, photo aspect 1.5, so photoWidth 750 and left 125; touch (125, 500)
     * maps to (0, 0) and (875, 0) to (1, 1).
     */
    private PointF toPhotoUnits(float x, float y, Rect viewRect) {
        float width = viewRect.width();
        float height = viewRect.height();
        float photoWidth = getPhotoAspectRatio() * height;
        float left = (width - photoWidth) / 2f;
        // View y grows downwards, so it is flipped.
        return new PointF((x - left) / photoWidth, (height - y) / height);
    }
}
