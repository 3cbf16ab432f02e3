/*
 * A tappable icon button for the in-call action bar, assembled from layout attributes. The
 * two-argument constructor reads the icon, arrow and tint attributes, then initViews builds three
 * things: a RelativeLayout as child 0 holding the main icon, an optional arrow, and a hidden star
 * focus indicator. setFocusState stores the state and dims or restores the icon and arrow.
 * showArrow and hideArrow read that stored state to choose between an instant change and a fade.
 * Telestration and box overlay icons are stacked into child 0 through addIconView and removed
 * through removeIconView.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.ViewAnimations;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

import timber.log.Timber;

public class ActionBarItem extends FrameLayout {
    private Drawable iconDrawable;
    private int iconId;
    private boolean useColorFilter;
    private boolean hasArrow;

    private AppCompatImageView arrowView;
    private AppCompatImageView iconView;
    private BasePopoutMenuView popoutMenuLayout;
    /**
     * Starts as NORMAL, so until setFocusState is called, showArrow and hideArrow fade the arrow
     * rather than switching it at once.
     */
    private FocusState focusState = FocusState.NORMAL;
    /**
     * Alpha for the icon and arrow while NOT_FOCUSSED; an arrow shown in that state also gets this
     * value.
     */
    private final float dimAlpha = 0.25f;
    private AppCompatImageView telestrationView;
    private AppCompatImageView telestrationBoxView;
    private AppCompatImageView focusIndicator;

    public enum FocusState {
        FOCUSSED,
        NOT_FOCUSSED,
        NORMAL;
    }

    /**
     * Builds no child views, so every method that touches iconView, focusIndicator or child 0
     * relies on the attribute constructor's initViews having run.
     */
    public ActionBarItem(Context context) {
        super(context);
    }

    public ActionBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes are read before initViews because initViews builds the views from these
        // fields; recycle sits in finally so the array is released even if a read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ActionBarItem, 0, 0);
        try {
            hasArrow = ta.getBoolean(R.styleable.ActionBarItem_hasArrow, false);
            useColorFilter = ta.getBoolean(R.styleable.ActionBarItem_useColorFilter, true);
            // Defaults to -1 when the attribute is absent; the value becomes the icon view's id.
            iconId = ta.getResourceId(R.styleable.ActionBarItem_iconId, -1);
            iconDrawable = ContextCompat.getDrawable(context, ta.getResourceId(R.styleable.ActionBarItem_iconSrc, -1));
        } finally {
            ta.recycle();
        }

        initViews();
    }

    /**
     * Resolves the themed id and centres the image. It always applies the accent tint, whatever
     * useColorFilter says, then stacks the image above the main icon in child 0. The view is
     * returned so the caller can keep it and later pass it to removeIconView.
     */
    private AppCompatImageView addIconView(int drawableResId) {
        AppCompatImageView iconImageView = new AppCompatImageView(getContext());
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        iconImageView.setLayoutParams(params);

        int id = ThemeManager.getInstance().getDrawableResourceId(drawableResId);

        iconImageView.setImageResource(id);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setColorFilter(Util.getAccentColor(getContext()));
        RelativeLayout relativeLayout = (RelativeLayout) getChildAt(0);
        relativeLayout.addView(iconImageView);
        return iconImageView;
    }

    private void removeIconView(AppCompatImageView iconView) {
        RelativeLayout relativeLayout = (RelativeLayout) getChildAt(0);
        relativeLayout.removeView(iconView);
    }

    /**
     * The RelativeLayout is added first so it becomes child 0, which addIconView and
     * removeIconView cast. The arrow and the focus indicator are added after it, directly to this
     * FrameLayout.
     */
    private void initViews() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;;
        relativeLayout.setLayoutParams(params);

        iconView = new AppCompatImageView(getContext());
        iconView.setImageDrawable(iconDrawable);
        iconView.setLayoutParams(params);
        iconView.setId(iconId);

        // useColorFilter defaults to true, so the main icon keeps its own colours only when the
        // attribute sets it to false.
        if (useColorFilter) {
            iconView.setColorFilter(Util.getAccentColor(getContext()));
        }
        relativeLayout.addView(iconView);
        addView(relativeLayout);

        if (hasArrow) {
            arrowView = new AppCompatImageView(getContext());
            int arrowWidth = (int) (getContext().getResources().getDimension(R.dimen.popout_arrow_width));
            LayoutParams lp = new LayoutParams(arrowWidth, arrowWidth);
            lp.setMarginStart((int) getContext().getResources().getDimension(R.dimen.popout_arrow_margin_start));
            lp.gravity = Gravity.CENTER_VERTICAL;
            arrowView.setLayoutParams(lp);
            arrowView.setColorFilter(Util.getAccentColor(getContext()));
            // The 180° rotation turns the right-arrow drawable to point left.
            arrowView.setRotation(180f);
            Drawable  arrowdrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_right_arrow);
            arrowView.setImageDrawable(arrowdrawable);

            addView(arrowView);
        }
        focusIndicator = new AppCompatImageView(getContext());
        int indiSize = (int) (getContext().getResources().getDimension(R.dimen.focussed_indicator_width));
        LayoutParams focusIndiParams = new LayoutParams(indiSize, indiSize);
        focusIndiParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // Top and end margins reuse the arrow's start margin, and the bottom margin is half the
        // indicator size; a 24 px indicator, for example, gets a 12 px bottom margin.
        focusIndiParams.setMargins(0, (int) getContext().getResources().getDimension(R.dimen.popout_arrow_margin_start),
                (int) getContext().getResources().getDimension(R.dimen.popout_arrow_margin_start), indiSize / 2);
        focusIndicator.setLayoutParams(focusIndiParams);

        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_in_call_star_yellow_24dp);
        focusIndicator.setImageDrawable(d);
        addView(focusIndicator);
        // The star starts invisible; among the focus states only FOCUSSED makes it visible.
        focusIndicator.setVisibility(INVISIBLE);
    }

    public void hideArrow() {
        // This returns early with no arrow, or when the arrow is already invisible or mid-hide, so
        // repeated calls do not restart the fade.
        if (arrowView == null || arrowView.getVisibility() != VISIBLE) {
            return;
        }

        // A dimmed, unfocussed item drops its arrow at once with no fade.
        if (focusState == FocusState.NOT_FOCUSSED) {
            arrowView.setVisibility(INVISIBLE);
        } else {
            // INVISIBLE, not GONE: a GONE arrow lays the action bar out again, which closes the
            // popout that hid it
            arrowView.animate().alpha(0f).setDuration(120).withEndAction(() -> arrowView.setVisibility(INVISIBLE));
        }

    }

    /**
     * At most one telestration overlay is kept: the previous one is removed before the new one is
     * added.
     */
    public void setTelestrationMode(TelestrationTool tool) {
        removeIconView(telestrationView);

        // This stays 0 when the tool is none of ARROW, PEN or PIN.
        int drawable = 0;
        if (tool == TelestrationTool.ARROW) {
            drawable = R.drawable.hltheme_ic_telestration_arrow_on_border;
        } else if (tool == TelestrationTool.PEN) {
            drawable = R.drawable.hltheme_ic_telestration_pen_on_border;
        } else if (tool == TelestrationTool.PIN) {
            drawable = R.drawable.hltheme_ic_telestration_2d_pin_on_border;
        }

        telestrationView = addIconView(ThemeManager.getInstance().getDrawableResourceId(drawable));
    }

    public void clearTelestrationMode() {
        removeIconView(telestrationView);
    }

    public void removeBoxView() {
        removeIconView(telestrationBoxView);
    }

    public void showArrow() {
        // This returns early with no arrow, or when the arrow is already visible.
        if (arrowView == null || arrowView.getVisibility() == VISIBLE) {
            return;
        }

        if (focusState == FocusState.NOT_FOCUSSED) {
            // Shown dimmed right away while the item is not focussed
            arrowView.setVisibility(VISIBLE);
            arrowView.setAlpha(dimAlpha);
        } else {
            // A focussed or normal item fades the arrow in over 120 ms, the same length as the
            // fade in hideArrow.
            ViewAnimations.fadeIn(arrowView, 120);
        }
    }

    /**
     * Removing before adding keeps a single box overlay referenced by telestrationBoxView.
     */
    public void replaceBoxView() {
        removeIconView(telestrationBoxView);
        telestrationBoxView = addIconView(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_3d_box));
    }

    // Vertical center of this item, based on its index within the parent action bar
    public int getCenterInParent() {
        try {
            InCallActionBar parent = (InCallActionBar) getParent();
            int num = parent.getVisibleChildIndex(getId());
            // All visible items are taken to share this item's height. For example, height 48 at
            // visible index 2 gives 48 * 2 + 24 = 120.
            return getHeight() * num + (getHeight() / 2);
        } catch (ClassCastException e) {
            // Any parent other than InCallActionBar is logged, and the method reports 0.
            Timber.e(e, "parent not instance of InCallActionBar. Make sure you are only using ActionBarItem as child of InCallActionBar in in_call.xml.");
            return 0;
        }
    }

    public BasePopoutMenuView getPopoutMenuLayout() {
        return popoutMenuLayout;
    }

    /**
     * The state is stored before the views change, so later showArrow and hideArrow calls follow
     * it.
     */
    public void setFocusState(FocusState focusState) {
        this.focusState = focusState;
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        switch (this.focusState) {

            case FOCUSSED:
                focusIndicator.setVisibility(VISIBLE);
                iconView.setAlpha(1f);
                // Items built without an arrow stop after updating the indicator and icon.
                if (arrowView == null) break;
                arrowView.setAlpha(1f);
                break;
            case NOT_FOCUSSED:
                focusIndicator.setVisibility(INVISIBLE);
                iconView.setAlpha(dimAlpha);
                if (arrowView == null) break;
                arrowView.setAlpha(dimAlpha);
                break;
            case NORMAL:
                focusIndicator.setVisibility(INVISIBLE);
                iconView.setAlpha(1f);
                if (arrowView == null) break;
                arrowView.setAlpha(1f);
        }
    }

    /**
     * This loads the resource directly, without ThemeManager's mapping, and then delegates to the
     * Drawable overload.
     */
    public void setImageIcon(int id) {
        Drawable icon = ContextCompat.getDrawable(getContext(), id);
        setImageIcon(icon);
    }

    public void setImageIcon(Drawable drawable) {
        // Only the main icon changes; overlay icons added through addIconView stay on top.
        iconView.setImageDrawable(drawable);
    }

    /**
     * The menu is only stored here and handed back by getPopoutMenuLayout; this class does not use
     * it otherwise.
     */
    public void setPopoutMenuLayout(BasePopoutMenuView popoutMenuLayout) {
        this.popoutMenuLayout = popoutMenuLayout;
    }
}
