/*
 * Signal-strength indicator drawn as five image bars of rising height. setup builds the bars for a
 * level: bars up to the level are filled, red for levels 1 and 2, yellow for 3 and green above
 * that, and the rest are empty. Both constructors start at level 5, and setNumberOfBars rebuilds
 * the bars for a new level.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;

public class NetworkIndicatorView extends LinearLayout {


    public NetworkIndicatorView(Context context) {
        super(context);
        setup(5);
    }

    public NetworkIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(5);
    }

    private void setup(int level) {
        setOrientation(LinearLayout.HORIZONTAL);

        int[] barHeights = new int[]{
                R.dimen.network_indicator_bar_1,
                R.dimen.network_indicator_bar_2,
                R.dimen.network_indicator_bar_3,
                R.dimen.network_indicator_bar_4,
                R.dimen.network_indicator_bar_5
        };

        for (int i = 0; i < 5; i++) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Bottom gravity lines the bars up along their lower edge.
            layoutParams.gravity = Gravity.BOTTOM;

            AppCompatImageView imageView = new AppCompatImageView(getContext());

            int resId;
            // Example: level 3 fills bars 0-2 yellow and leaves bars 3-4 empty; level 0 or below
            // leaves all bars empty, and any level above 5 fills all five green.
            if (i > level - 1) {
                resId = R.drawable.network_indicator_bar_empty;
            } else {
                if (level == 1 || level == 2) {
                    resId = R.drawable.network_indicator_bar_filled_red;
                } else if (level == 3) {
                    resId = R.drawable.network_indicator_bar_filled_yellow;
                } else {
                    resId = R.drawable.network_indicator_bar_filled_green;
                }
            }

            Drawable data = ContextCompat.getDrawable(getContext(), resId);
            imageView.setImageDrawable(data);
            // getDimension returns pixels as a float, and the cast truncates them.
            layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.network_indicator_bar_width);
            layoutParams.height = (int) getContext().getResources().getDimension(barHeights[i]);
            layoutParams.setMarginEnd((int) getContext().getResources().getDimension(R.dimen.divider_width));
            layoutParams.setMarginStart((int) getContext().getResources().getDimension(R.dimen.divider_width));

            imageView.setLayoutParams(layoutParams);
            addView(imageView);
        }
    }

    public void setNumberOfBars(int numberOfBars) {
        // The bars are cleared first because setup always adds five new views.
        removeAllViews();
        setup(numberOfBars);
    }

}
