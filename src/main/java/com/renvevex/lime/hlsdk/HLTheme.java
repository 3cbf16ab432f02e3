/*
 * Collects a UI theme as two string-keyed maps, one of colors and one of images. Chainable setters
 * fill the maps, which are read back by key, as copies, or as one combined map of both. The keys
 * are the string constants declared here, though the setters accept any string. Colors are stored
 * as Integer values while images take any Object, so readers must cast what getColor and getImage
 * return.
 */
package com.renvevex.lime.hlsdk;

import java.util.HashMap;
import java.util.Map;

public class HLTheme {

    /**
     * Outer keys of the map that getThemeResources builds, naming the colors map and the images
     * map.
     */
    public static final String RESOURCE_COLORS = "colors";
    public static final String RESOURCE_IMAGES = "images";

    /**
     * Key for the main color, used with setColor and getColor.
     */
    public static final String COLOR_MAIN = "main_color";

    /**
     * Image keys used with setImage and getImage; lookups match the string value, not the
     * constant's name.
     */
    public static final String IMAGE_DEFAULT_PROFILE_ICON = "image_default_profile_icon";
    public static final String IMAGE_CAMERA_MENU_FREEZE_OFF = "image_camera_menu_freeze_off";
    public static final String IMAGE_CAMERA_MENU_FREEZE_ON = "image_camera_menu_freeze_on";
    public static final String IMAGE_CAMERA_MENU_PHOTO_OFF = "image_camera_menu_photo_off";
    public static final String IMAGE_CAMERA_MENU_PHOTO_ON = "image_camera_menu_photo_on";
    public static final String IMAGE_CAMERA_MENU_LIVE_VIDEO_OFF = "image_camera_menu_live_video_off";
    public static final String IMAGE_CAMERA_MENU_LIVE_VIDEO_ON = "image_camera_menu_live_video_on";
    public static final String IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF = "IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF";
    public static final String IMAGE_CAMERA_MENU_FRONT_CAMERA_ON = "image_camera_menu_front_camera_on";
    public static final String IMAGE_CAMERA_MENU_BACK_CAMERA_OFF = "image_camera_menu_back_camera_off";
    public static final String IMAGE_CAMERA_MENU_BACK_CAMERA_ON = "image_camera_menu_back_camera_on";
    public static final String IMAGE_CAMERA_MENU_CAMERA_OFF = "image_camera_menu_camera_off";
    public static final String IMAGE_CAMERA_MENU_SWITCH_CAMERA = "image_camera_menu_switch_camera";
    public static final String IMAGE_MODE_MENU_OBSERVER_OFF = "image_mode_menu_observer_off";
    public static final String IMAGE_MODE_MENU_OBSERVER_ON = "image_mode_menu_observer_on";
    public static final String IMAGE_MODE_MENU_GIVER_OFF = "image_mode_menu_giver_off";
    public static final String IMAGE_MODE_MENU_GIVER_ON = "image_mode_menu_giver_on";
    public static final String IMAGE_MODE_MENU_RECEIVER_OFF = "image_mode_menu_receiver_off";
    public static final String IMAGE_MODE_MENU_RECEIVER_ON = "image_mode_menu_receiver_on";
    public static final String IMAGE_MODE_MENU_FACE_TO_FACE_OFF = "image_mode_menu_face_to_face_off";
    public static final String IMAGE_MODE_MENU_FACE_TO_FACE_ON = "image_mode_menu_face_to_face_on";
    public static final String IMAGE_MODE_MENU_SWITCH_ROLES = "image_mode_menu_switch_roles";
    public static final String IMAGE_MAIN_MENU = "image_main_menu";
    public static final String IMAGE_MAIN_MENU_INVITE = "image_main_menu_invite";
    public static final String IMAGE_MAIN_MENU_DOCUMENT_OFF = "image_main_menu_document_off";
    public static final String IMAGE_MAIN_MENU_DOCUMENT_ON = "image_main_menu_document_on";
    public static final String IMAGE_MAIN_MENU_TORCH_OFF = "image_main_menu_torch_off";
    public static final String IMAGE_MAIN_MENU_TORCH_ON = "image_main_menu_torch_on";
    public static final String IMAGE_PARTICIPANT_MENU = "image_participant_menu";
    public static final String IMAGE_MIC_ON = "image_mic_on";
    public static final String IMAGE_MIC_OFF = "image_mic_off";
    public static final String IMAGE_END_CALL = "image_end_call";
    public static final String IMAGE_TELESTRATION_MENU_COLOR_SELECTED = "image_telestration_menu_color_selected";
    public static final String IMAGE_TELESTRATION_MENU_COLOR_UNSELECTED = "image_telestration_menu_color_unselected";
    public static final String IMAGE_TELESTRATION_MENU_PEN_OFF = "image_telestration_menu_pen_off";
    /**
     * This ON key holds the pen_blank text, so an image stored under it is found only through that
     * exact string.
     */
    public static final String IMAGE_TELESTRATION_MENU_PEN_ON = "image_telestration_menu_pen_blank";
    public static final String IMAGE_TELESTRATION_MENU_PEN_BORDER = "image_telestration_menu_pen_on_border";
    public static final String IMAGE_TELESTRATION_MENU_PEN_SOLID = "image_telestration_menu_pen_on_solid";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_OFF = "image_telestration_menu_arrow_off";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_ON = "image_telestration_menu_arrow_blank";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_BORDER = "image_telestration_menu_arrow_on_border";
    public static final String IMAGE_TELESTRATION_MENU_ARROW_SOLID = "image_telestration_menu_arrow_on_solid";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_OFF = "image_telestration_menu_2d_pin_off";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_BLANK = "image_telestration_menu_2d_pin_blank";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_BORDER = "image_telestration_menu_2d_pin_on_border";
    public static final String IMAGE_TELESTRATION_MENU_2D_PIN_SOLID = "image_telestration_menu_2d_pin_on_solid";
    public static final String IMAGE_TELESTRATION_MENU_3D_PIN_OFF = "image_telestration_menu_3d_pin_off";
    public static final String IMAGE_TELESTRATION_MENU_3D_PIN_BLANK = "image_telestration_menu_3d_pin_blank";
    public static final String IMAGE_TELESTRATION_MENU_3D_ARROW_OFF = "image_telestration_menu_3d_arrow_off";
    public static final String IMAGE_TELESTRATION_MENU_3D_ARROW_ON = "image_telestration_menu_3d_arrow_blank";
    public static final String IMAGE_TELESTRATION_MENU_3D_PEN_OFF = "image_telestration_menu_3d_pen_off";
    public static final String IMAGE_TELESTRATION_MENU_3D_PEN_ON = "image_telestration_menu_3d_pen_blank";
    public static final String IMAGE_TELESTRATION_MENU_3D_BOX = "image_telestration_menu_3d_box";
    public static final String IMAGE_TELESTRATION_UNDO = "image_telestration_undo";
    public static final String IMAGE_TELESTRATION_CLEAR_ALL = "image_telestration_clear_all";
    public static final String IMAGE_SCREEN_CAPTURE_PRESSED = "image_screen_capture_pressed";
    public static final String IMAGE_SCREEN_CAPTURE_UNPRESSED = "image_screen_capture_unpressed";
    public static final String IMAGE_SCREEN_CAPTURE_TRANSITION = "image_screen_capture_transition";
    public static final String IMAGE_DEBUG_STATS_ON = "image_debug_stats_on";
    public static final String IMAGE_DEBUG_STATS_OFF = "image_debug_stats_off";



    /**
     * Backing maps, created once per theme and never replaced; setColor and setImage write into
     * them directly.
     */
    private Map<String, Object> colorValues = new HashMap<>();
    private Map<String, Object> imageValues = new HashMap<>();

    /**
     * Returns a shallow copy, so adding or removing keys in the result leaves the theme unchanged,
     * while the stored value objects themselves are shared.
     */
    public Map<String, Object> GetColors() {
        return new HashMap<>(colorValues);
    }

    public Map<String, Object> GetImages() {
        return new HashMap<>(imageValues);
    }

    /**
     * Returns null when the key was never set, and also when it was set to a null Integer; the two
     * cases cannot be told apart here.
     */
    public Object getColor(String key) {
        return colorValues.get(key);
    }

    /**
     * Same lookup as getColor, on the images map.
     */
    public Object getImage(String key) { return imageValues.get(key); }

    /**
     * Unlike GetColors and GetImages, this holds the live backing maps, not copies. A put on the
     * colors entry, for example, changes the theme itself. A fresh outer map is built on each
     * call.
     */
    public Map<String, Map<String, Object>> getThemeResources() {
        Map<String, Map<String, Object>> themeResources = new HashMap<>();
        themeResources.put(RESOURCE_COLORS, colorValues);
        themeResources.put(RESOURCE_IMAGES, imageValues);

        return themeResources;
    }

    /**
     * Stores or overwrites one color and returns this theme so calls chain, for example new
     * HLTheme().setColor(COLOR_MAIN, 0xFF00FF00).setImage(IMAGE_MIC_ON, icon).
     */
    public HLTheme setColor(String key, Integer value) {
        this.colorValues.put(key, value);
        return this;
    }

    /**
     * Stores any object under the key, replacing an earlier value; no type is checked, so getImage
     * returns exactly what was set here.
     */
    public HLTheme setImage(String key, Object value) {
        this.imageValues.put(key, value);
        return this;
    }
}
