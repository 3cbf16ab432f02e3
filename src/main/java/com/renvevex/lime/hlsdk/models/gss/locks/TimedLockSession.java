package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Sends the session's current state on a java.util.Timer, with fixed delay between ticks, until
 * marked dirty or invalidated.
 */
public abstract class TimedLockSession<T> implements LockSession<T> {
    private final long initialDelayMs;
    private final long periodMs;
    public final HLGssVideoManager videoManager;
    public final Object lock = new Object();
    public boolean cancelled;
    public boolean dirty;
    private boolean started;
    private Timer timer;
    private PhotoLockType lockType;
    /**
     * A TimerTask can be scheduled only once. A second schedule throws IllegalStateException,
     * which the started flag prevents.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            tick();
        }
    };

    public TimedLockSession(HLGssVideoManager videoManager, long initialDelayMs, long period, PhotoLockType lockType) {
        this.videoManager = videoManager;
        this.initialDelayMs = initialDelayMs;
        this.periodMs = period;
        this.lockType = lockType;
    }

    public long getPeriodMs() {
        return periodMs;
    }

    public PhotoLockType getLockType() {
        return lockType;
    }

    @Override
    public void start() {
        // A session is started at most once and never after cancellation.
        if(!started && !cancelled) {
            timer = new Timer();
            timer.schedule(timerTask, initialDelayMs, periodMs);
            started = true;
        }
        else {
            Timber.d("trying to start already started lock session");
        }
    }

    @Override
    public void invalidate() {
        Timber.d("andr-1419 invalidate: %s", this);
        synchronized (lock) {
            // A session that was never started has no timer to cancel, but it never starts later.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            cancelled = true;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void markDirty() {
        synchronized (lock) {
            dirty = true;
        }
    }

    /**
     * Runs on every timer tick. Once the session is dirty it cancels itself after this last update.
     * While the video manager is active the update is sent; for the last update the resulting
     * deferred is handed to the lock manager, which then releases the lock and ends the session.
     */
    private void tick() {
        // Runs on the Timer thread. Holding lock keeps queueOperation and markDirty from
        // interleaving with a tick.
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (dirty) {
                cancelled = true;
                // Cancelling the timer from inside its own task lets this run finish, so the final
                // update below is still sent.
                timer.cancel();
            }
            // If the video manager is inactive on the final tick, nothing is sent and the lock
            // manager is not notified.
            if (videoManager.isActive()) {
                final Deferred deferred = sendUpdate();
                if (cancelled) {
                    videoManager.getLockManager().bindSessionCallbacks(this, deferred);
                }
            }
        }
    }

    /**
     * Sends the state collected by this session.
     *
     * @return the deferred of the update
     */
    public abstract Deferred sendUpdate();
}
