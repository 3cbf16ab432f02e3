/*
 * Collects stateless Android helpers: color resolution and drawable tinting, and an MD5 hex
 * digest. It also builds a help link whose host comes from the data center saved in shared
 * preferences, looks up the device id and network type, and runs loose equality checks for emails
 * and user ids.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.renvevex.lime.hlsdk.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Util {

    private Util() {
    }

    /**
     * The accent ids are answered from the theme, and any other value is looked up as a color
     * resource. If that lookup throws, the value itself is used as the color, so tintDrawable
     * accepts either a resource id or a literal ARGB int such as 0xFFFF0000.
     */
    private static int resolveColor(Context context, int colorRes) {
        if (colorRes == R.color.accentColor || colorRes == R.attr.colorAccent) {
            return getAccentColor(context);
        }
        try {
            return ContextCompat.getColor(context, colorRes);
        } catch (Exception e) {
            return colorRes;
        }
    }

    /**
     * Only pixels whose ARGB value matches exactly are replaced; Bitmap.setPixels requires a
     * mutable bitmap.
     */
    private static void replacePixelColor(int replaceColor, int newColor, Bitmap bm) {
        //get width and height of bitmap
        int h = bm.getHeight();
        int w = bm.getWidth();

        // color information
        int pixel;

        // scan through entire image and replace colors
        int[] pixels = new int[w * h];
        bm.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int x = 0; x < pixels.length; ++x) {
            pixel = pixels[x];
            if (pixel == replaceColor) {
                pixels[x] = newColor;
            }
        }

        bm.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    public static String md5Convert(String val) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(val.getBytes());
            byte[] hash = md.digest();

            String ret = "";
            // Each byte is masked to 0-255 and appended as lowercase hex; val.getBytes() uses the
            // platform default charset. Returns an empty string when MD5 is unavailable.
            for (byte hashByte : hash) {
                ret += Integer.toHexString(0xFF & hashByte);
            }
            return ret;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        TypedArray typedArray = context.obtainStyledAttributes(
                typedValue.data,
                new int[]{android.R.attr.colorAccent});
        // Falls back to 0 when the theme does not define colorAccent; the TypedArray must be
        // recycled after reading.
        int color = typedArray.getColor(0, 0);
        typedArray.recycle();
        return color;
    }

    public static Uri getHelpSpaceUrlFromPartial(Context context, String pUrl) {
        String urlEnd;
        if (TextUtils.isEmpty(pUrl)) {
            return Uri.EMPTY;
        }
        // Drops the first character, e.g. "/faq" becomes the path segment "faq".
        urlEnd = pUrl.substring(1);

        Uri.Builder builder = new Uri.Builder();
        // The stored setting is used as a key into ENVIRONMENT_CONFIG, so it must be a DataCenter
        // label such as "proda" or "eu1". When nothing is stored, the default is the first key the
        // map's iteration yields.
        String selectedDataCenterKey = SharedPrefsUtil.Companion.readSharedSetting(context.getApplicationContext(), "hl_data_center", Environment.ENVIRONMENT_CONFIG.keySet().toArray()[0].toString());
        String selectedEnv = Environment.ENVIRONMENT_CONFIG.get(selectedDataCenterKey).get(Environment.APP_LINK_HOST);
        builder.scheme(context.getResources().getString(R.string.APP_LINK_SCHEME))
                .authority(selectedEnv)
                .appendPath(urlEnd);

        return builder.build();
    }

    public static Drawable tintDrawable(Context context, int drawable, int tintColor) {
        Drawable compatDrawable = ContextCompat.getDrawable(context, drawable);

        if (compatDrawable != null) {
            int resolvedColor = resolveColor(context, tintColor);
            DrawableCompat.setTint(compatDrawable, resolvedColor);
            return DrawableCompat.unwrap(compatDrawable);
        } else {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // On API 23 and above, transport flags decide the answer: Wi-Fi is checked before
            // cellular, and any other transport gives "UNKNOWN". Older versions use NetworkInfo,
            // where Wi-Fi returns its type name and every other connected type returns "MOBILE".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                    if (nc != null) {
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            return "WIFI";
                        }
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return "CELLULAR";
                        }
                        return "UNKNOWN";
                    }
                }
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            return info.getTypeName();
                        }
                        return "MOBILE";
                    }
                }
            }
        }
        // Reached when there is no ConnectivityManager, no active network or capabilities, or the
        // network is not connected.
        return "ERROR";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidEmailAddress(String email) {
        // Only checks that the whole string has at least one character on each side of an @, e.g.
        // "a@b" passes and "@b" fails.
        return email.matches("^.+@.+$");
    }

    /**
     * If either side is a String, the other is compared by its toString(), so "42" equals Integer
     * 42. Otherwise, identical references (including two nulls) or equals() decide. A null against
     * a String is unequal.
     */
    public static boolean userIdsAreEqual(Object id1, Object id2) {
        if (id1 instanceof String) {
            if (id2 == null || !id1.equals(id2.toString())) {
                return false;
            }
        } else if (id2 instanceof String) {
            if (id1 == null || !id2.equals(id1.toString())) {
                return false;
            }
        } else if (id1 != id2 && (id1 == null || !id1.equals(id2))) {
            return false;
        }
        return true;
    }

}
