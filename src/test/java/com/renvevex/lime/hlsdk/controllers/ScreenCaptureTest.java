/*
 * Checks the screen capture button across a help role. It is hidden until Ada receives help and
 * then shown. Pressing it raises the shutter and makes the button unclickable. Once the shutter is
 * gone the button is clickable again, and the delegate has exactly one capture with a non-zero
 * width.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView.ModeOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** S8: the capture button, its shutter and the capture handed to the app's delegate. */
public class ScreenCaptureTest extends UserOnScreen {

    @Test
    public void s8_theCaptureButtonShutsAndTheCaptureReachesTheDelegateOutsideFaceToFaceOnly() throws Exception {
        // the phone plays the shutter sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.screen_capture_shutter), new ShadowMediaPlayer.MediaInfo(300, 0));
        screen();
        View button = screenActivity.findViewById(R.id.screen_capture_button);
        // Before any help role is chosen, the button is gone.
        assertEquals(View.GONE, button.getVisibility());

        choose(R.id.mode_menu, ModeOption.RECEIVE_HELP.viewId);
        await(() -> adaId().equals(stateOf("role", "params").get("receiver")), "Ada receiving help");
        // Gives the screen time to react to the role change before the button's visibility is
        // read.
        pass(300);
        assertEquals(View.VISIBLE, button.getVisibility());

        press(button);
        View shutter = screenActivity.findViewById(R.id.shutter_view);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        // While the shutter is up the button ignores presses, so a second capture cannot start on
        // top of the first.
        assertFalse(button.isClickable());
        await(() -> !delegate.captures.isEmpty(), "the capture at the delegate");
        // Half a second more lets the shutter go away and the button return.
        pass(500);
        assertEquals(View.GONE, shutter.getVisibility());
        assertTrue(button.isClickable());
        // The single press produced one capture only, with no duplicate.
        assertEquals(1, delegate.captures.size());
        assertTrue(delegate.captures.get(0).getWidth() > 0);
    }
}
