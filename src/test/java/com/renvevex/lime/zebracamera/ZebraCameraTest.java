/*
 * Runs a call with the HUD service bound and traces the HUD camera through to a remote viewer. The
 * activity first asks for screen-capture consent. Switching to receive-help mode then sends the
 * HUD's 1280x720 frames to Bob and records the local camera as zebra. A USB disconnect broadcast
 * moves the camera back to the phone's back camera. Hud's static mode and service binding are
 * cleared first, so the SDK binds again instead of reusing what an earlier test left set.
 */
package com.renvevex.lime.zebracamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView;
import com.symbol.zebrahud.Hud;
import com.symbol.zebrahud.ZebraHudTest;

import hudservice.HudServiceStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** K3: a call on a Zebra device with the HUD (the HUD service stand-in) plugged in. */
public class ZebraCameraTest extends CallUnderWay {
    /**
     * A second peer watching the same session, whose sees field holds the frame size the remote
     * side receives.
     */
    private final Peer bob = peer();

    /**
     * Reads camera_type from the session state kept for the local participant.
     */
    private String adasCamera() {
        return (String) stateOf("participants", adaId()).get("camera_type");
    }

    @Test
    public void k3_theReceiversHudCameraIsWhatBobSeesTheMirrorAsksForConsentAndUnpluggingFallsBackToThePhone()
            throws Exception {
        // the HUD SDK keeps its mode and binding in statics, left set by earlier tests' explicit attach
        ReflectionHelpers.setStaticField(Hud.class, "explicitInit", false);
        ReflectionHelpers.<AtomicReference<?>>getStaticField(Hud.class, "globalUsbService").set(null);
        ShadowBuild.setBrand("Zebra");
        ShadowBuild.setManufacturer("Zebra Technologies");
        HudServiceStandIn hud = ZebraHudTest.plugIn(app);

        InCallActivity activity = callUnderWay();
        bob.watch(app, session.openTokSessionId);
        // Idling the main looper lets the activity post its screen-capture request before the
        // for-result start is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        MediaProjectionManager projections = activity.getSystemService(MediaProjectionManager.class);
        assertEquals(HLZebraCamera.SCREEN_CAPTURE_REQUEST_ID, consent.requestCode);
        assertEquals(projections.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());

        settled();
        tap(activity.findViewById(R.id.mode_menu));
        tap(activity.findViewById(ModeMenuView.ModeOption.RECEIVE_HELP.getViewId()));
        awaitPlaying(() -> bob.sees.equals("1280x720"), "the HUD camera's 720p frames reaching Bob");
        assertEquals(RoleType.RECEIVER, HLGssVideoManager.getInstance().getLocalRoleType());
        assertEquals("zebra", adasCamera());

        // The service's flag is cleared before the broadcast, so anything the SDK asks the service
        // while reacting to the broadcast already reads as disconnected.
        hud.connected = false;
        app.sendBroadcast(new Intent("com.quavirix.usbservice.USB_DISCONNECTED"));
        awaitPlaying(() -> "back".equals(adasCamera()), "the phone's back camera after the HUD went");
    }
}
