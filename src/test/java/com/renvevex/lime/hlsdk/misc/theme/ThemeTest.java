/*
 * Checks that a theme set on HLClient before a call reaches the in-call screen. Its main colour
 * becomes the accent, and an image replaces the hang-up icon. For the colour, 0x90 (144) rounds to
 * 150 (0x96), while 0x1E (30) and 0xFF (255) are already multiples of 15.
 */
package com.renvevex.lime.hlsdk.misc.theme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarItem;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** C5: the app's theme dresses the in-call screen through ThemeManager. */
public class ThemeTest extends CallUnderWay {

    @Test
    public void theMainColourBecomesTheScreensAccentAndAnImageReplacesTheSdksOwn() throws Exception {
        // Set before the call starts, so the screen opened below is built with it.
        HLClient.getInstance().setTheme(new HLTheme()
                .setColor(HLTheme.COLOR_MAIN, 0xFF1E90FF)
                .setImage(HLTheme.IMAGE_END_CALL, R.drawable.hltheme_ic_mic_off));

        settle(startCall());
        InCallActivity activity = openInCallScreen();

        // each channel rounded to a multiple of 15: the in-call style T_1e96ff
        assertEquals(0xFF1E96FF, Util.getAccentColor(activity));
        ActionBarItem hangUp = activity.findViewById(R.id.hangup_menu);
        // iconView is read by reflection. The drawable's shadow records the resource id it was
        // created from, so the check needs no pixel comparison.
        ImageView icon = ReflectionHelpers.getField(hangUp, "iconView");
        assertEquals(R.drawable.hltheme_ic_mic_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
