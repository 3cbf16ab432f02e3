/*
 * Loads hlsdk.properties from the app's assets on the first successful call and keeps it in a
 * static field for every later lookup.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the SDK read from assets/hlsdk.properties, loaded once.
 */
public final class PropertyReader {

    private static Properties properties;

    private PropertyReader() {
    }

    /**
     * Being synchronized stops two first calls from both loading the file. If loading throws,
     * properties stays null and the next call tries again. A missing key returns null.
     */
    public static synchronized String getProperty(String key, Context context) throws IOException {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = context.getAssets().open("hlsdk.properties")) {
                loaded.load(in);
            }
            properties = loaded;
        }
        return properties.getProperty(key);
    }
}
