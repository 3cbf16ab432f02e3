/*
 * Errback capturing a manager, a Timer and a TimerTask at construction, then passing all three
 * with the error to that manager's onLeaveError.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

import java.util.Timer;
import java.util.TimerTask;

public final class HLGssVideoManagerErrback8 implements Errback {
    public final TimerTask task;
    public final Timer timer;
    public final HLGssVideoManager manager;

    /**
     * References are stored as given; the timer and task are neither started nor cancelled here.
     */
    public HLGssVideoManagerErrback8(HLGssVideoManager manager, Timer timer, TimerTask task) {
        this.manager = manager;
        this.timer = timer;
        this.task = task;
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        return this.manager.onLeaveError(this.timer, this.task, th);
    }
}
