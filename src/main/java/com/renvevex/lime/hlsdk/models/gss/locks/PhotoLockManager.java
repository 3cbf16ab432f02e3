/*
 * Coordinates the local participant's pan/zoom and telestration photo locks. It hands out lock
 * sessions, keeping one current session and queueing later ones in order. A lock is acquired by
 * writing a CREATE to the participant's photo_locks entry in GSS state and released with a DELETE.
 * The deferreds of those writes move the local state of each lock type through NO_LOCK,
 * ACQUIRING_LOCK, HAS_LOCK, RELEASING_LOCK and back, and syncLockStates rebuilds that state from
 * GSS. A session's timer starts once its lock is acquired; when its last update is bound through
 * bindSessionCallbacks, the lock is released and the next pending session starts.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class PhotoLockManager {
    /**
     * The session that owns the lock right now. When this is null, a new request starts at once
     * instead of being queued.
     */
    private LockSession currentSession = null;
    /**
     * Local view of each lock type. It is changed only through setLockState, which holds
     * lockMonitor.
     */
    private LockState telestrationLockState = LockState.NO_LOCK;
    private LockState panZoomLockState = LockState.NO_LOCK;
    private final Object lockMonitor = new Object();
    /**
     * True while pushTelestrationSessions is running. New session requests return null, and
     * canReleaseLock stops deferring to pending sessions. It is cleared when the push finishes or
     * in syncLockStates.
     */
    private boolean pushPending = false;
    /**
     * FIFO of sessions waiting for the current one. They are popped and started one at a time in
     * clearCurrentSession.
     */
    private LinkedList<LockSession<?>> pendingSessions;
    private HLGssVideoManager videoManager;

    public PhotoLockManager(HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
        pendingSessions = new LinkedList<>();
    }

    /**
     * Starts (or queues) a pan/zoom lock session if no one else is holding the corresponding lock.
     * @return the session, or null if the lock cannot be used right now
     */
    public PanZoomLockSession getPanZoomLockSession() {
        Timber.d("getPanZoomLockSession");
        // isBlockedFor is also true when we ourselves are acquiring or holding pan/zoom, so the
        // denial fires only when that block comes from a remote lock holder.
        if (isBlockedFor(PhotoLockType.PAN_ZOOM) && !isLockActive(PhotoLockType.PAN_ZOOM)) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), PhotoLockType.PAN_ZOOM));
            return null;
        }
        // Pan/zoom applies only in photo mode or while a document is shared. Outside those it
        // returns null without posting a denial.
        if (!videoManager.isPhotoMode() && !videoManager.isDocSharing()) {
            return null;
        }
        // Refuses while a push is running or while a live (not cancelled) telestration session is
        // current.
        if (pushPending || hasConflictingSession(PhotoLockType.TELESTRATION)) {
            return null;
        }
        // With no current session, the new session becomes current and its lock is requested now.
        // Otherwise it is queued and waits for clearCurrentSession, though it already accepts
        // queued operations.
        if (currentSession == null) {
            startLockSession(new PanZoomLockSession(videoManager));
            return (PanZoomLockSession) currentSession;
        } else {
            final PanZoomLockSession panZoomLockSession = new PanZoomLockSession(videoManager);
            pendingSessions.add(panZoomLockSession);
            return panZoomLockSession;
        }
    }

    public TelestrationLockSession getTelestrationLockSession() {
        Timber.d("getTelestrationLockSession");
        // Telestration is blocked by our own active telestration lock or by a remote pan/zoom
        // lock. A remote telestration lock does not block it.
        if (isBlockedFor(PhotoLockType.TELESTRATION) && !isLockActive(PhotoLockType.TELESTRATION)) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), PhotoLockType.TELESTRATION));
            return null;
        }
        // Refuses while a push is running or while a live pan/zoom session is current.
        if (pushPending || hasConflictingSession(PhotoLockType.PAN_ZOOM)) {
            return null;
        }
        if (currentSession == null) {
            startLockSession(new TelestrationLockSession(videoManager));
            return (TelestrationLockSession) currentSession;
        } else {
            TelestrationLockSession session = new TelestrationLockSession(videoManager);
            pendingSessions.add(session);
            return session;
        }
    }

    /**
     * Returns null when there is no session or the current one is pan/zoom.
     */
    public TelestrationLockSession getCurrentLockSession() {
        return currentSession instanceof TelestrationLockSession ? (TelestrationLockSession) currentSession : null;
    }

    public void releasePanZoomThen(Runnable runnable) {
        // The runnable is chained on the release deferred. When canReleaseLock refuses, that
        // deferred comes from the no-op runBlock, and no DELETE is sent.
        releaseLock(videoManager.getLocalParticipant().getParticipantId(), PhotoLockType.PAN_ZOOM).addCallback(o -> onPanZoomReleased(runnable, o));
    }

    private static Object onPanZoomReleased(Runnable runnable, Object o) throws Exception {
        Timber.d("pan/zoom lock released");
        if (runnable != null) {
            runnable.run();
        }
        return null;
    }

    /** Stop ALL sessions, pending and current.
     * Optionally a transform matrix sync.
     */
    public void endCurrentSession(boolean syncTransformMatrix) {
        // Acts only when a session is current. With none, pending sessions stay queued and lock
        // states are not resynced.
        if (currentSession != null) {
            currentSession.invalidate();
            currentSession = null;
            if(pendingSessions != null) {
                // Every pending session is invalidated too, so clearCurrentSession can never start
                // one of them later.
                final ListIterator<LockSession<?>> iterator = pendingSessions.listIterator(0);
                while(iterator.hasNext()) {
                    iterator.next().invalidate();
                }
                pendingSessions.clear();
            }
            // Reloads the transform from GSS and resets the telestration manager so the local view
            // matches the shared state again.
            if (videoManager.isActive() && syncTransformMatrix) {
                videoManager.setPhotoTransformMatrixFromGSS();
                TelestrationManager.getInstance().reset();
            }
            // Rebuilds both lock states from GSS, which also clears pushPending.
            syncLockStates(videoManager.getGssSessionState(), videoManager.getLocalParticipant().getParticipantId());
        }
    }

    /**
     * Start a lock session: makes it the current session and acquires its photo lock.
     *
     * @param session A subclass of the {@link TimedLockSession} base class, specifying the LockType
     */
    private void startLockSession(LockSession<?> session) {
        Timber.d(">>>andrsdk-342 startLockSession: %s", session.getLockType());
        // Set before acquiring so that onSessionLockAcquired can tell whether this session is
        // still current when the lock arrives.
        currentSession = session;
        // When the lock is already active or locking is unavailable, acquireLock returns a no-op
        // deferred, and the session starts without a CREATE being sent.
        acquireLock(videoManager.getLocalParticipant().getParticipantId(), currentSession.getLockType())
                .addBlocks(o -> onSessionLockAcquired(session, o), e -> onSessionLockFailed(session, e));
    }

    private Object onSessionLockAcquired(LockSession session, Object o) throws Exception {
        // If the session was ended or replaced before the lock came back, its timer is never
        // started.
        if (currentSession == session) {
            currentSession.start();
        }
        return true;
    }

    public void bindSessionCallbacks(LockSession session, Deferred deferred) {
        // First pair: when the session's last update succeeds, its lock is released; when it
        // fails, every session is ended through onSessionEndFailed.
        deferred.addBlocks(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                return releaseLock(videoManager.getLocalParticipant().getParticipantId(), session.getLockType());
            }
        }, this::onSessionEndFailed);
        // Added after the release, so canReleaseLock runs while the next session is still pending.
        // Example: a telestration session ends with another telestration session next in the
        // queue, and no push is running. The DELETE is skipped, clearCurrentSession starts the
        // next session, and its acquireLock is a no-op because the lock is still active.
        deferred.addBlocks(o -> onSessionEnded(o), this::clearSessionOnError);
    }

    Object onSessionLockFailed(LockSession session, Throwable throwable) throws Exception {
        Timber.e(throwable, "error getting photo lock.%s", session.getLockType());
        // Ends every session and resyncs the matrix. A denial event is posted only when the error
        // code is INVALID_STATE_CHANGE.
        endCurrentSession(true);
        if (BallyhooExceptionDB.getErrorCode(throwable) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), session.getLockType()));
        }
        return false;
    }

    private Object onSessionEnded(Object o) throws Exception {
        clearCurrentSession();
        return Boolean.TRUE;
    }

    Object clearSessionOnError(Throwable throwable) throws Exception {
        // The error path also advances the queue, so one failed chain does not stall the pending
        // sessions.
        clearCurrentSession();
        return Boolean.FALSE;
    }

    Object onSessionEndFailed(Throwable throwable) throws Exception {
        Timber.e(throwable, ">>>andrsdk-342 Error ending lock session.");
        endCurrentSession(true);
        return Boolean.FALSE;
    }

    /**
     * Clears the current session and starts the next pending session, if any.
     */
    private void clearCurrentSession() {
        Timber.d(">>>andrsdk-342 setting mCurrentLockSession to null");
        currentSession = null;
        // Starts the oldest pending session, which makes it current and requests its lock.
        if (!pendingSessions.isEmpty()) {
            startLockSession(pendingSessions.pop());
        }
    }

    /** Collects the queued telestration commands of the current session and of the leading
     * pending telestration sessions, acquires the telestration lock and sends them at once.
     * The telestration lock is released once they have been sent.
     * @return the deferred of the whole operation
     */
    public Deferred pushTelestrationSessions() {
        Timber.d("pushTelestrationLockSessions");
        // With no current session there is nothing to push, so it returns a deferred with a plain
        // result.
        if(currentSession == null)
            return videoManager.runBlock(() -> noOpPush());
        // Blocks new sessions while the batch is sent and makes canReleaseLock ignore pending
        // sessions.
        pushPending = true;
        final ArrayList<GssStateCommand> commands = new ArrayList<>();
        if(currentSession instanceof TelestrationLockSession) {
            commands.addAll(((TelestrationLockSession) currentSession).getCommands());
        }
        if(!pendingSessions.isEmpty()) {
            final ListIterator<LockSession<?>> iterator = pendingSessions.listIterator(0);
            // Collects only the leading run of pending telestration sessions. Example: pending [T,
            // T, P, T] contributes the first two. All of them are invalidated when the push ends.
            while(iterator.hasNext()) {
                final LockSession session = iterator.next();
                if(session instanceof TelestrationLockSession) {
                    commands.addAll(((TelestrationLockSession) session).getCommands());
                }
                else {
                    break;
                }
            }
        }
        Deferred deferred;
        // Acquires the telestration lock and then sends every collected command in one call.
        // sendTelestrationCommands releases the lock after the send.
        if(commands.size() > 0) {
            deferred = acquireLock(videoManager.getLocalParticipant().getParticipantId(), PhotoLockType.TELESTRATION);
            deferred.addCallback(o -> sendTelestrationCommands(commands, o));
        }
        else {
            deferred = videoManager.runBlock(() -> noOpPushTelestration());
        }
        // Success ends every session without a matrix sync; failure ends them with one. Both clear
        // pushPending.
        deferred.addBlocks(o -> onLockSessionRestored(o), e -> onLockSessionRestoreFailed(e));
        return deferred;
    }

    private Object onLockSessionRestored(Object o) throws Exception {
        endCurrentSession(false);
        pushPending = false;
        return Boolean.TRUE;
    }

    Object onLockSessionRestoreFailed(Throwable throwable) throws Exception {
        endCurrentSession(true);
        pushPending = false;
        return Boolean.FALSE;
    }

    private Object sendTelestrationCommands(List<GssStateCommand> commandList, Object o) throws Exception {
        final Deferred deferred = videoManager.getTelestrationCommunicator().sendTelestrationCommands(commandList);
        // The telestration lock is released only after the batch send succeeds.
        deferred.addCallback(o1 -> releaseTelestrationLock(o1));
        return deferred;
    }

    private Object releaseTelestrationLock(Object o) throws Exception {
        return releaseLock(videoManager.getLocalParticipant().getParticipantId(), PhotoLockType.TELESTRATION);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //GSS Photo Lock State Accessors
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return A list of any LocalParticipant's and/or RemoteParticipant's holding a given PhotoLockType
     * @param lockType PAN_ZOOM or TELESTRATION
     */
    public List<StateParticipant> getLockHolders(PhotoLockType lockType) {
        // photo_locks maps participant id to lock type. Entries equal to lockType are kept, and
        // their ids are looked up in the state's participant map.
        return StreamSupport
                .stream(videoManager.getGssSessionState().getPhotoLocks().entrySet())
                .filter(t -> matchesLockType(lockType, t))
                .map(this::toParticipant)
                .collect(Collectors.toList());
    }

    public void syncLockStates(GssSessionState gssSessionState, String localParticipantId) {
        synchronized (lockMonitor) {
            // Both types are reset to NO_LOCK, which drops any ACQUIRING or RELEASING state. Only
            // the type GSS lists for the local id is then set to HAS_LOCK. An absent entry gives
            // null, which setLockState ignores, so both stay NO_LOCK.
            pushPending = false;
            setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
            setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
            final PhotoLockType photoLockType = gssSessionState.getPhotoLocks().get(localParticipantId);
            setLockState(photoLockType, LockState.HAS_LOCK);
        }
    }

    private void setLockState(PhotoLockType photoLockType, LockState lockState) {
        // A null type is ignored, as is any enum value other than the two handled cases.
        if(photoLockType == null) return;
        synchronized (lockMonitor) {
            switch (photoLockType) {
                case PAN_ZOOM:
                    panZoomLockState = lockState;
                    break;
                case TELESTRATION:
                    telestrationLockState = lockState;
                    break;
            }
        }
    }

    /**
     * Acquiring and holding count as active; releasing does not, so a new acquire may start during
     * a release.
     */
    private boolean isLockActive(PhotoLockType lockType){
        switch (lockType) {
            case TELESTRATION:
                return telestrationLockState == LockState.ACQUIRING_LOCK
                        || telestrationLockState == LockState.HAS_LOCK;
            case PAN_ZOOM:
                return panZoomLockState == LockState.ACQUIRING_LOCK ||
                        panZoomLockState == LockState.HAS_LOCK;
            default:
                return false;
        }
    }

    private boolean hasConflictingSession(PhotoLockType photoLockType) {
        // && binds tighter than ||, so one of the two type/instance pairs must match before
        // isCancelled is called. A null currentSession fails both instanceof tests and is never
        // dereferenced.
        return (photoLockType == PhotoLockType.TELESTRATION &&
                currentSession instanceof TelestrationLockSession ||
                photoLockType == PhotoLockType.PAN_ZOOM &&
                        currentSession instanceof PanZoomLockSession)
                && !currentSession.isCancelled();
    }

    private boolean remoteHasLock(PhotoLockType lockType) {
        return anyHoldsLock(videoManager.getRemoteParticipants(), lockType);
    }

    private boolean anyHoldsLock(List<StateParticipant> participants, PhotoLockType lockType) {
        for (StateParticipant participant : participants) {
            if (isLockHeldBy(participant.getParticipantId(), lockType)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLockHeldBy(String participantId, PhotoLockType lockType) {
        // True only when the participant's single photo_locks entry equals lockType.
        return videoManager.getGssSessionState().getPhotoLocks().get(participantId) == lockType;
    }

    /**
     * @param lockType Telestration or Pan/Zoom lock
     * @return true if the local participant is acquiring or holding the given PhotoLockType,
     * or a remote participant holds a lock that conflicts with it.
     */
    private boolean isBlockedFor(PhotoLockType lockType) {
        // Pan/zoom is blocked by our own pan/zoom or by any remote lock. Telestration is blocked
        // by our own telestration or by a remote pan/zoom.
        switch (lockType) {
            case TELESTRATION:
                return isLockActive(PhotoLockType.TELESTRATION) ||
                        remoteHasLock(PhotoLockType.PAN_ZOOM);
            case PAN_ZOOM:
                return isLockActive(PhotoLockType.PAN_ZOOM) ||
                        remoteHasLock(PhotoLockType.PAN_ZOOM) ||
                        remoteHasLock(PhotoLockType.TELESTRATION);
        }
        return true; //if we get here, there's a bug!
    }

    /**
     * Common lock acquisition method for Pan/Zoom and Telestration session
     */
    private Deferred acquireLock(String participantId, PhotoLockType photoLockType) {
        // When locking is unavailable or the lock is already acquiring or held, no CREATE is sent.
        // A completed no-op deferred lets the caller's callbacks still run.
        if(!canAcquireLock(photoLockType)) {
            return videoManager.runBlock(() -> noOpAcquire());
        }
        Timber.d("acquireLock: " + photoLockType +"\n pan zoom state: "+panZoomLockState+ " telestration state: "+telestrationLockState);
        // Marked as acquiring before the request goes out, so a second request made while it is in
        // flight sees the lock as active.
        setLockState(photoLockType, LockState.ACQUIRING_LOCK);
        // Writes the lock name under the local participant's photo_locks key in GSS.
        final GssStateCommand command = new GssStateCommand("role/params/photo_locks/" + participantId, StateOperation.CREATE, Collections.singletonList(photoLockType.getLockName()));
        Deferred deferred = videoManager.updateState(command);
        deferred.addBlocks(o -> onLockAcquired(photoLockType, o),
                e -> onLockAcquireFailed(photoLockType, e));
        return deferred;
    }

    private static Object noOpAcquire() throws Exception {
        return Boolean.TRUE;
    }

    private boolean canAcquireLock(PhotoLockType type) {
        return isLockingAvailable() && !isLockActive(type);
    }

    private Object onLockAcquired(PhotoLockType photoLockType, Object deferred) throws Exception {
        Timber.d("we got the lock: "+photoLockType);
        setLockState(photoLockType, LockState.HAS_LOCK);
        return null;
    }

    Object onLockAcquireFailed(PhotoLockType photoLockType, Throwable exception) throws Exception {
        Timber.e(exception, "failed to get lock: %s", photoLockType);
        // Resets to NO_LOCK and rethrows, so the caller's failure handler, such as
        // onSessionLockFailed, still runs.
        setLockState(photoLockType, LockState.NO_LOCK);
        throw (Exception) exception;
    }

    /**
     * Common lock release method for Pan/Zoom and Telestration session
     */
    private Deferred releaseLock(String participantId, PhotoLockType photoLockType) {
        // Skipped when the lock is not active, when locking is unavailable, or when the next
        // pending session wants the same type.
        if (!canReleaseLock(photoLockType)) {
            return videoManager.runBlock(() -> noOpRelease());
        }
        Timber.d("releaseLock" +
                "\npan zoom lock: "+panZoomLockState+" telestration lock: "+telestrationLockState);

        // The DELETE removes the participant's whole photo_locks entry whatever its type, so every
        // non-idle state, of either type, is marked as releasing.
        switch (panZoomLockState){
            case NO_LOCK:
                break;
            case RELEASING_LOCK:
            case ACQUIRING_LOCK:
            case HAS_LOCK:
                setLockState(PhotoLockType.PAN_ZOOM, LockState.RELEASING_LOCK);
                break;
        }
        switch (telestrationLockState) {
            case NO_LOCK:
                break;
            case RELEASING_LOCK:
            case ACQUIRING_LOCK:
            case HAS_LOCK:
                setLockState(PhotoLockType.TELESTRATION, LockState.RELEASING_LOCK);
                break;
        }

        // The entry is removed by path; the payload is an empty-string list.
        final GssStateCommand command = new GssStateCommand("role/params/photo_locks/" + participantId, StateOperation.DELETE, Collections.singletonList(""));
        Deferred deferred = videoManager.updateState(command);
        deferred.addBlocks(o -> onLockReleased(o),
                e -> onLockReleaseFailed(e));
        return deferred;
    }

    private Object onLockReleased(Object o) throws Exception {
        Timber.d("released lock");
        synchronized (lockMonitor) {
            // Only RELEASING states drop to NO_LOCK. A state that moved to ACQUIRING or HAS_LOCK
            // during the release is kept.
            switch (panZoomLockState) {
                case RELEASING_LOCK:
                    setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
                    break;
            }
            switch (telestrationLockState) {
                case RELEASING_LOCK:
                    setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
                    break;
            }
        }
        return null;
    }

    Object onLockReleaseFailed(Throwable e) throws Exception {
        Timber.e(e, "failed to release lock");
        synchronized (lockMonitor) {
            // Resets the states just as a successful release does, but returns FALSE rather than
            // rethrowing as onLockAcquireFailed does.
            switch (panZoomLockState) {
                case RELEASING_LOCK:
                    setLockState(PhotoLockType.PAN_ZOOM, LockState.NO_LOCK);
                    break;
            }
            switch (telestrationLockState) {
                case RELEASING_LOCK:
                    setLockState(PhotoLockType.TELESTRATION, LockState.NO_LOCK);
                    break;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * @return true if the given type is being acquired or held, locking is available, *and*
     *         if no other session is waiting on that same photo lock type, or a push is pending
     *         (every session ends after it).
     *         i.e. if we get a release call of photo-lock A, we check if another
     *         Lock-A session is waiting to go and don't send a DELETE command
     *         if so.
     */
    private boolean canReleaseLock(PhotoLockType lockType) {
        // Example: releasing pan/zoom while the head of the queue is a pan/zoom session and no
        // push is running gives false, so the next session inherits the lock.
        return isLockActive(lockType) && isLockingAvailable() &&
                (pushPending || pendingSessions.peek() == null || pendingSessions.peek().getLockType() != lockType);
    }

    private static Object noOpRelease() throws Exception {
        return Boolean.TRUE;
    }

    /**
     * @return true if the session state and the local participant are known and the session
     * requires photo locks.
     */
    private boolean isLockingAvailable() {
        // Locking needs a known GSS session state, a known local participant, and the session's
        // photo-lock requirement.
        return videoManager.getGssSessionState() != null && videoManager.getLocalParticipant() != null &&
                videoManager.getGssSessionState().isPhotoLockRequired();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //No-op Delegation Blocks
    ////////////////////////////////////////////////////////////////////////////////////////

    private static Object noOpPushTelestration() throws Exception {
        // Result of pushTelestrationSessions when no telestration commands were collected.
        return Boolean.TRUE;
    }

    private static Object noOpPush() throws Exception {
        // Result of pushTelestrationSessions when no session is current.
        return Boolean.TRUE;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //Our Private Java8 Utilities
    ////////////////////////////////////////////////////////////////////////////////////////

    private StateParticipant toParticipant(Map.Entry t) {
        // Maps a photo_locks entry's participant id to its StateParticipant.
        return videoManager.getGssSessionState().getStateParticipants().get(t.getKey());
    }

    private static boolean matchesLockType(PhotoLockType lockType, Map.Entry t) {
        return t.getValue() == lockType;
    }

    /**
     * Local lifecycle of one lock type. The normal order is NO_LOCK, ACQUIRING_LOCK, HAS_LOCK,
     * RELEASING_LOCK, then NO_LOCK again.
     */
    public enum LockState {
        NO_LOCK,
        ACQUIRING_LOCK,
        HAS_LOCK,
        RELEASING_LOCK,
    }
}
