/*
 * Builds the camera popout menu from a fixed list of action codes, keeping only the actions the
 * current call state allows. buildMenu walks ACTION_TYPES in order and asks getItemIconId for each
 * one, treating Integer.MIN_VALUE as "not available". The can* predicates read the
 * HLGssVideoManager singleton on every call, so the menu reflects the state at build time.
 * Available items are split into a camera-controls group (toggle, swap) and a view-source group
 * (live video, document sharing, GHOP, freeze), and empty groups are left out. CameraMenuItem ties
 * each action code to a runtime-generated view id so a clicked view can be mapped back to its
 * action.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.device.DeviceType;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.ViewConfig;
import com.renvevex.lime.hlsdk.views.ViewConfigGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import java8.util.Optional;

public class CameraActionBar extends BasePopoutMenuView {

    private static final int ACTION_TOGGLE_LOCAL_CAMERA = 0;
    private static final int ACTION_SWAP_CAMERA =           1;
    private static final int ACTION_LIVE_VIDEO =            2;
    private static final int ACTION_DOC_SHARING =           3;
    private static final int ACTION_GHOP =                  4;
    private static final int ACTION_FREEZE =                5;

    /**
     * The order of this list is the order in which items are added to their groups, and a code
     * left out here never reaches the menu.
     */
    private static final List<Integer> ACTION_TYPES = new ArrayList<>(Arrays.asList(
            ACTION_TOGGLE_LOCAL_CAMERA, ACTION_SWAP_CAMERA, ACTION_LIVE_VIDEO, ACTION_DOC_SHARING, ACTION_GHOP, ACTION_FREEZE));

    public CameraActionBar(Context context) {
        super(context);
    }

    /**
     * Returns the themed drawable id for an action, or Integer.MIN_VALUE when the action is not
     * allowed for the current state and role. The caller uses that sentinel as its only signal to
     * drop the item, and any unknown code falls through the switch to the same sentinel.
     */
    private int getItemIconId(int actionType, HLGssVideoManager manager, RoleType roleType) {
        switch (actionType) {
            case ACTION_TOGGLE_LOCAL_CAMERA:
                if (!canToggleLocalCamera()) {
                    return Integer.MIN_VALUE;
                }

                // The icon mirrors the camera state at the time of the call, so the menu has to be
                // rebuilt before a change shows.
                if (manager.isLocalCameraOn()) {
                    return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_on);
                } else {
                    return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_front_off);
                }
            case ACTION_SWAP_CAMERA:
                if (!canSwapCamera(roleType)) {
                    return Integer.MIN_VALUE;
                }
                return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_camera_frontback_toggle);
            case ACTION_LIVE_VIDEO:
                if (!canShowLiveVideo()) {
                    return Integer.MIN_VALUE;
                }
                return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_live_video_off);
            case ACTION_DOC_SHARING:
                if (!canShareDocument()) {
                    return Integer.MIN_VALUE;
                }
                return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_doc_share_off);
            case ACTION_GHOP:
                if (!canUseGhop(roleType)) {
                    return Integer.MIN_VALUE;
                }
                return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_ghop_off);
            case ACTION_FREEZE:
                // Freeze is excluded for FACE_TO_FACE here, since canFreezeFrame itself does not
                // test that role.
                if (roleType == RoleType.FACE_TO_FACE) {
                    return Integer.MIN_VALUE;
                }
                if (!canFreezeFrame()) {
                    return Integer.MIN_VALUE;
                } else {
                    return ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_freeze_off);
                }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * GHOP needs a role other than OBSERVER or FACE_TO_FACE plus the manager's GHOP flag.
     * buildMenu also checks the flag before it gets this far.
     */
    private boolean canUseGhop(RoleType roleType) {
        return roleType != RoleType.OBSERVER &&
                roleType != RoleType.FACE_TO_FACE &&
                HLGssVideoManager.getInstance().isGhopEnabled();
    }

    /**
     * && binds tighter than ||, so this reads as (schema below 3 and RECEIVER) or camera controls
     * available. For example, schema 2 as RECEIVER passes without camera controls, while schema 3
     * passes only with them.
     */
    private boolean canSwapCamera(RoleType roleType) {
        return (HLGssVideoManager.getInstance().getSchema() < 3 &&
                roleType == RoleType.RECEIVER ||
                hasCameraControls());
    }

    private boolean hasCameraControls() {
        return HLGssVideoManager.getInstance().isCameraControlsAvailable();
    }

    private boolean isRealWearDevice() {
        return DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType() == DeviceType.REALWEAR;
    }

    // The local camera can be toggled only when camera controls are available
    private boolean canToggleLocalCamera() {
        return hasCameraControls();
    }

    /**
     * Can use freeze frame if not currently doc sharing
     * Can't be observer
     * Can't be in photo mode
     * If we're receiver & our camera is off or not permitted, no point freezing
     * The receiver must be ourselves or have their camera on
     */
    private boolean canFreezeFrame() {
        HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
        if (gssVideoManager.isDocSharing()) {
            return false;
        }
        if (gssVideoManager.getLocalRoleType() == RoleType.OBSERVER) {
            return false;
        }
        if (gssVideoManager.isPhotoMode()) {
            return false;
        }
        // Only a receiver is checked for its own camera and for the runtime camera permission. A
        // helper goes straight to the final receiver check whatever its own camera state.
        if (gssVideoManager.getLocalRoleType() == RoleType.RECEIVER &&
                (!gssVideoManager.isLocalCameraOn() ||
                    !PermissionsUtil.checkCameraPermission(getContext()))) {
            return false;
        }
        // Objects.equals tolerates a null receiver id. For example, a helper whose remote receiver
        // has the camera off gets false here.
        return (Objects.equals(gssVideoManager.getReceiverId(), gssVideoManager.getLocalParticipant().getParticipantId()) || gssVideoManager.isParticipantCameraOn(gssVideoManager.getReceiverId()));
    }

    @Override
    public BasePopoutMenuView buildMenu(Context context, View.OnClickListener onClick, PopoutMenuOptions options) {
        // Clears the views from any earlier build so that repeated builds do not stack sections.
        removeAllViews();
        final HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();

        final ArrayList<ViewConfigGroup> viewConfigGroups = new ArrayList<>();

        final ViewConfigGroup viewConfigGroup = new ViewConfigGroup(R.string.camera_controls_label);
        final ViewConfigGroup viewConfigGroupMedia = new ViewConfigGroup(R.string.view_source_label);

        // One builder is reused for every item, and each branch sets the first, second and third
        // values and the label before calling build().
        final ViewConfig.ViewConfigBuilder viewConfigBuilder = new ViewConfig.ViewConfigBuilder();

        for (int actionTypeIndex : ACTION_TYPES) {
            if (actionTypeIndex == ACTION_GHOP && !gssVideoManager.isGhopEnabled()) {
                continue;
            }
            // Swap is hidden up front when Camera.getNumberOfCameras reports fewer than two
            // cameras or the local role is FACE_TO_FACE. This runs before the role-based check in
            // getItemIconId.
            if (actionTypeIndex == ACTION_SWAP_CAMERA &&
                (Camera.getNumberOfCameras() < 2 ||
                gssVideoManager.getLocalRoleType() == RoleType.FACE_TO_FACE)) {
                continue;
            }
            final int icon = getItemIconId(actionTypeIndex, gssVideoManager, gssVideoManager.getLocalRoleType());
            // Only a real icon id passes this test, so the MIN_VALUE sentinel skips the item. The
            // first value is the CameraMenuItem view id, which lets a click be traced back to its
            // action.
            if (icon > Integer.MIN_VALUE) {
                viewConfigBuilder.setSecondValue(icon).setFirstValue(CameraMenuItem.viewIdOf(actionTypeIndex));

                switch (actionTypeIndex) {
                    case ACTION_TOGGLE_LOCAL_CAMERA:
                        // The label is picked from the current camera state: with the camera on,
                        // the item offers "camera off", and the reverse.
                        viewConfigBuilder.setThirdValue(R.string.CONTENT_DESCRIPTION_TURN_OFF_CAMERA).setIndex(gssVideoManager.isLocalCameraOn() ? R.string.label_camera_off_camera_menu_option :
                                R.string.label_camera_on_camera_menu_option);
                        viewConfigGroup.addConfig(viewConfigBuilder.build());
                        break;
                    case ACTION_SWAP_CAMERA:
                        viewConfigBuilder.setThirdValue(R.string.CONTENT_DESCRIPTION_SWAP_CAMERA).setIndex(R.string.label_switch_camera_menu_option);
                        viewConfigGroup.addConfig(viewConfigBuilder.build());
                        break;
                    case ACTION_LIVE_VIDEO:
                        // The receiver's name is filled in only for a HELPER. Every other role
                        // gets the receiver label with an empty name argument.
                        String receiverName = "";
                        if (gssVideoManager.getLocalRoleType() == RoleType.HELPER) {
                            final List<StateParticipant> statePeople = gssVideoManager.getParticipants();
                            for (StateParticipant stateParticipant : statePeople) {
                                if (stateParticipant.getParticipantId().equals(gssVideoManager.getReceiverId())) {
                                    receiverName = stateParticipant.getName();
                                    // Names longer than 12 characters are cut to 11 and given an
                                    // ellipsis. A 15-character name becomes 12 characters, while a
                                    // 12-character name is kept whole.
                                    if (receiverName.length() > 12) {
                                        receiverName = receiverName.substring(0,11).concat("\u2026");
                                    }
                                }
                            }
                        }
                        viewConfigBuilder.setThirdValue(R.string.CONTENT_DESCRIPTION_LIVE_VIDEO).setIndexAndValues(gssVideoManager.getLocalRoleType() == RoleType.HELPER ? R.string.label_live_video_helper_menu_option :
                                R.string.label_live_video_receiver_menu_option, receiverName);
                        viewConfigGroupMedia.addConfig(viewConfigBuilder.build());
                        break;
                    case ACTION_DOC_SHARING:
                        viewConfigBuilder.setThirdValue(R.string.CONTENT_DESCRIPTION_DOCUMENT_SHARING).setIndex(R.string.label_document_share_camera_menu_option);
                        viewConfigGroupMedia.addConfig(viewConfigBuilder.build());
                        break;
                    case ACTION_GHOP:
                        viewConfigBuilder.setThirdValue(R.string.CONTENT_DESCRIPTION_GIVE_HELP_ON_PHOTO).setIndex(R.string.label_give_help_camera_menu_option);
                        viewConfigGroupMedia.addConfig(viewConfigBuilder.build());
                        break;
                        case ACTION_FREEZE:
                            viewConfigBuilder.setThirdValue(R.string.CONTENT_DESCRIPTION_FREEZE).setIndex(R.string.label_freeze_frame_camera_menu_option);
                            viewConfigGroupMedia.addConfig(viewConfigBuilder.build());
                            break;
                }
            }
        }

        // Groups with no items are not passed on, so populateSections receives only the groups
        // that hold at least one item, or an empty list.
        if (!viewConfigGroup.hasNoConfigs()) {
            viewConfigGroups.add(viewConfigGroup);
        }
        if (!viewConfigGroupMedia.hasNoConfigs()) {
            viewConfigGroups.add(viewConfigGroupMedia);
        }

        populateSections(context, onClick, viewConfigGroups, false);

        return this;
    }

    @Override
    public boolean isCollapsible() {
        // Returns true when at least one action predicate holds for the local role, reusing the
        // checks that getItemIconId relies on.
        final HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
        return canToggleLocalCamera() || canFreezeFrame() || canUseGhop(gssVideoManager.getLocalRoleType()) || canSwapCamera(gssVideoManager.getLocalRoleType()) || canShareDocument() || canShowLiveVideo();
    }

    @Override
    public boolean isPositionFixed() {
        return false;
    }

    /**
     * Document sharing needs the manager's sharing flag, a device that is not REALWEAR, and a role
     * other than FACE_TO_FACE or OBSERVER.
     */
    public boolean canShareDocument() {
        final HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
        return gssVideoManager.getLocalRoleType() != RoleType.FACE_TO_FACE &&
                gssVideoManager.isDocSharingEnabled() &&
                DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType() != DeviceType.REALWEAR &&
                gssVideoManager.getLocalRoleType() != RoleType.OBSERVER;
    }

    /**
     * Live video is offered only to a HELPER or RECEIVER, and only while document sharing, a
     * frozen frame or photo mode is active.
     */
    public boolean canShowLiveVideo() {
        final HLGssVideoManager gssVideoManager = HLGssVideoManager.getInstance();
        return (gssVideoManager.getLocalRoleType() == RoleType.HELPER ||
                gssVideoManager.getLocalRoleType() == RoleType.RECEIVER) &&
                (gssVideoManager.isDocSharing() || gssVideoManager.isFrozen() || gssVideoManager.isPhotoMode()); }

    /**
     * Each action code maps to a view id from View.generateViewId(), assigned once per constant
     * when the enum is initialised. The ids therefore stay stable for the process but are not
     * fixed numbers.
     */
    public enum CameraMenuItem {
        VIEW_LIVE_VIDEO(ACTION_LIVE_VIDEO),
        VIEW_DOC_SHARING(ACTION_DOC_SHARING),
        VIEW_SWAP(ACTION_SWAP_CAMERA),
        VIEW_DISABLE(ACTION_TOGGLE_LOCAL_CAMERA),
        VIEW_FREEZE(ACTION_FREEZE),
        VIEW_GHOP(ACTION_GHOP);

        public final int typeCode;
        public final int viewId;

        CameraMenuItem (int typeCode) {
            this.typeCode = typeCode;
            this.viewId = View.generateViewId();
        }

        /**
         * Runs a linear search over the constants and returns empty for any id not generated by
         * this enum.
         */
        public static Optional<CameraMenuItem> findByViewId(int viewId) {
            for (CameraMenuItem menuItem : CameraMenuItem.values()) {
                if (menuItem.viewId == viewId) {
                    return Optional.of(menuItem);
                }
            }
            return Optional.empty();
        }

        /**
         * Returns -1 for an unknown code. Every code in ACTION_TYPES has a constant, so buildMenu
         * always gets a generated id.
         */
        public static int viewIdOf(int typeCode) {
            for (CameraMenuItem menuItem : CameraMenuItem.values()) {
                if (menuItem.typeCode == typeCode) {
                    return menuItem.viewId;
                }
            }
            return -1;
        }
    }
}
