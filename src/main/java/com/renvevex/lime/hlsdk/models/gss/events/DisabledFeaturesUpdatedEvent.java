/*
 * Holds the list of disabled Feature values given at construction.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.Collections;
import java.util.List;

public class DisabledFeaturesUpdatedEvent {

    private final List<Feature> disabledFeatures;

    public DisabledFeaturesUpdatedEvent(List<Feature> disabledFeatures) {
        this.disabledFeatures = disabledFeatures;
    }

    /**
     * Returns a read-only view, not a copy. Edits to the original list still show through, and a
     * null list throws NullPointerException here.
     */
    public List<Feature> getDisabledFeatures() {
        return Collections.unmodifiableList(disabledFeatures);
    }
}
