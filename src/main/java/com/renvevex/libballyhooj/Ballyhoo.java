/*
 * Defines the library's fixed version and protocol strings and builds, once at class load, a
 * shared header map that identifies this client and the Android device.
 */
package com.renvevex.libballyhooj;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Ballyhoo {
  public static final String VERSION = BuildConfig.VERSION_NAME;
  public static final String PROTOCOL = "401";
  public static final String GSS_API_VERSION = "111";
  public static final String GALDR_API_VERSION = "423";

  public static final Map<String, String> CLIENT_HEADERS = new HashMap<>();

  static {
    CLIENT_HEADERS.put("Encoding", "deflate");
    CLIENT_HEADERS.put("User-Agent", "BALLYHOOJ/" + VERSION);
    // The SDK level is stored as a decimal string, so level 30 becomes "30".
    CLIENT_HEADERS.put("X-Android-Version", Integer.toString(Build.VERSION.SDK_INT));
    CLIENT_HEADERS.put("X-Device-Info", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL);

  }
}
