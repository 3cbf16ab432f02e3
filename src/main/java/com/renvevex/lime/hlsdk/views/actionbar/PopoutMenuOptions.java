/*
 * Flags and telestration settings that a caller passes to a popout menu when building and showing
 * it.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

public interface PopoutMenuOptions {
    boolean hasMargins();

    boolean isDismissable();

    boolean isTorched();

    TelestrationTool getTelestrationTool();

    TelestrationColor getContentView();
}
