/*
 * Resolves themed Android resources for the SDK through one process-wide instance from
 * getInstance. setMainColor keeps a color in memory, saves it under the
 * "branding_enterprise_color" shared setting, copies it to the in-call color, and can post a
 * MainColorChangedEvent on the default EventBus. Style lookups turn a color into a rounded hex
 * code and find a style named "T_" plus that code in lowercase. They try the given color, then the
 * HLTheme's "main_color", then the saved setting. Drawable lookups map a built-in resource id to
 * an image key and return the HLTheme's replacement id when it supplies one, so setHLTheme must
 * run before lookups for its images to apply.
 */
package com.renvevex.lime.hlsdk.misc.theme;

import android.content.Context;

import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * HLTheme aware resource loader.
 */

public class ThemeManager {
    /**
     * Created lazily by getInstance; the synchronized getter stops two threads from building two
     * instances, so every caller shares the same theme, colors and drawable map.
     */
    private static ThemeManager instance = null;

    public static synchronized ThemeManager getInstance() {
        if (instance == null)
            instance = new ThemeManager();
        return instance;
    }

    private ThemeManager() {
        // The drawable key map is filled once here, so it is ready before any
        // getDrawableResourceId call.
        populateDrawableNames();
    }

    /**
     * Set by setHLTheme; while it is null, style resolution skips the theme step and
     * getDrawableResourceId returns ids unchanged.
     */
    private HLTheme theme;

    public void setHLTheme(HLTheme theme) {
        this.theme = theme;
    }

    /**
     * Maps each built-in drawable resource id to the key passed to HLTheme.getImage; for ids not
     * in this map, HashMap.get yields a null key.
     */
    private Map<Integer,String> drawableNames = new HashMap<>();

    /**
     * Returns 0 when no color source exists. The order is the color argument, then the theme's
     * "main_color" (which the cast requires to be an Integer), then the saved setting, where 0
     * means unset. For an explicit 0xFF1E90FF the code is "1E96FF" and the style looked up is
     * "T_1e96ff"; getIdentifier also returns 0 if no style with that name is packaged.
     */
    private int resolveStyleResourceId(Context context, Integer color) {
        int colorId = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color",0);
        String colorName;
        if (color != null) {
            colorName = buildThemeColorCode(color);
            return context.getResources().getIdentifier("T_" + colorName.toLowerCase(), "style", context.getPackageName());
        } else if (theme != null && theme.getColor("main_color") != null) {
            colorName = buildThemeColorCode((Integer) theme.getColor("main_color"));
            return context.getResources().getIdentifier("T_" + colorName.toLowerCase(), "style", context.getPackageName());
        } else if (colorId != 0) {
            colorName = buildThemeColorCode(colorId);
            return context.getResources().getIdentifier("T_" + colorName.toLowerCase(), "style", context.getPackageName());
        } else {
            return 0;
        }
    }

    // Rounds each RGB channel to the nearest multiple of 15 and returns the hex code.
    private String buildThemeColorCode(Integer color) {
        // Masking with 0xFFFFFF drops the alpha byte, so the format always gives exactly six hex
        // digits, two per channel, even for negative ARGB ints.
        String hex = String.format("%06X", 0xFFFFFF & color);

        Integer red = Integer.valueOf(hex.substring(0, 2), 16);
        Integer green = Integer.valueOf(hex.substring(2, 4), 16);
        Integer blue = Integer.valueOf(hex.substring(4, 6), 16);

        // A remainder of 8 to 14 rounds up and 0 to 7 rounds down: 144 (remainder 9) becomes 150,
        // 30 stays 30 and 248 becomes 255. Because 255 is itself a multiple of 15, results stay
        // within 0 to 255 and fit in two hex digits.
        red = red % 15 > 7 ? (red / 15 + 1) * 15 : (red / 15) * 15;
        green = green % 15 > 7 ? (green / 15 + 1) * 15 : (green / 15 ) * 15;
        blue = blue % 15 > 7 ? (blue / 15 + 1) * 15 : (blue / 15) * 15;

        return String.format("%02X", 0xFF & red) + String.format("%02X", 0xFF & green) + String.format("%02X", 0xFF & blue);
    }

    /**
     * Kept in memory only and null until setMainColor runs in this process, which is what
     * isMainColorChanged tests; the saved setting is read separately.
     */
    private Integer mainColor = null;
    /**
     * Overwritten by every setMainColor call, so a custom in-call color lasts only until the main
     * color is next set.
     */
    private Integer inCallColor = null;
    /**
     * Filled only by setAppName; while it is null, getAppName falls back to the saved and label
     * values.
     */
    private String appName = null;

    private void populateDrawableNames() {
        // Clearing first means the map holds exactly the entries below; each string value is the
        // key handed to HLTheme.getImage for that drawable.
        drawableNames.clear();
        drawableNames.put(R.drawable.hltheme_ic_camera_back_off,"image_camera_menu_back_camera_off");
        drawableNames.put(R.drawable.hltheme_ic_camera_back_on,"image_camera_menu_back_camera_on");
        drawableNames.put(R.drawable.hltheme_ic_camera_frontback_toggle,"image_camera_menu_switch_camera");
        drawableNames.put(R.drawable.hltheme_ic_freeze_off,"image_camera_menu_freeze_off");
        drawableNames.put(R.drawable.hltheme_ic_freeze_on,"image_camera_menu_freeze_on");
        drawableNames.put(R.drawable.hltheme_ic_camera_front_off,"IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF");
        drawableNames.put(R.drawable.hltheme_ic_camera_front_on,"image_camera_menu_front_camera_on");
        drawableNames.put(R.drawable.hltheme_ic_ghop_on,"image_camera_menu_photo_on");
        drawableNames.put(R.drawable.hltheme_ic_ghop_off,"image_camera_menu_photo_off");
        drawableNames.put(R.drawable.hltheme_ic_doc_share_off,"image_main_menu_document_off");
        drawableNames.put(R.drawable.hltheme_ic_doc_share_on,"image_main_menu_document_on");
        drawableNames.put(R.drawable.hltheme_ic_live_video_off,"image_camera_menu_live_video_off");
        drawableNames.put(R.drawable.hltheme_ic_live_video_on,"image_camera_menu_live_video_on");
        drawableNames.put(R.drawable.hltheme_ic_torch_off,"image_main_menu_torch_off");
        drawableNames.put(R.drawable.hltheme_ic_torch_on,"image_main_menu_torch_on");
        drawableNames.put(R.drawable.hltheme_ic_invite,"image_main_menu_invite");
        drawableNames.put(R.drawable.hltheme_ic_menu_white_48dp,"image_main_menu");
        drawableNames.put(R.drawable.hltheme_ic_f2f_on,"image_mode_menu_face_to_face_on");
        drawableNames.put(R.drawable.hltheme_ic_f2f_off,"image_mode_menu_face_to_face_off");
        drawableNames.put(R.drawable.hltheme_ic_receive_help_on,"image_mode_menu_receiver_on");
        drawableNames.put(R.drawable.hltheme_ic_receive_help_off,"image_mode_menu_receiver_off");
        drawableNames.put(R.drawable.hltheme_ic_switch_roles,"image_mode_menu_switch_roles");
        drawableNames.put(R.drawable.hltheme_ic_give_help_on,"image_mode_menu_giver_on");
        drawableNames.put(R.drawable.hltheme_ic_give_help_off,"image_mode_menu_giver_off");
        drawableNames.put(R.drawable.hltheme_ic_observer_on,"image_mode_menu_observer_on");
        drawableNames.put(R.drawable.hltheme_ic_observer_off,"image_mode_menu_observer_off");
        drawableNames.put(R.drawable.hltheme_ic_color_donut,"image_telestration_menu_color_unselected");
        drawableNames.put(R.drawable.hltheme_ic_color_donut_filled,"image_telestration_menu_color_selected");
        drawableNames.put(R.drawable.hltheme_ic_participant_menu,"image_participant_menu");
        drawableNames.put(R.drawable.hltheme_ic_telestration_arrow_on_solid,"image_telestration_menu_arrow_on_solid");
        drawableNames.put(R.drawable.hltheme_ic_telestration_arrow_on_border,"image_telestration_menu_arrow_on_border");
        drawableNames.put(R.drawable.hltheme_ic_telestration_arrow_off,"image_telestration_menu_arrow_off");
        drawableNames.put(R.drawable.hltheme_ic_telestration_arrow_blank,"image_telestration_menu_arrow_blank");
        drawableNames.put(R.drawable.hltheme_ic_telestration_pen_on_solid,"image_telestration_menu_pen_on_solid");
        drawableNames.put(R.drawable.hltheme_ic_telestration_pen_on_border,"image_telestration_menu_pen_on_border");
        drawableNames.put(R.drawable.hltheme_ic_telestration_pen_off,"image_telestration_menu_pen_off");
        drawableNames.put(R.drawable.hltheme_ic_telestration_pen_blank,"image_telestration_menu_pen_blank");
        drawableNames.put(R.drawable.hltheme_ic_telestration_2d_pin_off,"image_telestration_menu_2d_pin_off");
        drawableNames.put(R.drawable.hltheme_ic_telestration_2d_pin_on_solid,"image_telestration_menu_2d_pin_on_solid");
        drawableNames.put(R.drawable.hltheme_ic_telestration_2d_pin_on_border,"image_telestration_menu_2d_pin_on_border");
        drawableNames.put(R.drawable.hltheme_ic_telestration_2d_pin_blank,"image_telestration_menu_2d_pin_blank");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_arrow_off,"image_telestration_menu_3d_arrow_off");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_arrow_blank,"image_telestration_menu_3d_arrow_blank");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_pen_off,"image_telestration_menu_3d_pen_off");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_pen_blank,"image_telestration_menu_3d_pen_blank");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_pin_off,"image_telestration_menu_3d_pin_off");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_pin_blank,"image_telestration_menu_3d_pin_blank");
        drawableNames.put(R.drawable.hltheme_ic_telestration_3d_box,"image_telestration_menu_3d_box");
        drawableNames.put(R.drawable.hltheme_ic_telestration_undo,"image_telestration_undo");
        drawableNames.put(R.drawable.hltheme_ic_telestration_erase,"image_telestration_clear_all");
        drawableNames.put(R.drawable.hltheme_ic_phone_end,"image_end_call");
        drawableNames.put(R.drawable.hltheme_ic_mic_on,"image_mic_on");
        drawableNames.put(R.drawable.hltheme_ic_mic_off,"image_mic_off");
        drawableNames.put(R.drawable.hltheme_ic_capture_unpressed,"image_screen_capture_unpressed");
        drawableNames.put(R.drawable.hltheme_ic_capture_transition,"image_screen_capture_transition");
        drawableNames.put(R.drawable.hltheme_ic_capture_pressed,"image_screen_capture_pressed");
        drawableNames.put(R.drawable.hltheme_ic_user_avatar,"image_default_profile_icon");
        drawableNames.put(R.drawable.hltheme_ic_debug_stats_off,"image_debug_stats_off");
        drawableNames.put(R.drawable.hltheme_ic_debug_stats_on,"image_debug_stats_on");
    }

    // App name.
    public String getAppName(Context context) {
        // The lookup order is this cache, then the saved "branding_product_name" setting, then the
        // application's label resource.
        if (appName != null)
            return appName;
        String name = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_product_name", null);
        if (name != null)
            return name;
        return context.getResources().getString(context.getApplicationInfo().labelRes);
    }

    public void setAppName(Context context, String name) {
        // Passing null wipes the saved name and clears the cache, so getAppName falls back to the
        // app label.
        if (name != null) {
            SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_product_name", name);
        } else
            SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_product_name");
        this.appName = name;
    }

    public boolean isMainColorChanged() {
        return mainColor != null;
    }

    public int getMainStyleResourceId(Context context) {
        // Uses the in-memory main color, so when that is null the theme color and then the saved
        // setting decide.
        return resolveStyleResourceId(context, getMainColor());
    }

    public Integer getMainColor() {
        return mainColor;
    }

    public void setMainColor(Context context, Integer color, boolean broadcast) {
        // Stores or wipes the color, then compares the prior value with the new one. With nothing
        // in memory and nothing saved, setting 0xFF0000FF posts an event. Setting null after a
        // non-null color also posts one, because the prior in-memory value is kept in that case.
        // Objects.equals compares Integer values, so an equal color posts nothing.
        Integer currentColor = mainColor;
        mainColor = color;
        if (color != null) {
            // A previously stored color, if any, is used as the prior value for the change check.
            int originalColor = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color",0);
            if (originalColor != 0)
                currentColor = originalColor;
            SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_enterprise_color", color.intValue());
        } else
            SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_enterprise_color");

        // Runs on every call, including with null, so the in-call color always matches the main
        // color afterwards.
        setInCallColor(color);

        // With broadcast false the color is still stored and saved; only the event is skipped.
        if (broadcast && !Objects.equals(currentColor, mainColor)) {
            EventBus.getDefault().post(new MainColorChangedEvent());
        }
    }

    public int getInCallStyleResourceId(Context context) {
        // When no in-call color is set, this falls back the same way as getMainStyleResourceId.
        return resolveStyleResourceId(context, getInCallColor());
    }

    public Integer getInCallColor() {
        return inCallColor;
    }

    public void setInCallColor(Integer color) {
        inCallColor = color;
    }

    public int getDrawableResourceId(int resId) {
        // The theme's value replaces the id only when getImage returns an Integer; any other
        // result, or a null theme, returns the given id unchanged, so the built-in drawable is the
        // default.
        if (theme != null) {
            Object object = theme.getImage(drawableNames.get(resId));
            if (object != null && (object instanceof Integer)) {
                Timber.d("andrsdk-259 DOING IT");
                return (int) object;
            }
        }
        return resId;
    }
}
