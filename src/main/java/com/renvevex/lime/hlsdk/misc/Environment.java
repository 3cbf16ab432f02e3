/*
 * Holds per-data-center settings as a read-only map of maps: an OpenTok API key and four host
 * values. The outer map is keyed by a DataCenter label, and each inner map by one of the five
 * setting-name constants, e.g. ENVIRONMENT_CONFIG.get("eu1").get(FERMATA_HOST).
 */
package com.renvevex.lime.hlsdk.misc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Environment {

    public static final String OPEN_TOK_API_KEY = "opentok_api_key";
    public static final String APP_LINK_HOST = "app_link_host";
    public static final String BALLYHOO_HOST = "ballyhoo_host";
    public static final String BALLYHOO_DOCKER_HOST = "ballyhoo_docker_host";
    public static final String FERMATA_HOST = "fermata_host";

    /**
     * Outer keys are the labels "proda" and "eu1", not the enum names, so lookups must go through
     * getLabel(). Both layers are unmodifiable, so any put after class initialisation throws
     * UnsupportedOperationException.
     */
    public static final Map<String, Map<String, String>> ENVIRONMENT_CONFIG = Collections.unmodifiableMap(new HashMap<String, Map<String, String>>() {{
        put(DataCenter.US.getLabel(), Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(OPEN_TOK_API_KEY, "YOUR_OPENTOK_API_KEY_US");
            put(APP_LINK_HOST, "service.example");
            put(BALLYHOO_HOST, "ballyhoo.service.example");
            put(BALLYHOO_DOCKER_HOST, "containers-us.service.example");
            put(FERMATA_HOST, "https://api.service.example");
        }}));
        put(DataCenter.EU.getLabel(), Collections.unmodifiableMap(new HashMap<String, String>() {{
            put(OPEN_TOK_API_KEY, "YOUR_OPENTOK_API_KEY_EU");
            put(APP_LINK_HOST, "eu1.service.example");
            put(BALLYHOO_HOST, "ballyhoo.eu1.service.example");
            put(BALLYHOO_DOCKER_HOST, "containers-us.service.example"); // uses the US containers host
            put(FERMATA_HOST, "https://api.eu1.service.example");
        }}));
    }});

    public static final DataCenter DEFAULT_DATACENTER = DataCenter.US;

    /**
     * Each constant carries the label that serves as its ENVIRONMENT_CONFIG key.
     */
    public enum DataCenter {
        US("proda"),
        EU("eu1");

        private final String label;

        DataCenter(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

}
