/*
 * Holds two Feature lists, features and changedFeatures. Unlike the disabled-features payload,
 * both are stored and returned by reference, so callers share and can modify the creator's own
 * list objects.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.List;

public class FeaturesUpdatedEvent {

    private final List<Feature> features;
    private final List<Feature> changedFeatures;

    public FeaturesUpdatedEvent(List<Feature> features, List<Feature> changedFeatures) {
        this.features = features;
        this.changedFeatures = changedFeatures;
    }

    public List<Feature> getChangedFeatures() {
        return changedFeatures;
    }

    public List<Feature> getFeatures() {
        return features;
    }

}
