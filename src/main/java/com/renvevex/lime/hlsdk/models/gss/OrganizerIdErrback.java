/*
 * Errback for the organizer ID lookup: when that step fails, it logs the failure and returns false
 * as its result.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

import timber.log.Timber;

public class OrganizerIdErrback implements Errback {
    public final HLGssVideoManager manager;

    public OrganizerIdErrback(HLGssVideoManager manager) {
        this.manager = manager;
    }

    @Override
    public Object eb(Throwable failure) throws Exception {
        Timber.e("Error getting organizer id");

        return false;
    }
}
