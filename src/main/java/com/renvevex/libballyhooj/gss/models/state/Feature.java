/*
 * Translates feature names found in GSS state into enum constants, mapping any unknown name to
 * UNSUPPORTED_FEATURE. The static block builds the name table once at class load, after all
 * constants exist, so each lookup is a single hash read.
 */
package com.renvevex.libballyhooj.gss.models.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Feature {
    RECORDING("record_session"),
    GIVE_HELP_ON_PHOTO("give_help_on_photo"),
    PAN_ZOOM_ON_PHOTO("pan_zoom_on_photo"),
    THREE_PARTY_CALL("three_party_call"),
    DOC_SHARING("document_sharing"),
    TELESTRATION_ON_FIELD("telestration_on_field"),
    UNSUPPORTED_FEATURE("unsupported_feature"),
    ;

    private final String gssName;

    private static Map<String, Feature> gssNameToFeature;

    static
    {
        gssNameToFeature = new HashMap<String, Feature>();
        for (Feature feature : Feature.values())
        {
            gssNameToFeature.put(feature.gssName, feature);
        }
    }

    Feature(String gssName)
    {
        this.gssName = gssName;
    }

    public static Feature fromGssName(String gssName)
    {
        Feature feature = gssNameToFeature.get(gssName);
        // Names absent from the table, for example "foo" or null, fall back to
        // UNSUPPORTED_FEATURE.
        return feature == null ? UNSUPPORTED_FEATURE : feature;
    }

    public static List<Feature> fromGssNames(List<String> gssNames)
    {
        List<Feature> features = new ArrayList<>();
        // The result keeps the input's order, length and duplicates.
        for (String gssName : gssNames)
            features.add(fromGssName(gssName));
        return features;
    }
}
