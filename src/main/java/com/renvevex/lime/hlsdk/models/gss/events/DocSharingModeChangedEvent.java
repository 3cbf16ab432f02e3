/*
 * Carries the DocSharingModes value in force before a change. The field is not final, but the
 * class offers no setter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;

public class DocSharingModeChangedEvent {

    private DocSharingModes oldMode;

    public DocSharingModeChangedEvent(DocSharingModes oldMode) {
        this.oldMode = oldMode;
    }

    public DocSharingModes getOldMode() {
        return oldMode;
    }

}
