/*
 * A vertical in-call toolbar that stacks its ActionBarItem children from top to bottom. It splits
 * the available height evenly among the children that are not GONE and ties each child position to
 * a popout menu built once in the two-argument constructor. Each layout pass rebuilds the items
 * list from the children, assigns popouts and icons by position, then refreshes the menu, mode and
 * participant items. The update methods read call state from the video manager singleton and index
 * into items by the fixed position constants, so they depend on a layout having run. Before that,
 * items is empty, and they guard by catching the exception, falling back to findViewById, or
 * checking for an empty list.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.device.DeviceType;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class InCallActionBar extends ViewGroup {

    /**
     * Popout menus are created once per bar and reattached to the matching item on every layout
     * pass, so the same instances are reused across relayouts.
     */
    private ActionBarOptionsMenu menuPopout;
    private ModeMenuView modePopout;
    private CameraActionBar cameraPopout;
    private TelestrationMenu telestrationPopout;
    private EraseMenu displayPopout;
    private ParticipantPopoutMenu participantPopout;
    private EndCallMenu endCallPopout;
    /**
     * Popout most recently passed on by showPopoutMenu; showChildAt and hideChildAt close it after
     * a delay when the visible items change.
     */
    private BasePopoutMenuView lastPopoutMenu;

    /**
     * Child positions in the layout, used both to pick a popout in onLayout and to index into
     * items; they line up with items only while every child up to that position is an
     * ActionBarItem.
     */
    private final int menuIndex = 0;
    private final int modeIndex = 1;
    private final int cameraIndex = 2;
    private final int muteIndex = 3;
    private final int telestrationIndex = 4;
    private final int displayIndex = 5;
    private final int participantIndex = 6;
    private final int endCallIndex = 7;
    
    /**
     * Exact width in pixels that onMeasure gives every child, read from a dimension resource.
     */
    private int itemWidth;

    /**
     * Rebuilt from the children on each layout pass and empty until the first one.
     */
    private List<ActionBarItem> items = new ArrayList<>();
    /**
     * Bound to the looper of the thread that creates the bar, and used to run delayed popout
     * dismissals.
     */
    private final Handler handler = new Handler();

    public InCallActionBar(Context context) {
        super(context);
    }

    public InCallActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The popouts are built here rather than during layout, so onLayout only reattaches
        // existing instances.
        this.itemWidth = (int) getResources().getDimensionPixelSize(R.dimen.in_call_action_bar_width);

        menuPopout = new ActionBarOptionsMenu(context);
        modePopout = new ModeMenuView(context);
        cameraPopout = new CameraActionBar(context);
        telestrationPopout = new TelestrationMenu(context);
        displayPopout = new EraseMenu(context);
        participantPopout = new ParticipantPopoutMenu(context);
        endCallPopout = new EndCallMenu(context);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int width = r - l;
        //Start with child coordinate OY
        int childOy = 0;
        // Cleared and refilled on each pass so that items follows the current children in order,
        // including the ones that are GONE.
        this.items.clear();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBarItem) {
                this.items.add((ActionBarItem) child);
                // The switch keys on the child position, so the order of children in the layout
                // decides which popout each item opens; positions without a case, such as the mute
                // item, get no popout.
                switch (i) {
                    case menuIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(menuPopout);
                        ((ActionBarItem) child).setImageIcon(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_menu_white_48dp));
                        break;
                    case modeIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(modePopout);
                        // The mode arrow is set up only once the local participant is known, and
                        // its co-host flag is what is passed on.
                        if (HLGssVideoManager.getInstance().getLocalParticipant() != null) {
                            updateModeMenu(HLGssVideoManager.getInstance().getLocalParticipant().isCoHost());
                        }
                        break;
                    case cameraIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(cameraPopout);
                        break;
                    case telestrationIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(telestrationPopout);
                        break;
                    case displayIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(displayPopout);
                        break;
                    case participantIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(participantPopout);
                        break;
                    case endCallIndex:
                        ((ActionBarItem) child).setPopoutMenuLayout(endCallPopout);
                        ((ActionBarItem) child).setImageIcon(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_phone_end));
                        break;
                }

            }
            // GONE children take no space; each visible child spans the full width directly below
            // the previous one, e.g. with heights of 100 the third visible child sits from 200 to
            // 300.
            if (child.getVisibility() != GONE) {
                child.layout(0, childOy, width, childOy + child.getMeasuredHeight());
                childOy += child.getMeasuredHeight();
            }
        }
        // These run after the loop because they index into the freshly rebuilt items list.
        updateDisplayMenu();
        updateModeMenuIcon();
        updateParticipantMenu();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Counts the GONE children so the height is split only among the rest.
        int adjustForInvisible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View btn = getChildAt(i);
            if (btn.getVisibility() == View.GONE) {
                adjustForInvisible++;
            }
        }

        int count = getChildCount() - adjustForInvisible;

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);

        // Even split by integer division, guarded against zero: 800 pixels over 8 children with 2
        // GONE gives 6 slots of 133 and leaves 2 pixels unused; with every child GONE it divides
        // by 1.
        int childHeight = measuredHeight / (count == 0 ? 1 : count);
        int totalCount = getChildCount();
        for (int i = 0; i < totalCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
        // The bar takes the full size offered by the parent, whatever the measure spec mode.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Before the first layout, items is empty and get throws, so the mute view is found by its id
     * instead.
     */
    public void hideMuteMenu() {
        try {
            items.get(muteIndex).setVisibility(View.GONE);
        } catch (Exception e) {
            findViewById(R.id.mute_menu).setVisibility(GONE);
        }
    }

    public void showMuteMenu() {
        try {
            items.get(muteIndex).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            findViewById(R.id.mute_menu).setVisibility(VISIBLE);
        }
    }

    /**
     * Called after the receiver, helper and observer mode icons are set.
     */
    public void resetFocusStates() {
        for (ActionBarItem item : items) {
            item.setFocusState(ActionBarItem.FocusState.NORMAL);
        }
    }

    /**
     * Only the mode item is marked focused; every other item is marked not focused.
     */
    public void updateFocusStates() {
        for (int i = 0; i < items.size(); i++) {
            if (i == modeIndex) {
                items.get(i).setFocusState(ActionBarItem.FocusState.FOCUSSED);
            } else {
                items.get(i).setFocusState(ActionBarItem.FocusState.NOT_FOCUSSED);
            }
        }
    }

    /**
     * An out-of-range index is ignored; after the visibility change the bar is relaid out and the
     * last popout is closed 200 milliseconds later.
     */
    public void showChildAt(int index) {
        if (getChildCount() > index) {
            View child = getChildAt(index);
            if (child != null) {
                child.setVisibility(View.VISIBLE);
                invalidate();
                requestLayout();
                dismissPopout(lastPopoutMenu, true);
            }
        }
    }

    /**
     * Same steps as showChildAt, but the child is removed from measuring and layout.
     */
    public void hideChildAt(int index) {
        if (getChildCount() > index) {
            View child = getChildAt(index);
            if (child != null) {
                child.setVisibility(View.GONE);
                invalidate();
                requestLayout();
                dismissPopout(lastPopoutMenu, true);
            }
        }
    }

    /**
     * Returns the position among visible children by subtracting the GONE children seen so far,
     * e.g. with child 0 GONE, child 1 visible and the target at 2 it returns 1. An id that is not
     * found gives 0, the same result as for the first visible child.
     */
    public int getVisibleChildIndex(int desiredId) {
        int count = getChildCount();
        int adjustForInvisible = 0;
        for (int i = 0; i < count; i++) {
            if (getChildAt(i).getVisibility() == GONE) {
                adjustForInvisible++;
            }
            if (getChildAt(i).getId() == desiredId) {
                return i - adjustForInvisible;
            }
        }
        return 0;
    }

    /**
     * Throws IndexOutOfBoundsException if no layout pass has filled items yet.
     */
    public int getModeMenuCenterLocationY() {
        return items.get(modeIndex).getCenterInParent();
    }

    /**
     * Finds the popout of the item whose id matches the clicked view, with the last match winning;
     * if none matches, null is passed on. The view is cast to ActionBarItem, so it must be one.
     */
    public void showPopoutMenu(PopoutMenuViewGroup popoutMenuView, final View view, final View.OnClickListener onItemClickListener, PopoutMenuOptions options) {
        BasePopoutMenuView popoutMenuLayout = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == view.getId()) {
                popoutMenuLayout = items.get(i).getPopoutMenuLayout();
            }
        }
        popoutMenuView.showPopout(getContext(), (ActionBarItem) view, popoutMenuLayout, onItemClickListener, options);
        lastPopoutMenu = popoutMenuLayout;
    }

    /**
     * With dismissDelayed, the close runs 200 milliseconds later on the handler; a null popout
     * does nothing.
     */
    public void dismissPopout(BasePopoutMenuView popoutMenuView, boolean dismissDelayed) {
        if (popoutMenuView != null) {
            if (dismissDelayed) {
                handler.postDelayed(() -> popoutMenuView.dismissParentMenu(), 200);
            } else {
                popoutMenuView.dismissParentMenu();
            }
        }
    }

    /**
     * If items is not filled yet, the camera view is found by its id and given its popout, because
     * the collapsible check below reads that popout.
     */
    public void updateCameraMenu() {
        ActionBarItem camMenuItem;
        try {
            camMenuItem = items.get(cameraIndex);
        } catch (IndexOutOfBoundsException e) {
            camMenuItem = findViewById(R.id.camera_menu);
            camMenuItem.setPopoutMenuLayout(cameraPopout);
        }
        if (camMenuItem != null) {
            HLGssVideoManager manager = HLGssVideoManager.getInstance();
            // Icon priority is doc sharing first, then photo mode with PHOTO_MODE_GHOP, then
            // frozen, and live video otherwise.
            int iconId;
            if (manager.isDocSharing()) {
                iconId = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_doc_share_on);
            } else if (manager.isPhotoMode() && manager.getGssSessionState().getPhotoMode() == PhotoModes.PHOTO_MODE_GHOP) {
                iconId = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_ghop_on);
            } else if (manager.isFrozen()) {
                iconId = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_freeze_on);
            } else {
                iconId = ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_live_video_on);
            }
            camMenuItem.setImageIcon(iconId);

            // A non-collapsible camera popout takes the item out of the bar entirely, making it
            // unclickable and GONE.
            if (camMenuItem.getPopoutMenuLayout().isCollapsible()) {
                camMenuItem.showArrow();
                camMenuItem.setClickable(true);
                camMenuItem.setVisibility(VISIBLE);
            } else {
                camMenuItem.hideArrow();
                camMenuItem.setClickable(false);
                camMenuItem.setVisibility(GONE);
            }
        }
    }

    /**
     * The mode menu opens when isGhost is true or the session schema is 8 or lower, and the arrow
     * is restored only while the mode popout is not on screen. Otherwise the item is disabled and
     * the popout is reset.
     */
    public void updateModeMenu(boolean isGhost) {
        try {
            ActionBarItem modeMenuItem = items.get(modeIndex);
            if (isGhost || HLGssVideoManager.getInstance().getSchema() <= 8) {

                if (!modePopout.isShown()) {
                    modeMenuItem.showArrow();
                    modeMenuItem.setFocusable(true);
                    modeMenuItem.setClickable(true);
                }
            } else {
                modeMenuItem.hideArrow();
                modeMenuItem.setFocusable(false);
                modeMenuItem.setClickable(false);
                modePopout.reset();
            }
        } catch (IndexOutOfBoundsException e) {
            Timber.e("updateModeMenu");
        }
    }

    public void updateModeMenuIcon() {
        try {
            // Receiver, helper and observer set their icon and clear the focus states; face to
            // face only swaps the icon, and any other role leaves the icon unchanged.
            switch (HLGssVideoManager.getInstance().getLocalRoleType()) {
                case RECEIVER:
                    items.get(modeIndex).setImageIcon(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_on));
                    resetFocusStates();
                    break;

                case HELPER:
                    items.get(modeIndex).setImageIcon(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_on));
                    resetFocusStates();
                    break;

                case OBSERVER:
                    items.get(modeIndex).setImageIcon(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_observer_on));
                    resetFocusStates();
                    break;
                case FACE_TO_FACE:
                    items.get(modeIndex).setImageIcon(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_on));
                    break;
            }

            //hide telestration in face to face mode or on realwear
            if (HLGssVideoManager.getInstance().getLocalRoleType() != RoleType.FACE_TO_FACE
                            && DeviceProfileFactory.getInstance().getDeviceProfile().getDeviceType() != DeviceType.REALWEAR){
                // Telestration stays visible except in face-to-face mode or on the REALWEAR device
                // type; INVISIBLE keeps the item's slot, since onMeasure drops only GONE children.
                items.get(telestrationIndex).setVisibility(VISIBLE);
            } else {
                items.get(telestrationIndex).setVisibility(INVISIBLE);
            }
        } catch (IndexOutOfBoundsException e) {
            Timber.e("updateModeMenuIcon");
        }
    }

    /**
     * When items is empty, the telestration view is found by its id and given its popout for the
     * collapsible check at the end.
     */
    public void updateTelestrationIcon(TelestrationTool type, TelestrationColor color, boolean isSelected) {
        ActionBarItem telestrationMenu;
        try {
            telestrationMenu = items.get(telestrationIndex);
        } catch (IndexOutOfBoundsException e) {
            telestrationMenu = findViewById(R.id.telestration_menu);
            telestrationMenu.setPopoutMenuLayout(telestrationPopout);
        }
        if (telestrationMenu != null) {
            // The box view is replaced when AR telestration is enabled and removed otherwise.
            if (HLGssVideoManager.getInstance().isArTelestrationEnabled()) {
                telestrationMenu.replaceBoxView();
            } else {
                telestrationMenu.removeBoxView();
            }
            Drawable icon = null;
            // For each tool, the unselected state shows the off icon tinted with the accent color
            // and clears the item's telestration mode. The selected state shows the solid icon
            // tinted with the chosen color's hex value and sets that tool as the mode. Any other
            // tool leaves the icon null.
            switch (type) {
                case PIN:
                    icon = !isSelected ? Util.tintDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_2d_pin_off), Util.getAccentColor(telestrationMenu.getContext())) : Util.tintDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_2d_pin_on_solid), Color.parseColor(color.getHexValue()));
                    if (!isSelected) {
                        telestrationMenu.clearTelestrationMode();
                    } else {
                        telestrationMenu.setTelestrationMode(TelestrationTool.PIN);
                    }
                    break;
                case PEN:
                    icon = !isSelected ? Util.tintDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_pen_off), Util.getAccentColor(telestrationMenu.getContext())) : Util.tintDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_pen_on_solid), Color.parseColor(color.getHexValue()));
                    if (!isSelected) {
                        telestrationMenu.clearTelestrationMode();
                    } else {
                        telestrationMenu.setTelestrationMode(TelestrationTool.PEN);
                    }
                    break;
                case ARROW:
                    icon = !isSelected ? Util.tintDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_arrow_off), Util.getAccentColor(telestrationMenu.getContext())) : Util.tintDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_arrow_on_solid), Color.parseColor(color.getHexValue()));
                    if (!isSelected) {
                        telestrationMenu.clearTelestrationMode();
                    } else {
                        telestrationMenu.setTelestrationMode(TelestrationTool.ARROW);
                    }
                    break;
            }
            telestrationMenu.setImageIcon(null);
            telestrationMenu.setImageIcon(icon);
            // A non-collapsible telestration popout keeps the item visible, unlike the camera
            // item, but hides its arrow and disables clicks.
            if (telestrationMenu.getPopoutMenuLayout().isCollapsible()) {
                telestrationMenu.showArrow();
                telestrationMenu.setClickable(true);
            } else {
                telestrationMenu.hideArrow();
                telestrationMenu.setClickable(false);
            }
        }
    }

    public void updateTelestrationMenu(PopoutMenuViewGroup popoutMenuView) {
        // Does nothing without a populated items list and a popout group.
        if (!items.isEmpty() && popoutMenuView != null) {
            if (TelestrationManager.getInstance().getTelestrationModel().hasTelestration()) {
                items.get(displayIndex).setVisibility(VISIBLE);
            } else {
                // When nothing is drawn, an open undo popout is closed and the display item turns
                // INVISIBLE, keeping its slot in the bar.
                popoutMenuView.dismissIfTelestrationUndo();
                items.get(displayIndex).setVisibility(INVISIBLE);
            }
        }
    }

    public void updateDisplayMenu() {
        try {
            // The menu item shows only while its popout is collapsible; showChildAt and
            // hideChildAt also request a layout and close the last popout.
            if (items.get(menuIndex).getPopoutMenuLayout().isCollapsible()) {
                showChildAt(menuIndex);
            } else {
                hideChildAt(menuIndex);
            }
        } catch (IndexOutOfBoundsException e) {
            Timber.e(e, "updateDisplayMenu");
        }
    }

    public void updateParticipantMenu() {
        try {
            StateParticipant participant = HLGssVideoManager.getInstance().getLocalParticipant();
            // The participant item appears only for a co-host, with more than two participants and
            // a schema of 9 or higher; otherwise it is hidden and its popout is reset.
            if (participant != null && participant.isCoHost() && HLGssVideoManager.getInstance().getParticipants().size() > 2 && HLGssVideoManager.getInstance().getSchema() >= 9) {
                showChildAt(participantIndex);
            } else {
                hideChildAt(participantIndex);
                participantPopout.reset();
            }
            // Both popouts are closed after a delay on every call, whichever branch ran.
            dismissPopout(participantPopout, true);
            dismissPopout(endCallPopout, true);
        } catch (Exception e) {
            Timber.e(e,"ANDRSDK-441 error trying to update participant menu");
        }
    }

    public void setOpenCameraId(int newCameraId) {
        // Hands the camera id to the options menu, then re-checks whether the menu item should
        // show.
        menuPopout.setCurrentCameraId(newCameraId);
        updateDisplayMenu();
    }

}
