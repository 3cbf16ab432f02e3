/*
 * A full-area overlay that shows one popout menu at a time beside an anchoring ActionBarItem,
 * joined by a white right-pointing arrow. showPopout builds the menu from a BasePopoutMenuView,
 * hides the anchor's own arrow and fades the overlay in. Showing the same anchor again closes the
 * popout, while a different anchor swaps the content in place. A click on the overlay outside the
 * menu dismisses it, because the menu consumes its own touches. anchorItem is the shared state: it
 * is non-null while a popout is open and drives both the dismissal checks and the repositioning in
 * onMeasure.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.ViewAnimations;

public class PopoutMenuViewGroup extends RelativeLayout {

    /**
     * Ids are generated once per instance so the menu's LEFT_OF rule can refer to the arrow.
     */
    private final int arrowViewId = View.generateViewId();
    private final int popoutMenuViewId = View.generateViewId();

    /**
     * Item that the open popout belongs to; null when nothing is shown.
     */
    private ActionBarItem anchorItem;

    private AppCompatImageView arrowView;
    private BasePopoutMenuView popoutMenu;

    private PopoutMenuCallback popoutListener;

    public PopoutMenuViewGroup(Context context) {
        super(context);
        // Each constructor routes overlay clicks to a handler that dismisses.
        setOnClickListener(this::onFirstClick);
    }

    public PopoutMenuViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this::onSecondClick);
    }

    public PopoutMenuViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this::onThirdClick);
    }

    /**
     * Centers a view of the given height on the anchor's center, shifts it up to fit inside the
     * anchor's parent with an extra 4 pixels, and clamps it at 0. E.g. center 300 and height 100
     * give 250 with bottom 350; with a parent 320 high it moves to 250 - (30 + 4) = 216.
     */
    private int computeArrowY(int myHeight, ActionBarItem anchorItem) {
        int yPos = (anchorItem.getCenterInParent()) - (myHeight / 2);
        int bottomPoint = myHeight + yPos;
        if (bottomPoint > ((View) anchorItem.getParent()).getHeight()) {
            yPos = yPos - ((bottomPoint - ((View) anchorItem.getParent()).getHeight()) + 4);
        }
        yPos = Math.max(0, yPos);

        return yPos;
    }

    private void addArrow(Context context, View anchorItem) {
        arrowView = new AppCompatImageView(context);
        arrowView.setId(arrowViewId);
        // The arrow is a square whose side is the popout arrow width, pinned to the right edge and
        // centered on the anchor.
        int rightArrowSize = (int) context.getResources().getDimension(R.dimen.popout_arrow_width);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(rightArrowSize,
                rightArrowSize);
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        arrowView.setLayoutParams(arrowParams);
        arrowView.setImageResource(R.drawable.ic_right_arrow);
        arrowView.setColorFilter(ContextCompat.getColor(context, R.color.white));
        arrowView.setY(computeArrowY(rightArrowSize, (ActionBarItem) anchorItem));

        addView(arrowView);
    }

    /**
     * represents click to dismiss popout from outside bounds
     */
    private void onFirstClick(View view) {

        dismiss();

    }

    private void onSecondClick(View view) {

        dismiss();

    }

    private void onThirdClick(View view) {

        dismiss();
    }

    public void dismiss() {
        // Children are removed only after the 120 millisecond fade ends or is cancelled, but the
        // anchor's arrow and anchorItem are reset at once, so the check methods report nothing
        // shown right away.
        ViewAnimations.fadeOutWithListener(PopoutMenuViewGroup.this, 0, 120, new ViewAnimations.ViewAnimationListener() {
            @Override
            public void onEnd(View animatedView) {
                ((RelativeLayout)animatedView).removeAllViews();
            }

            @Override
            public void onCancel(View animatedView) {
                ((RelativeLayout) animatedView).removeAllViews();
            }
        });

        if (anchorItem != null) {
            anchorItem.showArrow();
        }
        anchorItem = null;

        if (popoutListener != null) {
            popoutListener.onPopoutHidden();
        }
    }

    public void showPopout(Context context, ActionBarItem anchorItem, BasePopoutMenuView menuLayout,
                           View.OnClickListener onItemClickListener, PopoutMenuOptions menuOptions) {

        // Tapping the anchor that is already open acts as a toggle and closes it; a different
        // anchor gets its arrow back, and the old menu and arrow are removed without a fade.
        if (this.anchorItem != null) {
            if (this.anchorItem == anchorItem) {
                dismiss();
                return;
            }
            //Reenable it instead. Its currently disabled
            this.anchorItem.showArrow();

            removeView(popoutMenu);
            removeView(arrowView);
        }

        // Stops any running fade, such as one started by dismiss, before the new content is added.
        this.animate().cancel();

        this.anchorItem = anchorItem;
        this.anchorItem.hideArrow();

        popoutMenu = menuLayout.buildMenu(context, onItemClickListener, menuOptions);
        // Consuming touches on the menu keeps them from reaching the overlay's click handler,
        // which would dismiss.
        popoutMenu.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                /**
                 * Make sure popout menu doesnt dismiss on touch
                 */
                return true;
            }
        });

        // Only the mode menu reports onPopoutShown to the listener.
        if(anchorItem.getId() == R.id.mode_menu) {
            if(popoutListener != null) {
                popoutListener.onPopoutShown();
            }
        }

        popoutMenu.setId(popoutMenuViewId);

        RelativeLayout.LayoutParams params;
        // Fixed-position menus fill the overlay, inset by the arrow width on the left, top and
        // bottom; other menus wrap their content.
        if (menuLayout.isPositionFixed()) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            int margin = (int) getResources().getDimension(R.dimen.popout_arrow_width);
            params.setMargins(margin,margin,0,margin);
        } else {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The telestration undo popout has no arrow and is aligned to the right edge with the
        // arrow width as its end margin; every other popout sits to the left of its arrow.
        if (anchorItem.getId() != R.id.telestration_undo) {
            addArrow(context, anchorItem);
            params.addRule(RelativeLayout.LEFT_OF, arrowViewId);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.setMarginEnd((int) getResources().getDimension(R.dimen.popout_arrow_width));
        }

        popoutMenu.setLayoutParams(params);

        this.addView(popoutMenu);

        // Fades in only when the overlay is not already on screen, so swapping anchors does not
        // restart the fade.
        if (!isShown()) {
            ViewAnimations.fadeIn(this, 120);
        }

        if(anchorItem.getId() != R.id.mode_menu && popoutListener != null) {
            popoutListener.onPopoutHidden();
        }
    }

    public void dismissIfCameraMenu() {
        // Closes only when the camera item owns the open popout.
        if (anchorItem != null && anchorItem.getId() == R.id.camera_menu) {
            dismiss();
        }
    }

    public void dismissIfTelestrationUndo() {
        if (anchorItem != null && anchorItem.getId() == R.id.telestration_undo) {
            dismiss();
        }
    }

    public boolean isTelestrationUndoShown() {
        return anchorItem != null && anchorItem.getId() == R.id.telestration_undo;
    }

    public void setPopoutMenuListener(PopoutMenuCallback listener) {
        popoutListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The menu's height is known once super has measured, so on each pass the menu and the
        // arrow are re-centered on the anchor with computeArrowY.
        if (anchorItem != null) {
            popoutMenu.setPositionY(computeArrowY(popoutMenu.getMeasuredHeight(), anchorItem));

            if (arrowView != null) {
                int rightArrowSize = (int) getContext().getResources().getDimension(R.dimen.popout_arrow_width);
                arrowView.setY(computeArrowY(rightArrowSize, anchorItem));
            }
        }
    }
}
