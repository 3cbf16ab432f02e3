/*
 * Button that shows whether session recording is on and, when clicked, drops down a one-button
 * popup that flips the recording setting in HLGssVideoManager. The style shows a red record icon
 * or a white no-record icon, with an arrow that points up while the popup is open. The popup's
 * touch interceptor and the button's onTouch share touchEventTime, so the touch that dismisses the
 * popup is swallowed by the button instead of reopening it. onDismiss then restores the closed
 * style from the current setting.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class EnhancedCallRecordingButton extends AppCompatButton implements View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {
    public Context context;
    public PopupWindow popupWindow;

    /**
     * Event time of the last touch seen by the popup; it is 0 until one arrives.
     */
    public long touchEventTime = 0;
    /**
     * True from showing the popup until it is dismissed, so a second click closes the popup rather
     * than opening another.
     */
    public boolean popupShowing;

    public EnhancedCallRecordingButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(this);
        setOnTouchListener(this);
    }

    public EnhancedCallRecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(this);
        setOnTouchListener(this);
    }

    public EnhancedCallRecordingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setOnClickListener(this);
        setOnTouchListener(this);
    }

    public void setRecordingState(boolean isRecording) {
        applyRecordingStyle(isRecording, false);
    }

    /**
     * The icon goes in the left slot and the arrow in the right; isOpen only changes the arrow.
     */
    public void applyRecordingStyle(boolean isRecording, boolean isOpen) {
        int arrow = isOpen ? R.drawable.ic_arrow_drop_up_white_24dp : R.drawable.ic_arrow_drop_down_white_24dp;

        if (isRecording) {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record, 0, arrow, 0);
            setTextColor(ContextCompat.getColor(context, R.color.telestration_red));
        } else {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_record, 0, arrow, 0);
            setTextColor(ContextCompat.getColor(context, android.R.color.white));
        }
    }

    @Override
    public void onClick(View view) {
        if (popupShowing && popupWindow != null) {
            popupWindow.dismiss();
            return;
        }

        applyRecordingStyle(HLGssVideoManager.getInstance().isRecordingEnabled(), true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.rec_dropdown, null);
        // The cast needs the root view of rec_dropdown to be a Button.
        Button btn = (Button) popupView;
        // The label offers the opposite of the current setting.
        btn.setText(HLGssVideoManager.getInstance().isRecordingEnabled() ? context.getString(R.string.do_not_record) : context.getString(R.string.record_this_session));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here also runs onDismiss, which repaints the button with the new
                // setting.
                HLGssVideoManager.getInstance().setRecordingSettings(!HLGssVideoManager.getInstance().isRecordingEnabled());
                popupShowing = false;
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets a touch outside the popup dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this);

        popupShowing = true;
        popupWindow.showAsDropDown(view);
        // remember the touch that dismissed the popup so the button ignores it
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchEventTime = event.getEventTime();
                // Returns false so the popup still handles the touch normally.
                return false;
            }
        });
    }

    @Override
    public void onDismiss() {
        popupShowing = false;
        setRecordingState(HLGssVideoManager.getInstance().isRecordingEnabled());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so no click is generated for it and the touch that
        // closed the popup does not reopen it.
        return event.getEventTime() == touchEventTime;
    }
}
