/*
 * Carries the DocSharingModes value from before a state refresh, in a public mutable field that
 * the getter returns unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;

public class GssStateRefreshedEvent {

    public DocSharingModes oldDocSharingMode;

    public GssStateRefreshedEvent(DocSharingModes _oldDocSharingMode) {
        oldDocSharingMode = _oldDocSharingMode;
    }

    public DocSharingModes getOldDocSharingMode() {
        return oldDocSharingMode;
    }

}
