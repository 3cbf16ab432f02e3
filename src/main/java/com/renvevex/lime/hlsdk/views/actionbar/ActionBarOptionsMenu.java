/*
 * Builds the action bar's options popout from up to three entries: a debug entry, an invite entry
 * and a flashlight entry. Each entry is added only when its availability check passes.
 * isCollapsible uses the same three checks, so it is true exactly when buildMenu would add at
 * least one entry. The flashlight check depends on the camera id that callers push in through
 * setCurrentCameraId. Clicks come back as the generated view ids of OptionAction, which fromViewId
 * maps back to an action.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.ViewConfig;
import com.renvevex.lime.hlsdk.views.ViewConfigGroup;

import java.util.Collections;

import java8.util.Optional;

public class ActionBarOptionsMenu extends BasePopoutMenuView {
    /**
     * Starts at the front camera, so the flashlight entry stays hidden until a caller sets
     * CAMERA_FACING_BACK.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public ActionBarOptionsMenu(Context context) {
        super(context);
    }

    @Override
    public BasePopoutMenuView buildMenu(Context context, OnClickListener onClickListener, PopoutMenuOptions popoutMenuOptions) {
        // Clears the previous entries so that repeated builds do not stack duplicate rows.
        removeAllViews();
        ViewConfigGroup group = new ViewConfigGroup(R.string.options_label);
        ViewConfig.ViewConfigBuilder configBuilder = new ViewConfig.ViewConfigBuilder();

        // Entries appear in this order: debug, invite, then flashlight. One builder is reused, and
        // each entry sets all four of its values before build().
        if (isDebugModeEnabled()) {
            configBuilder.setFirstValue(OptionAction.SETTINGS.viewId)
                    .setSecondValue(popoutMenuOptions.hasMargins() ?
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_debug_stats_on) :
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_debug_stats_off))
                    .setThirdValue(R.string.CONTENT_DESCRIPTION_INVITE)
                    .setIndex(R.string.label_debug_main_option);
            group.addConfig(configBuilder.build());
        }
        // isInviteAvailable always returns false, so this block currently adds nothing.
        if (isInviteAvailable()) {
            configBuilder.setFirstValue(OptionAction.INVITE.viewId)
                    .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_invite))
                    .setThirdValue(R.string.CONTENT_DESCRIPTION_INVITE)
                    .setIndex(R.string.label_invite_main_option);
            group.addConfig(configBuilder.build());
        }
        if (isFlashlightAvailable(context)) {
            configBuilder.setFirstValue(OptionAction.FLASHLIGHT.viewId)
                    .setSecondValue(popoutMenuOptions.isTorched() ?
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_torch_on) :
                            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_torch_off))
                    .setThirdValue(R.string.CONTENT_DESCRIPTION_TORCH)
                    .setIndex(popoutMenuOptions.isTorched() ? R.string.label_flashlight_off_main_option : R.string.label_flashlight_on_main_option);
            group.addConfig(configBuilder.build());
        }

        populateSections(context, onClickListener, Collections.singletonList(group), false);

        return this;
    }

    @Override
    public boolean isCollapsible() {
        // Mirrors the three conditions in buildMenu, so a menu reported as collapsible never
        // builds empty.
        return isInviteAvailable() || isFlashlightAvailable(getContext()) || isDebugModeEnabled();
    }

    @Override
    public boolean isPositionFixed() {
        return false;
    }

    public boolean isFlashlightAvailable(Context context) {
        // The flash is only offered for the back camera and never to observers
        return  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                HLGssVideoManager.getInstance().getLocalRoleType() != RoleType.OBSERVER &&
                currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public boolean isMenuAvailable(Context context) {
        // The context argument is not used; the answer comes entirely from isCollapsible.
        return isCollapsible();
    }

    public boolean isInviteAvailable() {
        HLGssVideoManager.getInstance();
        return false;
    }

    public boolean isDebugModeEnabled() {
        // Reads the "debug_mode" flag from the default shared preferences and treats a missing key
        // as false.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("debug_mode", false);
    }

    public void setCurrentCameraId(int currentCameraId) {
        this.currentCameraId = currentCameraId;
    }

    public enum OptionAction {
        FLASHLIGHT,
        INVITE,
        SETTINGS;

        /**
         * Each constant gets a process-unique id from View.generateViewId() when the enum is
         * initialised. These ids differ between runs, so they should be compared only at runtime
         * and never stored.
         */
        public final int viewId = View.generateViewId();

        /**
         * Does a linear scan over the three constants and returns empty for any id not generated
         * here, such as a click from an unrelated view.
         */
        public static Optional<OptionAction> fromViewId(int viewId) {
            for (OptionAction value : values()) {
                if (value.viewId == viewId) {
                    return Optional.of(value);
                }
            }
            return Optional.empty();
        }
    }
}
