package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between RecyclerView children, with optional start and end insets
 * when the line is horizontal.
 */
public class InsetDivider extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    private Drawable divider;
    private int     orientation;
    /**
     * -1 means no inset; only the four-argument constructor sets these, and onDraw uses insets
     * only when both differ from -1.
     */
    private int startOffset = -1;
    private int endOffset = -1;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} using the theme's list divider.
     *
     * @param context     Current context, it will be used to access resources.
     * @param orientation Divider orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
     */
    public InsetDivider(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray must not be read after recycle, so the drawable is taken first.
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} with start and end insets.
     *
     * @param context     Current context, it will be used to access resources.
     * @param orientation Divider orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
     * @param start       Start inset in dp.
     * @param end         End inset in dp.
     */
    public InsetDivider(Context context, int orientation, int start, int end) {
        this(context, orientation);
        // dp are converted to pixels and truncated; 16 dp is 32 px at density 2.0, and 16 dp at
        // density 1.33 gives 21.28, stored as 21.
        startOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, start, context.getResources().getDisplayMetrics());
        endOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, end, context.getResources().getDisplayMetrics());
    }

    /**
     * Sets the orientation for this divider.
     *
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    public void setOrientation(int orientation) {
        // Only 0 or 1 is accepted; anything else throws before the field is changed.
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException(
                    "invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * Draws a divider to the right of each child.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts past the child's right margin, so it does not overlap the margin
            // area.
            final int left = child.getRight() + params.rightMargin;
            final int right =
                    left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * The parameters shadow the fields. The start inset is taken from the left and the end inset
     * from the right, whatever the layout direction.
     */
    public void drawHorizontalWithInsets(Canvas c, RecyclerView parent, int startOffset, int endOffset) {
        final int left = parent.getPaddingLeft() + startOffset;
        final int right = parent.getWidth() - parent.getPaddingRight() - endOffset;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each line sits just below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Only attached children are visited, so items scrolled off screen get no line.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Reserves room for the line under every item for VERTICAL, or to its right for HORIZONTAL.
     * This includes the last item.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition,
                               RecyclerView parent) {
        if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // A VERTICAL list gets horizontal lines and a HORIZONTAL list gets vertical ones.
        if (orientation == VERTICAL) {
            if (startOffset != -1 && endOffset != -1) {
                drawHorizontalWithInsets(c, parent, startOffset, endOffset);
            } else {
                drawHorizontal(c, parent);
            }
        } else {
            drawVertical(c, parent);
        }
    }
}
