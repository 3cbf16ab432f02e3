/*
 * Base activity for the in-call screen. onCreate inflates the in_call layout and stores the action
 * bar, popout menu, waiting overlay, its text and the input frame in protected fields for
 * subclasses. A subclass must set touchListener before onResume runs, because resume attaches
 * whatever it holds to the input frame. The menu and mute handlers are left abstract for the
 * subclass.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.actionbar.InCallActionBar;
import com.renvevex.lime.hlsdk.views.actionbar.PopoutMenuViewGroup;

/**
 * Base of the in-call screen: sets the in_call layout and finds the views the screen drives. The
 * touch listener is set by the subclass after onCreate and attached to the input frame on resume.
 */
public abstract class InCallActivity2 extends AppCompatActivity {
    protected InCallActionBar actionBar;
    protected PopoutMenuViewGroup popoutMenu;
    protected View waitingForVideosLayout;
    protected TextView waitingForVideoText;
    protected View inputFrame;
    protected View.OnTouchListener touchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing and
        // return null.
        setContentView(R.layout.in_call);

        actionBar = findViewById(R.id.in_call_action_bar);
        popoutMenu = findViewById(R.id.popout_menu_view_group);
        waitingForVideosLayout = findViewById(R.id.waiting_for_videos_layout);
        waitingForVideoText = findViewById(R.id.waiting_for_video_text);
        inputFrame = findViewById(R.id.input_frame);

        // A support action bar exists only with some themes, so it is checked before the up button
        // is set from supportsBackNavigation.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(supportsBackNavigation());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, and a null touchListener removes any listener the input frame
        // had.
        inputFrame.setOnTouchListener(touchListener);
    }

    public void hideSystemUi() {
        // Sticky immersive mode with hide-navigation and fullscreen hides both system bars, and a
        // swipe shows them only briefly. The layout flags lay content out as if the bars were
        // absent, so it does not jump when they appear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Defaults to false, so onCreate shows no up button unless a subclass overrides this.
     */
    public boolean supportsBackNavigation() {
        return false;
    }

    public abstract void onModeMenuSelected(View anchorView);

    public abstract void onCameraMenuSelected(View anchorView);

    public abstract void onMainMenuSelected(View anchorView);

    public abstract void onMute(View anchorView);
}
