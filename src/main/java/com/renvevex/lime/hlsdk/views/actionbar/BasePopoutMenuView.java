/*
 * Builds the action-bar popout menus as a LinearLayout. Subclasses supply buildMenu, and
 * populateSections turns groups of ViewConfig entries into either titled sections, each holding a
 * horizontal row of buttons, or buttons added straight to this view, with accent-colored dividers
 * between groups. Each item gets its config's first value as its view id and all items share one
 * click listener, so the caller tells taps apart by id. Vertical placement is stored in positionY
 * and applied only when the subclass reports a position that is not fixed. Helper methods dismiss
 * or relayout the enclosing parent.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.views.InCallBigButton;
import com.renvevex.lime.hlsdk.views.ViewConfig;
import com.renvevex.lime.hlsdk.views.ViewConfigGroup;

import java.util.List;

/**
 * The basis for all popout menus from the action bar
 */
public abstract class BasePopoutMenuView extends LinearLayout {

    /**
     * Last offset passed to setPositionY. It is stored even for fixed menus, but getPositionY
     * reports 0 for those.
     */
    public int positionY;

    public BasePopoutMenuView(Context context) {
        super(context);
    }

    public BasePopoutMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePopoutMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Implementations fill this view and return it; ParticipantPopoutMenu first clears its
     * children and then returns itself.
     */
    public abstract BasePopoutMenuView buildMenu(Context context, View.OnClickListener listener, PopoutMenuOptions options);

    /**
     * Appends to the existing children rather than replacing them, so a caller that rebuilds must
     * remove views first. hasCollapsibleMenu decides two things: which kind of item is built, and
     * whether each titled section gets a close label.
     */
    public void populateSections(Context context, View.OnClickListener listener, List<ViewConfigGroup> configs, boolean hasCollapsibleMenu) {

        setBackground(ContextCompat.getDrawable(context, R.drawable.action_bar_popout_background));
        boolean isFirst = true;
        // One LayoutParams object is created per call and handed to every plain image button built
        // in it: WRAP_CONTENT in both directions and centered vertically.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        for (ViewConfigGroup viewConfigGroup : configs) {

            // A divider goes before every group except the first, so three groups give two
            // dividers. The argument 1 selects the vertical form: divider_width wide and
            // MATCH_PARENT tall.
            if (!isFirst) {
                addView(createDivider(context, 1));
            }

            // Items go into a horizontal row of a titled section, or directly into this view
            ViewGroup itemContainer;
            if (viewConfigGroup.hasKind()) {
                // Weight 1 on each section shares a menu too wide for the screen among the
                // sections, as the weights of the labeled buttons share their row.
                LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                LinearLayout sectionLayout = new LinearLayout(context);
                // The popout_menu_margin dimension is used as padding on all four sides of the
                // section, not as a margin.
                int margins = (int) context.getResources().getDimension(R.dimen.popout_menu_margin);
                sectionLayout.setPadding(margins, margins, margins, margins);
                sectionLayout.setLayoutParams(sectionParams);
                sectionLayout.setOrientation(VERTICAL);
                sectionLayout.setHorizontalGravity(Gravity.CENTER);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView subMenuTitle = new TextView(context);
                subMenuTitle.setAllCaps(true);
                subMenuTitle.setText(viewConfigGroup.getKind());
                subMenuTitle.setGravity(Gravity.CENTER);
                subMenuTitle.setLayoutParams(labelParams);

                subMenuTitle.setTextColor(Util.getAccentColor(context));

                sectionLayout.addView(subMenuTitle);

                // The optional icon row sits between the title and the items, and only for groups
                // that report a last index.
                if (viewConfigGroup.hasLastIndex()) {
                    View iconRow = createIconRow(viewConfigGroup);
                    sectionLayout.addView(iconRow);
                }

                // The row joins the section before it has any children; the item loop below fills
                // it through itemContainer.
                itemContainer = createHorizontalRow(context);
                sectionLayout.addView(itemContainer);

                // The close label comes last in the section, under the item row, and is aligned to
                // the end edge.
                if (hasCollapsibleMenu) {
                    sectionLayout.addView(createCloseButton(context));
                }

                addView(sectionLayout);
            } else {
                // Untitled groups place their items directly in this view, beside any sections and
                // dividers already added.
                itemContainer = this;
            }
            // Cleared only after the container is chosen, so the divider check for the next group
            // sees that this group came first.
            isFirst = false;
            for (ViewConfig viewConfig : viewConfigGroup.getConfigs()) {
                View view;
                // Collapsible menus always use InCallBigButton, whatever hasIndex says. getString
                // is called on getExtra() and getPosition() whether or not hasExtra or hasPosition
                // is true, so both must hold resolvable string ids.
                if (hasCollapsibleMenu) {
                    InCallBigButton inCallBigButton = new InCallBigButton(getContext(), viewConfig.hasExtra(),
                            getContext().getString(viewConfig.getExtra()), viewConfig.hasPosition(),
                            getContext().getString(viewConfig.getPosition()), ContextCompat.getDrawable(getContext(), viewConfig.getSecondValue()),
                            viewConfig.getTint());
                    inCallBigButton.setId(viewConfig.getFirstValue());
                    inCallBigButton.setOnClickListener(listener);
                    // Tinting follows the same rule as the other item kinds: accent color by
                    // default, otherwise the config's own tint color.
                    tintIcon(getContext(), viewConfig, inCallBigButton.getImageView());
                    inCallBigButton.setContentDescription(getContext().getString(viewConfig.getThirdValue()));
                    view = inCallBigButton;
                } else {
                    // A config with an index becomes a labeled button: a vertical LinearLayout
                    // with the icon above a text label.
                    if (viewConfig.hasIndex()) {
                        // Weight 1 with a WRAP_CONTENT width lets labeled buttons in a row share
                        // its spare width equally, while MATCH_PARENT height makes them fill the
                        // row.
                        LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                        paramsIcon.gravity = Gravity.NO_GRAVITY;
                        LinearLayout buttonView = new LinearLayout(getContext());
                        view = buttonView;
                        view.setLayoutParams(paramsIcon);
                        buttonView.setOrientation(VERTICAL);
                        view.setId(viewConfig.getFirstValue());
                        view.setOnClickListener(listener);
                        buttonView.setWeightSum(5f);
                        // Gives the button the theme's pressed-state feedback, because a bare
                        // LinearLayout has no background of its own.
                        setViewSelectableBackground(view);

                        AppCompatImageView icon = new AppCompatImageView(getContext());
                        int sidePadding = (int) context.getResources().getDimension(R.dimen.popout_button_padding);
                        icon.setPaddingRelative(sidePadding, 0, sidePadding, 0);

                        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        icon.setImageDrawable(ContextCompat.getDrawable(context, viewConfig.getSecondValue()));
                        LinearLayout.LayoutParams innerIconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        innerIconParams.gravity = Gravity.CENTER;
                        icon.setLayoutParams(innerIconParams);
                        tintIcon(context, viewConfig, icon);

                        LinearLayout.LayoutParams innerTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int textMargin = (int) getContext().getResources().getDimension(R.dimen.text_margin);
                        // The margins cover the start, end and bottom but not the top, so the
                        // label sits directly under the icon.
                        innerTextParams.setMargins(textMargin, 0, textMargin, textMargin);
                        TextView textView = new TextView(getContext());
                        // setEms fixes the label width at six ems and maxLines caps it at two
                        // lines, so long labels wrap instead of widening the button.
                        textView.setEms(6);
                        textView.setMaxLines(2);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setTextColor(Util.getAccentColor(context));

                        // When values are present, the index resource is treated as a format
                        // string with those values as arguments; a resource "%1$s min" with values
                        // {"5"} shows "5 min". Otherwise the resource text is used as is.
                        if (viewConfig.getValues().length != 0) {
                            textView.setText(context.getString(viewConfig.getIndex(), viewConfig.getValues()));
                        } else {
                            textView.setText(viewConfig.getIndex());
                        }
                        // getDimension already returns pixels, so the unit is given as PX; the
                        // default sp unit would scale the size a second time.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mode_label_text_size));
                        textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                        textView.setLayoutParams(innerTextParams);

                        buttonView.addView(icon);
                        buttonView.addView(textView);
                    } else {
                        // createImageButton attaches the shared listener and selectable
                        // background; this step adds the drawable, the id and the tint.
                        AppCompatImageButton imageButton = createImageButton(context, listener, params);
                        imageButton.setImageDrawable(ContextCompat.getDrawable(context, viewConfig.getSecondValue()));
                        imageButton.setId(viewConfig.getFirstValue());
                        tintIcon(context, viewConfig, imageButton);
                        // Only InCallBigButton and plain image buttons get a content description
                        // here; labeled buttons carry visible text instead.
                        imageButton.setContentDescription(getContext().getString(viewConfig.getThirdValue()));
                        view = imageButton;
                    }
                }
                // Each item goes into its section's row, or directly into this view for untitled
                // groups, in config order.
                itemContainer.addView(view);
            }
        }
    }

    public abstract boolean isCollapsible();

    /**
     * Uses the accent color when the config asks for the default tint; otherwise getTint() is
     * resolved as a color resource id. Both branches replace any earlier color filter.
     */
    private void tintIcon(Context context, ViewConfig viewConfig, ImageView icon) {
        if (viewConfig.hasDefaultTint()) {
            icon.setColorFilter(Util.getAccentColor(context));
        } else {
            icon.setColorFilter(ContextCompat.getColor(context, viewConfig.getTint()));
        }
    }

    /**
     * Returns a horizontal row holding the group's selected-index drawable, tinted with the accent
     * color, followed by its last-index text, with a dimen_8 margin on every side.
     */
    private View createIconRow(ViewConfigGroup viewConfig) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) getContext().getResources().getDimension(R.dimen.dimen_8),
                (int) getContext().getResources().getDimension(R.dimen.dimen_8),
                (int) getContext().getResources().getDimension(R.dimen.dimen_8),
                (int) getContext().getResources().getDimension(R.dimen.dimen_8));
        layout.setLayoutParams(params);
        AppCompatImageView icon = new AppCompatImageView(getContext());
        TextView textView = new TextView(getContext());
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), viewConfig.getSelectedIndex()));
        icon.setColorFilter(Util.getAccentColor(getContext()));
        textView.setText(viewConfig.getLastIndex());
        layout.addView(icon);
        layout.addView(textView);
        return layout;
    }

    /**
     * Returns an accent-colored, all-caps label aligned to the end edge. No click listener is set
     * here, so any tap handling must be attached elsewhere.
     */
    private View createCloseButton(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        TextView icon = new TextView(context);

        icon.setText(R.string.close);
        icon.setAllCaps(true);
        icon.setLayoutParams(params);
        icon.setTextColor(Util.getAccentColor(context));
        return icon;
    }

    /**
     * An orientation of 0 gives a horizontal line: full width and divider_width tall. Any other
     * value gives a vertical line: divider_width wide and full height. populateSections passes 1.
     */
    public View createDivider(Context context, int orientation) {
        View divider = new View(context);
        // getDimension returns float pixels, and the casts below truncate them to whole pixels.
        float dpWidth = context.getResources().getDimension(R.dimen.divider_width);
        LinearLayout.LayoutParams params;
        if (orientation == 0) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dpWidth);
        } else {
            params = new LinearLayout.LayoutParams((int) dpWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        divider.setLayoutParams(params);
        divider.setBackgroundColor(Util.getAccentColor(context));
        return divider;
    }

    public LinearLayout createHorizontalRow(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(params);
        return linearLayout;
    }

    /**
     * The given params object is set on the button as is, so several buttons built from one call
     * site end up with the same LayoutParams instance.
     */
    public AppCompatImageButton createImageButton(Context context, OnClickListener listener, LinearLayout.LayoutParams params) {
        AppCompatImageButton imageButton = new AppCompatImageButton(context);

        int sidePadding = (int) context.getResources().getDimension(R.dimen.popout_button_padding);
        imageButton.setPaddingRelative(sidePadding, 0, sidePadding, 0);
        imageButton.setOnClickListener(listener);
        setViewSelectableBackground(imageButton);

        imageButton.setLayoutParams(params);
        return imageButton;
    }

    /**
     * Acts only when the direct parent is a PopoutMenuViewGroup; inside any other parent, or when
     * detached, nothing happens.
     */
    public void dismissParentMenu() {
        if (getParent() != null && getParent() instanceof PopoutMenuViewGroup) {
            ((PopoutMenuViewGroup) getParent()).dismiss();
        }
    }

    /**
     * Does nothing when the view is detached. ParticipantPopoutMenu extends this to also refresh
     * its list.
     */
    public void requestParentLayout() {
        if (getParent() != null) {
            getParent().requestLayout();
        }
    }

    public abstract boolean isPositionFixed();

    /**
     * Hook that does nothing by default; subclasses may override it to clear their state.
     */
    public void reset() {
    }

    /**
     * Fixed menus always report 0, whatever value was last stored.
     */
    public int getPositionY() {
        return isPositionFixed() ? 0 : positionY;
    }

    /**
     * The value is always stored, but the view moves only when its position is not fixed. For
     * example, setPositionY(120) on a fixed menu keeps 120 in the field, leaves the view where it
     * is, and getPositionY returns 0.
     */
    public void setPositionY(int positionY) {
        this.positionY = positionY;
        if (!isPositionFixed()) {
            setY(positionY);
        }
    }

    /**
     * Resolves the theme's selectableItemBackground attribute, following references, and applies
     * the resulting resource id as the view's background.
     */
    public void setViewSelectableBackground(View view) {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }
}
