/*
 * Turns touch gestures on a video view into telestration drawables (curves, arrows and push pins)
 * and publishes their creation and updates. recordTouchPoint buffers each touch both as a
 * photo-mapped point and as a raw screen point. On the first ACTION_MOVE that finds no current
 * drawable, createDrawableForTool picks a builder by tool, AR setting and local role, and the
 * builder seeds the new drawable from those buffers. Non-AR builders queue CREATE operations on
 * the lock session. AR builders either feed a model drawable in screen coordinates or, on a
 * non-receiver while the video is live, stream normalized points through the telestration
 * communicator. Later moves are throttled and turned into appends or updates, and ACTION_UP adds
 * the final point and calls finishTouch, which resets the per-gesture state.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.TelestrationToggledEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestration;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

import java.util.ArrayList;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Keeps the drawable under construction, the point buffers and the throttle timing as shared
 * mutable state across calls to handleLockEvent. mapTouchToPhoto and getTelestrationModel are not
 * defined in this class; they are reached through LockTouchMapper.
 */
public class TelestrationController extends LockTouchMapper<TelestrationLockSession> {

    public enum TouchPhase {
        START,
        CONTINUE,
        END,
        UNKNOWN
    }

    /**
     * The other intervals are derived from this value. Dividing by 30 gives the 10 ms starting
     * throttle for curves and the step it grows by. Dividing by 3 gives the fixed 100 ms interval
     * for arrows and pins, which is also the ceiling of the curve throttle.
     */
    private static final int MIN_POINT_INTERVAL_MS = 300;

    /**
     * enabled is flipped by handleTelestrationEnabledEvent, forced on by setTool when the tool
     * changes, and set directly by enable and disable; isEnabled reports it.
     */
    private boolean active = false,
            enabled = true;
    /**
     * Both fields are null between gestures. While currentDrawable is non-null, moves update it
     * instead of creating a new drawable.
     */
    private String currentDrawableUid = null;
    private TelestrationDrawable currentDrawable = null;

    /**
     * Time of the last accepted move point. The AR arrow and pin builders set it to -1, so
     * eventTime minus -1 is far above 100 and the first move after creation always passes. Curve
     * builders set it to now, so a move within 10 ms of creation is throttled.
     */
    private long lastPointTime = SystemClock.elapsedRealtime();
    private long lastClearTime = SystemClock.elapsedRealtime();
    /**
     * For curves only, this grows by 10 ms per accepted point while below 100: 10, 20, ... 90,
     * then 100, where it stays. The sequence takes nine accepted points to reach the cap, and it
     * is reset to 10 whenever a curve is created.
     */
    private int throttleMs = MIN_POINT_INTERVAL_MS/30;
    /**
     * Filled in lockstep by recordTouchPoint, so both lists always have the same length.
     * normalizedPoints holds photo-mapped points, which the non-AR builders read. rawPoints holds
     * screen coordinates, which the AR builders read. clearPoints empties both.
     */
    private ArrayList<PointF> normalizedPoints = new ArrayList<>();
    private ArrayList<PointF> rawPoints = new ArrayList<>();
    /**
     * Set when a non-receiver creates a live AR drawable that never goes through the telestration
     * model. That drawable never reports initialized, so this flag lets its moves bypass the
     * initialization gate in handleLockEvent.
     */
    private boolean localOnlyDrawable = false;
    /**
     * Receives the uid of each non-AR drawable completed on ACTION_UP; clearAll empties it.
     */
    private Stack<String> undoStack = null;
    private TelestrationTool tool = TelestrationTool.PEN;
    private TelestrationColor color = TelestrationColor.RED;
    private TouchPhase touchPhase = TouchPhase.UNKNOWN;


    public TelestrationController() {
        undoStack = new Stack<String>();
    }

    /**
     * Wraps the screen point in a ControlPoint and converts it against the visible screen rect and
     * the receiver's video size. The resulting normalized image point is sent through the
     * communicator, keyed by the drawable uid. Only the live, non-receiver AR path uses it.
     */
    private void sendNormalizedPoint(PointF point, RectF screenRect, HLGssVideoManager manager, TelestrationDrawable drawable) {
        ControlPoint cp = new ControlPoint(point);
        TelestrationUtil.convertScreenPointToNormalizedImagePoint(cp, screenRect, TelestrationUtil.getReceiverVideoSize(manager));
        manager.getTelestrationCommunicator().sendImagePoint(drawable.getUid(), cp.getImagePoint());
    }

    /**
     * Requires currentDrawable to be set, because the path is built from its type and uid. The op
     * is queued as REPLACE, like the position and color updates, whereas creates and point appends
     * are queued as ADD.
     */
    private synchronized void sendEndPoint(PointF endPoint, TelestrationLockSession lockSession) {
        Double[] telestrationArgs = new Double[] {(double)endPoint.x, (double)endPoint.y};
        ArrayList<Object> args = new ArrayList<>();
        args.add(telestrationArgs);
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid() + "/end",
                StateOperation.UPDATE, args,
                TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Receiver-side AR arrow. The CREATE operation carries only the color; geometry is added
     * afterwards in screen coordinates. With one buffered raw point only the start is added, and
     * with none the arrow starts empty. With five points, the first and fifth are added and the
     * middle three are ignored.
     */
    private void createLocalArrow(RectF screenRect, TelestrationLockSession lockSession) {
        ArrayList<Object> args = new ArrayList<>();
        TelestrationDrawable telestrationDrawableArrow = getTelestrationModel().newLocalARArrow(color.hexValue, lockSession);

        currentDrawable = telestrationDrawableArrow;
        args.add(telestrationDrawableArrow.getHexColor());
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid(),
                StateOperation.CREATE, args,
                TelestrationQueue.OperationType.ADD);
        if (rawPoints.size() > 0)
            ((ARTelestrationDrawableArrow) telestrationDrawableArrow).addPoint(rawPoints.get(0),
                    screenRect);
        if (rawPoints.size() > 1)
        {
            ((ARTelestrationDrawableArrow) telestrationDrawableArrow).addPoint(rawPoints.get(rawPoints.size() - 1),
                    screenRect);
        }
        // The uid is cached here, then pushed onto undoStack on ACTION_UP for non-AR drawables.
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = -1;
    }

    /**
     * Non-AR arrow built from the first and last normalized points. An empty buffer makes get(0)
     * throw IndexOutOfBoundsException. With a single buffered point, start and end are the same
     * point.
     */
    private void createArrow(TelestrationLockSession lockSession) {
        ArrayList<Object> args = new ArrayList<>();
        PointF localStart = normalizedPoints.get(0);
        PointF localEnd = normalizedPoints.get(normalizedPoints.size() - 1);
        TelestrationDrawable telestrationDrawableArrow = getTelestrationModel().newArrow(localStart, localEnd, color.hexValue);
        currentDrawable = telestrationDrawableArrow;
        Double[] startArg = new Double[] {(double)localStart.x, (double)localStart.y};
        Double[] endArg = new Double[] {(double)localEnd.x, (double)localEnd.y};
        // The argument order is start, end, color; any receiver of the queued CREATE reads them by
        // position.
        args.add(startArg);
        args.add(endArg);
        args.add(currentDrawable.getHexColor());
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid(),
                StateOperation.CREATE, args,
                TelestrationQueue.OperationType.ADD);
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = SystemClock.elapsedRealtime();
    }

    /**
     * Dispatches by tool, then by AR mode, then by role: receivers build local AR drawables, other
     * roles build remote AR drawables. There is no default branch, so any other tool value creates
     * nothing and leaves currentDrawable null. In that case the move falls to the final else of
     * handleLockEvent and reports false.
     */
    private void createDrawableForTool(TelestrationTool tool, RectF screenRect,
                                       TelestrationLockSession lockSession) {
        HLGssVideoManager manager = HLGssVideoManager.getInstance();
        boolean isAR = manager.isArTelestrationEnabled();
        RoleType roleType = manager.getLocalRoleType();
        switch (tool) {
            case ARROW:
                if (isAR) {
                    if (roleType == RoleType.RECEIVER)
                        createLocalArrow(screenRect, lockSession);
                    else
                        createRemoteArrow(screenRect, lockSession);
                } else
                    createArrow(lockSession);
                break;
            case PEN:
                if (isAR) {
                    if (roleType == RoleType.RECEIVER)
                        createLocalCurve(lockSession);
                    else
                        createRemoteCurve(screenRect, lockSession);
                } else
                    createCurve(lockSession);
                break;
            case PIN:
                if (isAR) {
                    if (roleType == RoleType.RECEIVER)
                        createLocalPushPin(screenRect, lockSession);
                    else
                        createRemotePushPin(screenRect, lockSession);
                } else
                    createPushPin(lockSession);
        }
        // The buffered points have already been consumed by the builder, so clearing here means
        // they seed only this drawable. Later moves feed the drawable directly.
        clearPoints();
    }

    /**
     * Sends an APPEND to the points path; the payload is one argument holding an array of [x, y]
     * pairs.
     */
    private synchronized void sendAppendPoints(ArrayList<PointF> points, TelestrationLockSession lockSession) {
        Object[] telestrationArgs = toPointArray(points);
        ArrayList<Object> args = new ArrayList<>();
        args.add(telestrationArgs);

        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid() + "/points",
                StateOperation.APPEND, args,
                TelestrationQueue.OperationType.ADD);
    }

    /**
     * Each point becomes an Object[] of two doubles: (0.25, 0.5) becomes {0.25, 0.5}. An empty
     * list gives an empty array.
     */
    private Object[] toPointArray(ArrayList<PointF> points) {
        Object[] telestrationArgs = new Object[points.size()];
        for (int i = 0; i < points.size(); i++) {
            telestrationArgs[i] = new Object[]{(double)points.get(i).x, (double)points.get(i).y};
        }
        return telestrationArgs;
    }

    /**
     * Sends the pin's new position as a single [x, y] pair, queued as REPLACE.
     */
    private synchronized void sendPositionUpdate(PointF localEnd, TelestrationLockSession lockSession) {
        Double[] telestrationArgs = new Double[] {(double)localEnd.x, (double)localEnd.y};
        ArrayList<Object> args = new ArrayList<>();
        args.add(telestrationArgs);

        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid() + "/position",
                StateOperation.UPDATE, args,
                TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Receiver-side AR pin. After the color-only CREATE, it is placed at the most recent buffered
     * screen point; with an empty buffer it stays unpositioned until the first move.
     */
    private void createLocalPushPin(RectF screenRect, TelestrationLockSession lockSession) {
        ArrayList<Object> args = new ArrayList<>();
        TelestrationDrawable telestrationDrawablePushPin = getTelestrationModel().newLocalARPushPin(color.hexValue, lockSession);
        currentDrawable = telestrationDrawablePushPin;
        args.add(telestrationDrawablePushPin.getHexColor());
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid(),
                StateOperation.CREATE, args,
                TelestrationQueue.OperationType.ADD);
        if (rawPoints.size() > 0)
            ((ARTelestrationDrawablePushPin) telestrationDrawablePushPin).updatePosition(rawPoints.get(rawPoints.size() - 1),
                    screenRect);
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = -1;
    }

    /**
     * The copy of normalizedPoints is what newCurve receives and what the CREATE serializes, so
     * clearPoints emptying the buffer afterwards does not touch the curve's points.
     */
    private void createCurve(TelestrationLockSession lockSession) {
        ArrayList<Object> args = new ArrayList<>();
        ArrayList<PointF> localCurvePoints = new ArrayList<>(normalizedPoints);
        TelestrationDrawable telestrationDrawableCurve = getTelestrationModel().newCurve(localCurvePoints, color.hexValue);
        currentDrawable = telestrationDrawableCurve;
        args.add(toPointArray(localCurvePoints));
        args.add(currentDrawable.getHexColor());
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid(),
                StateOperation.CREATE, args,
                TelestrationQueue.OperationType.ADD);
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = SystemClock.elapsedRealtime();
        // Restarts the curve throttle ramp at 10 ms for the new curve.
        throttleMs = MIN_POINT_INTERVAL_MS/30;
    }

    /**
     * Non-receiver AR arrow. While the video is frozen, the telestration model creates the arrow
     * and a CREATE is queued. While the video is live, a standalone ARTelestrationDrawableArrow is
     * built and nothing is queued; that arrow is fed only by streamed points.
     */
    private void createRemoteArrow(RectF screenRect, TelestrationLockSession lockSession) {
        if (HLGssVideoManager.getInstance().isFrozen()) {
            ArrayList<Object> args = new ArrayList<>();
            TelestrationDrawable telestrationDrawableArrow = getTelestrationModel().newRemoteARArrow(color.hexValue, lockSession);
            currentDrawable = telestrationDrawableArrow;
            args.add(telestrationDrawableArrow.getHexColor());
            lockSession.queueOperation("telestration/"
                            + currentDrawable.getDrawableType() + "/"
                            + currentDrawable.getUid(),
                    StateOperation.CREATE, args,
                    TelestrationQueue.OperationType.ADD);
        }
        else
        {
            // This object is built directly rather than through getTelestrationModel, so it is not
            // registered with the model or the lock session by this code.
            ARTelestrationDrawableArrow toolObject = new ARTelestrationDrawableArrow(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                    null,
                    1,
                    color.hexValue,
                    null);
            currentDrawable = toolObject;
            // This flag lets moves pass the initialization check in handleLockEvent until ACTION_UP or
            // ACTION_CANCEL clears it.
            this.localOnlyDrawable = true;
        }
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = -1;
        // startArrow runs in both branches and before any buffered point is sent or added, so the
        // points below follow the start for the same uid.
        HLGssVideoManager.getInstance().getTelestrationCommunicator().startArrow(currentDrawable.getUid(),
                color.hexValue);
        // Frozen: the first and last buffered points are added to the arrow in screen space. Live:
        // they are converted and streamed instead, and the arrow object itself gets no points.
        if (HLGssVideoManager.getInstance().isFrozen()) {
            if (rawPoints.size() > 0)
                ((ARTelestrationDrawableArrow) currentDrawable).addPoint(rawPoints.get(0),
                        screenRect);
            if (rawPoints.size() > 1)
            {
                ((ARTelestrationDrawableArrow) currentDrawable).addPoint(rawPoints.get(rawPoints.size() - 1),
                        screenRect);
            }
        }
        else {
            if (rawPoints.size() > 0)
                sendNormalizedPoint(rawPoints.get(0), screenRect, HLGssVideoManager.getInstance(), currentDrawable);
            if (rawPoints.size() > 1)
            {
                sendNormalizedPoint(rawPoints.get(rawPoints.size() - 1), screenRect, HLGssVideoManager.getInstance(), currentDrawable);
            }
        }
    }

    /**
     * Receiver-side AR curve. Unlike createCurve, it copies rawPoints (screen coordinates), and it
     * adds them only after the color-only CREATE has been queued.
     */
    private void createLocalCurve(TelestrationLockSession lockSession) {
        ArrayList<Object> args = new ArrayList<>();
        ArrayList<PointF> localCurvePoints = new ArrayList<>(rawPoints);
        TelestrationDrawable telestrationDrawableCurve = getTelestrationModel().newLocalARCurve(color.hexValue, lockSession);
        currentDrawable = telestrationDrawableCurve;
        args.add(currentDrawable.getHexColor());
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid(),
                StateOperation.CREATE, args,
                TelestrationQueue.OperationType.ADD);
        ((ARTelestrationDrawableCurve) telestrationDrawableCurve).addPoints(localCurvePoints);
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = SystemClock.elapsedRealtime();
        throttleMs = MIN_POINT_INTERVAL_MS/30;
    }

    /**
     * Non-receiver AR curve, mirroring createRemoteArrow. One difference: in live mode every
     * buffered raw point is streamed, not just the first and last.
     */
    private void createRemoteCurve(RectF screenRect, TelestrationLockSession lockSession) {
        if (HLGssVideoManager.getInstance().isFrozen()) {
            ArrayList<Object> args = new ArrayList<>();
            Timber.d(">>>>andrsdk-342 add point2");
            TelestrationDrawable telestrationDrawableCurve = getTelestrationModel().newRemoteARCurve(color.hexValue, lockSession);
            currentDrawable = telestrationDrawableCurve;
            args.add(currentDrawable.getHexColor());
            lockSession.queueOperation("telestration/"
                            + currentDrawable.getDrawableType() + "/"
                            + currentDrawable.getUid(),
                    StateOperation.CREATE, args,
                    TelestrationQueue.OperationType.ADD);
        }
        else
        {
            ARTelestrationDrawableCurve toolObject = new ARTelestrationDrawableCurve(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                    null,
                    1,
                    color.hexValue);
            currentDrawable = toolObject;
            this.localOnlyDrawable = true;
        }
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = SystemClock.elapsedRealtime();
        throttleMs = MIN_POINT_INTERVAL_MS/30;
        // startCurve announces the uid and color before any buffered point is added or streamed.
        HLGssVideoManager.getInstance().getTelestrationCommunicator().startCurve(currentDrawable.getUid(),
                color.hexValue);
        if (HLGssVideoManager.getInstance().isFrozen()) {
            ArrayList<PointF> localCurvePoints = new ArrayList<>(rawPoints);

            ((ARTelestrationDrawableCurve) currentDrawable).addPoints(localCurvePoints);
        }
        else {
            // Each point is converted and sent separately, in buffer order.
            for (PointF p : rawPoints)
                sendNormalizedPoint(p, screenRect, HLGssVideoManager.getInstance(), currentDrawable);
        }
    }

    /**
     * Non-AR pin placed at the last normalized point. An empty buffer throws on get(-1). Only the
     * final point matters: buffered points (0.1,0.1) and (0.4,0.6) place the pin at (0.4,0.6).
     */
    private void createPushPin(TelestrationLockSession lockSession) {
        ArrayList<Object> args = new ArrayList<>();
        PointF localPoint = normalizedPoints.get(normalizedPoints.size() - 1);
        TelestrationDrawable telestrationDrawablePushPin = getTelestrationModel().newPushPin(localPoint, color.hexValue);
        currentDrawable = telestrationDrawablePushPin;
        args.add(new Double[] {(double)localPoint.x, (double)localPoint.y});
        args.add(currentDrawable.getHexColor());
        lockSession.queueOperation("telestration/"
                        + currentDrawable.getDrawableType() + "/"
                        + currentDrawable.getUid(),
                StateOperation.CREATE, args,
                TelestrationQueue.OperationType.ADD);
        currentDrawableUid = currentDrawable.getUid();
        lastPointTime = SystemClock.elapsedRealtime();
    }

    /**
     * Non-receiver AR pin. Frozen mode creates it through the model and queues a CREATE; live mode
     * builds a standalone pin and sets localOnlyDrawable.
     */
    private void createRemotePushPin(RectF screenRect, TelestrationLockSession lockSession) {
        if (HLGssVideoManager.getInstance().isFrozen()) {
            ArrayList<Object> args = new ArrayList<>();
            TelestrationDrawable telestrationDrawablePushPin = getTelestrationModel().newRemoteARPushPin(color.hexValue, lockSession);
            currentDrawable = telestrationDrawablePushPin;
            args.add(currentDrawable.getHexColor());
            lockSession.queueOperation("telestration/"
                            + currentDrawable.getDrawableType() + "/"
                            + currentDrawable.getUid(),
                    StateOperation.CREATE, args,
                    TelestrationQueue.OperationType.ADD);
        }
        else
        {
            ARTelestrationDrawablePushPin toolObject = new ARTelestrationDrawablePushPin(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                    null,
                    1,
                    color.hexValue,
                    null);
            currentDrawable = toolObject;
            this.localOnlyDrawable = true;
        }
        currentDrawableUid = currentDrawable.getUid();
        // -1 lets the first move after creation pass the 100 ms check immediately.
        lastPointTime = -1;
        HLGssVideoManager.getInstance().getTelestrationCommunicator().startPushPin(currentDrawable.getUid(),
                color.hexValue);
        // Only the last buffered raw point is used; it is applied locally when frozen and streamed
        // when live.
        if (rawPoints.size() > 0) {
            if (HLGssVideoManager.getInstance().isFrozen())
                ((ARTelestrationDrawablePushPin) currentDrawable).updatePosition(rawPoints.get(rawPoints.size() - 1),
                        screenRect);
            else
                sendNormalizedPoint(rawPoints.get(rawPoints.size() - 1), screenRect, HLGssVideoManager.getInstance(), currentDrawable);
        }
    }

    /**
     * Each call appends one entry to both buffers, keeping their indexes aligned. The visible rect
     * is converted to a RectF because mapTouchToPhoto takes one.
     */
    public void recordTouchPoint(MotionEvent motionEvent, Rect visibleContentRect)
    {
        PointF localPoint = mapTouchToPhoto(motionEvent, new RectF(visibleContentRect.left, visibleContentRect.top, visibleContentRect.right, visibleContentRect.bottom));
        normalizedPoints.add(localPoint);
        Timber.d(">>>>andrsdk-342 add point 1");
        rawPoints.add(new PointF(motionEvent.getX(), motionEvent.getY()));
    }

    /**
     * The session is marked dirty only when it is non-null and touchCompleted is true;
     * handleLockEvent passes its markDirty flag here. Clearing the buffers and the current
     * drawable makes the next gesture start with a fresh create.
     */
    public void finishTouch(LockSession lockSession, boolean touchCompleted)
    {
        if (lockSession != null && touchCompleted)
            lockSession.markDirty();
        clearPoints();
        currentDrawableUid = null;
        currentDrawable = null;
    }

    public void setColor(TelestrationColor colorChoice) {
        color = colorChoice;
    }

    /**
     * Picking the tool that is already active toggles enabled through the same handler the event
     * bus calls. For example, with tool PEN and enabled true, setTool(PEN) disables, and calling
     * it again re-enables. Picking a different tool always leaves enabled true.
     */
    public void setTool(TelestrationTool toolChoice) {
        if (tool == toolChoice) {
            handleTelestrationEnabledEvent(new TelestrationToggledEvent());
        } else {
            tool = toolChoice;
            enabled = true;
        }
    }

    /**
     * Unlike setTool, this never changes enabled, even when the tool is unchanged.
     */
    public void setToolAndColor(TelestrationTool toolChoice, TelestrationColor colorChoice) {
        tool = toolChoice;
        color = colorChoice;
    }

    /**
     * Updates the color on the drawable held by the telestration model. It also queues a REPLACE
     * update on the color path, built from that drawable's type and uid.
     */
    public void setDrawableColor(String uid, String colorHex, TelestrationLockSession lockSession) {
        TelestrationDrawable currentObj = getTelestrationModel().getDrawable(uid);
        currentObj.setColorHex(colorHex);
        ArrayList<Object> args = new ArrayList<>();
        args.add(colorHex);
        lockSession.queueOperation("telestration/"
                        + currentObj.getDrawableType() + "/"
                        + currentObj.getUid() + "/color",
                StateOperation.UPDATE, args, TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Returns true for a move that was applied, for a move blocked by the initialization gate, and
     * for ACTION_UP with a current drawable. It returns false for throttled or unhandled moves,
     * for an up with no drawable, and for ACTION_DOWN, ACTION_CANCEL and any other action.
     */
    @Override
    public boolean handleLockEvent(MotionEvent motionEvent, Rect visibleContentRect, TelestrationLockSession lockSession) {
        RectF visibleScreenRect = new RectF(visibleContentRect.left, visibleContentRect.top, visibleContentRect.right, visibleContentRect.bottom);
        PointF localPoint = mapTouchToPhoto(motionEvent, visibleScreenRect);
        motionEvent.getPointerId(motionEvent.getActionIndex());
        boolean touchCompleted = true;
        // whether the lock session gets marked dirty when the touch ends
        boolean markDirty = false;
        HLGssVideoManager manager = HLGssVideoManager.getInstance();
        long eventTime;
        switch (motionEvent.getAction()) {
            // Nothing is created on touch down; the drawable appears lazily on the first move,
            // seeded from points buffered by recordTouchPoint. getAction() is compared unmasked,
            // so multi-touch pointer actions, which carry index bits, land in default.
            case MotionEvent.ACTION_DOWN:
                return false;
            case MotionEvent.ACTION_MOVE:
                // A model-backed drawable that is not yet initialized skips the update but still
                // reaches the final return and reports true. Live AR drawables bypass this gate
                // because localOnlyDrawable is set.
                if (currentDrawable != null && !currentDrawable.isInitialized() && !localOnlyDrawable)
                    break;
                eventTime = SystemClock.elapsedRealtime();
                // Lazy creation uses the tool selected at this moment, and the buffered points are
                // then cleared.
                if (currentDrawable == null) {
                    createDrawableForTool(tool, visibleScreenRect, lockSession);
                }
                // throttled or unhandled moves report false
                if (currentDrawable instanceof TelestrationDrawableCurve) {
                    // Example: with throttleMs at 30 and lastPointTime at 1000, a move at 1025
                    // gives 25, which is not above 30, so the method returns false. A move at 1031
                    // is accepted, and throttleMs becomes 40.
                    if (eventTime - lastPointTime > throttleMs) {
                        ArrayList<PointF> pointAr = new ArrayList<>();
                        pointAr.add(localPoint);
                        ((TelestrationDrawableCurve) currentDrawable).addPoints(pointAr);
                        // The point is applied to the local curve first, then queued as an APPEND
                        // so other participants receive it.
                        sendAppendPoints(pointAr, lockSession);
                        lastPointTime = eventTime;
                        if (throttleMs < MIN_POINT_INTERVAL_MS/3)
                            throttleMs += MIN_POINT_INTERVAL_MS/30;
                    }
                    else
                        return false;
                }
                else if (currentDrawable instanceof TelestrationDrawableArrow) {
                    // Arrows and pins use a fixed 100 ms interval rather than the ramping curve
                    // throttle.
                    if (eventTime - lastPointTime > MIN_POINT_INTERVAL_MS/3) {
                        ((TelestrationDrawableArrow) currentDrawable).setEndPosition(localPoint);
                        sendEndPoint(localPoint, lockSession);
                        lastPointTime = eventTime;
                    }
                    else
                        return false;
                }
                else if (currentDrawable instanceof TelestrationDrawablePushPin) {
                    if (eventTime - lastPointTime > MIN_POINT_INTERVAL_MS/3) {
                        ((TelestrationDrawablePushPin) currentDrawable).setPoint(localPoint);
                        sendPositionUpdate(localPoint, lockSession);
                        lastPointTime = eventTime;
                    }
                    else
                        return false;
                }
                else if (currentDrawable instanceof ARTelestrationDrawableCurve) {
                    // AR moves use raw screen coordinates from the event, not localPoint. A
                    // receiver adds the point to its own model curve. A live non-receiver streams
                    // a normalized point. A frozen non-receiver adds the point to the model curve
                    // built by createRemoteCurve.
                    if (eventTime - lastPointTime > throttleMs) {
                        ArrayList<PointF> pointAr;
                        if (manager.getLocalRoleType() == RoleType.RECEIVER) {
                            pointAr = new ArrayList<>();
                            pointAr.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            ((ARTelestrationDrawableCurve) currentDrawable).addPoints(pointAr);
                        }
                        else if (!manager.isFrozen())
                        {
                            sendNormalizedPoint(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect, manager, currentDrawable);
                        }
                        else
                        {
                            ArrayList<PointF> localCurvePoints = new ArrayList<>();
                            localCurvePoints.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            ((ARTelestrationDrawableCurve) currentDrawable).addPoints(localCurvePoints);
                        }
                        lastPointTime = eventTime;
                        // The same ramp as for non-AR curves: +10 ms per accepted point until the
                        // throttle reaches 100.
                        if (throttleMs < MIN_POINT_INTERVAL_MS/3)
                            throttleMs += MIN_POINT_INTERVAL_MS/30;
                    }
                    else
                        return false;
                }
                else if (currentDrawable instanceof ARTelestrationDrawableArrow) {
                    // Same three-way split by role and freeze state as the AR curve; each accepted
                    // move adds one more point to the arrow.
                    if (eventTime - lastPointTime > MIN_POINT_INTERVAL_MS/3) {
                        if (manager.getLocalRoleType() == RoleType.RECEIVER) {
                            ((ARTelestrationDrawableArrow) currentDrawable).addPoint(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                        }
                        else if (!HLGssVideoManager.getInstance().isFrozen())
                        {
                            PointF simpleTouchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                            sendNormalizedPoint(simpleTouchPoint,
                                    visibleScreenRect, manager, currentDrawable);
                        }
                        else
                        {
                            ((ARTelestrationDrawableArrow) currentDrawable).addPoint(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                        }
                        lastPointTime = eventTime;
                    }
                    else
                        return false;
                }
                else if (currentDrawable instanceof ARTelestrationDrawablePushPin) {
                    // Same split for pins: a receiver or a frozen non-receiver moves the pin
                    // locally, and a live non-receiver streams the new position.
                    if (eventTime - lastPointTime > MIN_POINT_INTERVAL_MS/3) {
                        if (manager.getLocalRoleType() == RoleType.RECEIVER) {
                            ((ARTelestrationDrawablePushPin) currentDrawable).updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                        }
                        else if (!HLGssVideoManager.getInstance().isFrozen()) {
                            sendNormalizedPoint(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect, manager, currentDrawable);
                        }
                        else
                        {
                            ((ARTelestrationDrawablePushPin) currentDrawable).updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                        }
                        lastPointTime = eventTime;
                    }
                    else
                        return false;
                }
                else
                    return false;
                break;
            case MotionEvent.ACTION_UP:
                // The flag is cleared before the drawable is finished, so the next gesture goes
                // through the initialization gate again.
                localOnlyDrawable = false;
                if (currentDrawable != null) {
                    // The final lift point is applied and sent like a move but without the
                    // throttle, so the end of a stroke is always recorded. Only these non-AR
                    // branches push the uid onto undoStack.
                    if (currentDrawable instanceof TelestrationDrawableCurve) {
                        ArrayList<PointF> pointAr = new ArrayList<>();
                        pointAr.add(localPoint);
                        ((TelestrationDrawableCurve) currentDrawable).addPoints(pointAr);
                        sendAppendPoints(pointAr, lockSession);
                        undoStack.push(currentDrawableUid);
                        markDirty = true;
                    }
                    else if (currentDrawable instanceof TelestrationDrawableArrow) {
                        ((TelestrationDrawableArrow) currentDrawable).setEndPosition(localPoint);
                        sendEndPoint(localPoint, lockSession);
                        undoStack.push(currentDrawableUid);
                        markDirty = true;
                    }
                    else if (currentDrawable instanceof TelestrationDrawablePushPin) {
                        ((TelestrationDrawablePushPin) currentDrawable).setPoint(localPoint);
                        sendPositionUpdate(localPoint, lockSession);
                        undoStack.push(currentDrawableUid);
                        markDirty = true;
                    }
                    else if (currentDrawable instanceof ARTelestrationDrawableCurve) {
                        // The receiver adds the lift point, then hands the drawable to
                        // finishDrawingARTelestration on the model.
                        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER)
                        {
                            ArrayList<PointF> pointAr = new ArrayList<>();
                            pointAr.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            ((ARTelestrationDrawableCurve) currentDrawable).addPoints(pointAr);
                            getTelestrationModel().finishDrawingARTelestration((ARTelestration) currentDrawable);
                            markDirty = true;
                        }
                        else if (!manager.isFrozen())
                        {
                            PointF simpleTouchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                            sendNormalizedPoint(simpleTouchPoint,
                                    visibleScreenRect, manager, currentDrawable);
                            // closeStream is called after the final normalized point has been
                            // sent, ending the stream for this uid.
                            HLGssVideoManager.getInstance().getTelestrationCommunicator().closeStream(currentDrawable.getUid());
                            markDirty = true;
                        }
                        else
                        {
                            // The frozen non-receiver path only flags the drawable as finished
                            // receiving touch points. markDirty stays false, so finishTouch leaves
                            // the session unmarked, though the event still reports true.
                            ArrayList<PointF> localCurvePoints = new ArrayList<>();
                            localCurvePoints.add(new PointF(motionEvent.getX(), motionEvent.getY()));
                            ((ARTelestrationDrawableCurve) currentDrawable).addPoints(localCurvePoints);
                            ((ARTelestration) currentDrawable).setFinishedReceivingNewTouchPoints(true);
                        }
                    }
                    else if (currentDrawable instanceof ARTelestrationDrawableArrow) {
                        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER)
                        {
                            ((ARTelestrationDrawableArrow) currentDrawable).addPoint(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                            getTelestrationModel().finishDrawingARTelestration((ARTelestration) currentDrawable);
                            markDirty = true;
                        }
                        else if (!HLGssVideoManager.getInstance().isFrozen())
                        {
                            PointF simpleTouchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                            sendNormalizedPoint(simpleTouchPoint,
                                    visibleScreenRect, manager, currentDrawable);
                            HLGssVideoManager.getInstance().getTelestrationCommunicator().closeStream(currentDrawable.getUid());
                            markDirty = true;
                        }
                        else
                        {
                            ((ARTelestrationDrawableArrow) currentDrawable).addPoint(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                            ((ARTelestration) currentDrawable).setFinishedReceivingNewTouchPoints(true);
                        }
                    }
                    else if (currentDrawable instanceof ARTelestrationDrawablePushPin) {
                        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.RECEIVER)
                        {
                            ((ARTelestrationDrawablePushPin) currentDrawable).updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                            getTelestrationModel().finishDrawingARTelestration((ARTelestration) currentDrawable);
                            markDirty = true;
                        }
                        else if (!HLGssVideoManager.getInstance().isFrozen())
                        {
                            PointF simpleTouchPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                            sendNormalizedPoint(simpleTouchPoint,
                                    visibleScreenRect, manager, currentDrawable);
                            HLGssVideoManager.getInstance().getTelestrationCommunicator().closeStream(currentDrawable.getUid());
                            markDirty = true;
                        }
                        else
                        {
                            ((ARTelestrationDrawablePushPin) currentDrawable).updatePosition(new PointF(motionEvent.getX(), motionEvent.getY()),
                                    visibleScreenRect);
                            ((ARTelestration) currentDrawable).setFinishedReceivingNewTouchPoints(true);
                        }
                    }
                    else {
                        // Any other drawable type is not finalized here, but the session is still
                        // marked dirty.
                        markDirty = true;
                    }
                }
                else {
                    // An up with no current drawable (a tap with no move) reports false, yet the
                    // lock session is still marked dirty.
                    touchCompleted = false;
                    markDirty = true;
                }
                // Runs for every ACTION_UP, clearing the buffers and the current drawable
                // regardless of which branch ran.
                finishTouch(lockSession, markDirty);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears only this flag; currentDrawable and the point buffers are not
                // reset here.
                localOnlyDrawable = false;
                return false;
            default:
                return false;
        }
        return touchCompleted;
    }

    /**
     * Local state is reset first (undo stack, model, current drawable, clear timestamp); then the
     * video manager's telestrationClearAll is called.
     */
    public void clearAll() {
        undoStack.clear();
        getTelestrationModel().clear();
        currentDrawableUid = null;
        currentDrawable = null;
        lastClearTime = SystemClock.elapsedRealtime();
        HLGssVideoManager.getInstance().telestrationClearAll();
    }

    public void clearPoints() {
        normalizedPoints.clear();
        rawPoints.clear();
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public TelestrationColor getColor() {
        return color;
    }

    public TelestrationTool getTool() {
        return tool;
    }

    /**
     * Reached from EventBus only after registerEventBus, and directly from setTool; each call
     * inverts the current value.
     */
    @Subscribe
    public void handleTelestrationEnabledEvent(TelestrationToggledEvent event) {
        enabled = !enabled;
    }

    public boolean hasTelestration() {
        return getTelestrationModel().hasTelestration();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void onAttached() {
    }

    /**
     * The isRegistered check makes repeated calls harmless, since registering the same subscriber
     * twice makes greenrobot EventBus throw.
     */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Drops the drawable being built without clearing the point buffers or marking the session
     * dirty; the next move creates a new drawable.
     */
    public void resetCurrent() {
        currentDrawableUid = null;
        currentDrawable = null;
    }

    /**
     * Drops the in-progress drawable and hands the undo to the video manager's telestrationUndo;
     * undoStack is left as it is.
     */
    public void undo() {
        currentDrawableUid = null;
        currentDrawable = null;
        lastClearTime = SystemClock.elapsedRealtime();
        HLGssVideoManager.getInstance().telestrationUndo();
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
