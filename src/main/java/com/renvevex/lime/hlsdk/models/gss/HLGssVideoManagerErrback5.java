/*
 * Stateless errback that forwards each error to the static HLGssVideoManager.onUploadDocumentError
 * and returns what it returns.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.deferred.Errback;

public final class HLGssVideoManagerErrback5 implements Errback {
    public static final HLGssVideoManagerErrback5 INSTANCE = new HLGssVideoManagerErrback5();

    private HLGssVideoManagerErrback5() {
    }

    @Override
    public final Object eb(Throwable th) throws Exception {
        // Exceptions from onUploadDocumentError propagate out of eb.
        return HLGssVideoManager.onUploadDocumentError(th);
    }
}
