/*
 * Builds and immediately displays a long-duration toast from a custom layout with an optional
 * header and description, each hidden when its text is empty. The toast is pinned to the top
 * centre with a leftward offset derived from a dimension resource. After it is shown, an 800 ms
 * slide-down animation is attached to an inner layout of the toast view.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvevex.lime.hlsdk.R;

public class InCallToast extends Toast {

    public InCallToast(Context context, CharSequence headerString, CharSequence descriptionString) {
        super(context);

        // on-call specific toasts inflated from custom layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast_incall,null);
        // -1 is MATCH_PARENT for both width and height.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));

        TextView textViewHeader = (TextView) layout.findViewById(R.id.inCall_toast_header);
        if (TextUtils.isEmpty(headerString))
            textViewHeader.setVisibility(View.GONE);
        else
            textViewHeader.setText(headerString);

        TextView textViewDesc = (TextView) layout.findViewById(R.id.inCall_toast_desc);
        if (TextUtils.isEmpty(descriptionString))
            textViewDesc.setVisibility(View.GONE);
        else
            textViewDesc.setText(descriptionString);

        this.setDuration(Toast.LENGTH_LONG);
        this.setView(layout);
        // getDimension returns pixels, so dividing by density and by 2 yields half the width in
        // dp; for 200dp at density 2 this is 400/(2*2) = 100, giving an x offset of -100.
        float toastWidth = context.getResources().getDimension(R.dimen.in_call_action_bar_width)/(2f*Resources.getSystem().getDisplayMetrics().density);
        // place the toast at the top centre, shifted by half the action bar width
        this.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.TOP, (int)toastWidth*-1,0);
        // Constructing an instance shows it, so callers need no separate show call.
        this.show();
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.toast_anim_lay);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        animation.setDuration(800);
        linearLayout.setAnimation(animation);
        linearLayout.animate();
        animation.start();

    }

}
