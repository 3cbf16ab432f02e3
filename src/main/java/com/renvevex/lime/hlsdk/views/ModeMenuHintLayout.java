/*
 * Overlay that shows a hint dialog next to the in-call mode menu and wires up its controls.
 * setupHintDialog must run after the layout's children exist, since it looks them up by id. It
 * positions the dialog against the action bar, fades the overlay in, and sets listeners for close,
 * the show-hints checkbox and the give-help and receive-help rows. Each control posts an
 * AnalyticsEvent on the default EventBus before it acts.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.misc.ViewAnimations;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.views.actionbar.InCallActionBar;

import org.greenrobot.eventbus.EventBus;

public class ModeMenuHintLayout extends FrameLayout implements View.OnTouchListener{

    /**
     * Set by setupHintDialog and null until then.
     */
    public View dialogView;

    public ModeMenuHintLayout(Context context) {
        super(context);
    }

    public ModeMenuHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModeMenuHintLayout(Context context,
                              AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setupHintDialog(InCallActionBar actionBar, Runnable giveHelpCallback, Runnable getHelpCallback) {
        dialogView = findViewById(R.id.mode_menu_hint_dialog);
        ImageView f2fIconView = dialogView.findViewById(R.id.imageView3);
        // The icon resource is resolved through ThemeManager before it is loaded.
        f2fIconView.setImageDrawable(ContextCompat.getDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_on)));

        LayoutParams layoutParams = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin puts guideline5 level with the mode menu's center; for example, center Y
        // 200 and a guideline top of 48 give a margin of 152. getTop reflects the last layout
        // pass.
        layoutParams.setMargins(0, actionBar.getModeMenuCenterLocationY() - dialogView.findViewById(R.id.guideline5).getTop(), 0, 0);
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        dialogView.setLayoutParams(layoutParams);
        dialogView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the dialog so it is not passed up to the overlay or to
                // views behind it.
                return true;
            }
        });

        ViewAnimations.fadeIn(this, 250);

        dialogView.findViewById(R.id.mode_menu_close_button).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AnalyticsEvent("close_from_merged_reality_hint"));
                // Hides the whole overlay, not only the dialog.
                setVisibility(View.GONE);
            }
        });

        AppCompatCheckBox checkBox = findViewById(R.id.show_hints_checkbox);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                EventBus.getDefault().post(isChecked ? new AnalyticsEvent("show_menu_hints_on_from_merged_reality_hint") : new AnalyticsEvent("show_menu_hints_off_from_merged_reality_hint"));
                // Stores the choice on the current user through the HLGaldrClient.
                HLClient.getInstance().getHLGaldrClient().getCurrentUser().setShowMenuHintsOn(getContext(), isChecked);
            }
        });

        findViewById(R.id.give_help_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new AnalyticsEvent("give_help_from_merged_reality_hint"));
                // The overlay stays visible here; the callback decides what happens next.
                giveHelpCallback.run();
            }
        });

        findViewById(R.id.receive_help_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new AnalyticsEvent("receive_help_from_merged_reality_hint"));
                getHelpCallback.run();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
