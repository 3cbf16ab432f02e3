/*
 * Reads and writes typed settings in one private SharedPreferences file, and each key is named by
 * a constant here. Every method opens that file through the Context it is given, so callers pass
 * only a Context and a key. Writes use apply, so a new value is visible at once to later reads in
 * the same process, while the disk write happens asynchronously. clearSharedPrefs resets a chosen
 * set of keys and leaves the others alone, such as the saved username and password.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.Context
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

class SharedPrefsUtil {
    companion object {
        /**
         * Key strings must stay exactly as written, or values saved under them earlier can no
         * longer be found.
         */
        const val SHARED_PREFS_FIRSTLAUNCH = "pref_firstLauch"
        const val SHARED_PREFS_AUTOLOGIN = "pref_autologin"
        const val SHARED_PREFS_CACHED_REFRESH_TOKEN = "hl_cached_refresh_token"
        const val SHARED_PREFS_USERNAME = "pref_username"
        const val SHARED_PREFS_PASSWORD = "pref_password"
        const val SHARED_PREFS_SAVEPASSWORD = "pref_savepass"
        const val SHARED_PREFS_REFRESH_TOKEN = "pref_refreshToken"
        const val SHARED_PREFS_CURRENT_USER_ID = "pref_current_user_id"
        const val SHARED_PREFS_SAVED_WORKSPACE_ID = "workspace_id"
        const val SHARED_PREFS_IN_ENTERPRISE = "pref_in_enterprise"
        const val SHARED_PREFS_USERROLE = "pref_userRole"
        const val SHARED_PREFS_PUSH_ID = "pref_push_id"
        const val SHARED_PREFS_BRANDING_ENTERPRISE_COLOR = "branding_enterprise_color"
        const val SHARED_PREFS_BRANDING_PRODUCT_NAME = "branding_product_name"
        const val SHARED_PREFS_OAUTH_K_VALUE = "pref_oauth_k_value"
        const val SHARED_PREFS_ENTERPRISE_COLOR_CACHE = "pref_enterpriseColorCache"
        const val SHARED_PREFS_HL_DATA_CENTER = "hl_data_center"
        const val SHARED_PREFS_HL_SWITCH_DATACENTER = "hl_switch_datacenter"
        const val SHARED_PREFS_USE_ONE_TIME_USE_LINK = "pref_use_one_time_use_link"
        const val SHARED_PREFS_BALLYHOO_HOST = "hl.ballyhoo_host"
        const val SHARED_PREFS_BALLYHOO_HOST_PORT = "hl.ballyhoo_host_port"
        const val SHARED_PREFS_HAS_EXCHANGED_TOKEN = "has_user_exchanged_token"
        const val SHARED_PREFS_HAS_SEEN_WELCOME_TUTORIAL_VERSION = "hl.has_seen_welcome_tutorial_version"
        const val SHOW_ENTERPRISE = "show_enterprise"
        /**
         * Names the preferences file that every method opens, not a key inside it.
         */
        const val SHARED_PREFERENCES_KEY = "com.renvevex.lime.PREFERENCE_FILE_KEY"

        const val PROPERTY_REG_ID = "registration_id"

        /**
         * Autologin is set to false rather than removed, so a later Boolean read returns false
         * even if the caller's default is true. ThemeManager's main color and app name are also
         * reset with null. Keys not listed here keep their values.
         */
        fun clearSharedPrefs(context: Context) {
            saveSharedSetting(context, SHARED_PREFS_AUTOLOGIN, false)
            wipeSharedSetting(context, SHARED_PREFS_SAVED_WORKSPACE_ID)
            wipeSharedSetting(context, SHARED_PREFS_CURRENT_USER_ID)
            wipeSharedSetting(context, SHARED_PREFS_USERROLE)
            wipeSharedSetting(context, SHARED_PREFS_IN_ENTERPRISE)
            wipeSharedSetting(context, SHARED_PREFS_FIRSTLAUNCH)
            wipeSharedSetting(context, SHARED_PREFS_ENTERPRISE_COLOR_CACHE)
            wipeSharedSetting(context, PROPERTY_REG_ID)
            ThemeManager.getInstance().setMainColor(context, null, false)
            ThemeManager.getInstance().setAppName(context, null)
            wipeSharedSetting(context, SHARED_PREFS_REFRESH_TOKEN)
            wipeSharedSetting(context, SHARED_PREFS_HL_DATA_CENTER)
        }

        /**
         * Returns defaultValue only when the key is absent. A value of another type stored under
         * the key makes getInt throw ClassCastException.
         */
        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Int): Int {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return sharedPref.getInt(settingName, defaultValue)
        }

        /**
         * A null default is passed through, so the result is null when the key is absent.
         */
        fun readSharedSetting(context: Context, settingName: String?, defaultValue: String?): String? {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return sharedPref.getString(settingName, defaultValue)
        }

        fun readSharedSetting(context: Context, settingName: String?, defaultValue: Boolean): Boolean {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            return try {
                sharedPref.getBoolean(settingName, defaultValue)
            } catch (ignored: ClassCastException) {
                // A non-Boolean value under this key, for example the string "true", makes
                // getBoolean throw. The entry is then removed, so later reads return the default
                // without throwing.
                wipeSharedSetting(context, settingName)
                defaultValue
            }
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Int) {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putInt(settingName, settingValue)
                // apply returns at once. The value is visible to reads in this process immediately
                // and is written to disk later.
                apply()
            }
        }

        /**
         * Passing null to putString removes the key, so a later read returns its default.
         */
        fun saveSharedSetting(context: Context, settingName: String?, settingValue: String?) {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(settingName, settingValue)
                apply()
            }
        }

        fun saveSharedSetting(context: Context, settingName: String?, settingValue: Boolean) {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putBoolean(settingName, settingValue)
                apply()
            }
        }

        /**
         * Removing a key that is not present changes nothing.
         */
        fun wipeSharedSetting(context: Context, settingName: String?) {
            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                remove(settingName)
                apply()
            }
        }
    }
}
