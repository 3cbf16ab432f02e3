/*
 * Runs one long scenario on the in-call screen, with Robolectric's shadow cameras set up first: a
 * front camera added under id 1 and a back camera whose flash modes include the torch. A peer
 * watches the OpenTok session, so the test can see a preview frame travel from Ada's front camera
 * to the viewer. It then turns the camera off and on, switches to the back camera by receiving
 * help, lights the torch, swaps to the front camera, and freezes. At each step the test reads
 * Ada's participant entry and the role parameters from the session's state, and reads menu labels
 * through menuLabel, which leaves the menu closed afterwards.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarOptionsMenu;
import com.renvevex.lime.hlsdk.views.actionbar.CameraActionBar.CameraMenuItem;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView.ModeOption;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** S4 and K1: the camera menu, the torch and the phone camera's frames into the call. */
public class CameraTest extends UserOnScreen {
    /**
     * Ada's own entry in the participants state, keyed by her id, which carries camera_type and
     * camera_on.
     */
    private Map<String, Object> ada() {
        return stateOf("participants", adaId());
    }

    /**
     * Opens the menu, reads the text of the entry's second child, then taps the same item again to
     * close it.
     */
    private String menuLabel(int actionBarItem, int entryViewId) throws InterruptedException {
        settled();
        tap(actionBarItem);
        View entry = popout().findViewById(entryViewId);
        String label = String.valueOf(((android.widget.TextView) ((android.view.ViewGroup) entry).getChildAt(1)).getText());
        tap(actionBarItem);
        return label;
    }

    @Test
    public void s4k1_theCameraMenuTurnsTheCameraOffAndOnSwitchesItFreezesItAndItsFramesReachThePublisher()
            throws Exception {
        // The front camera is registered under id 1, which equals CAMERA_FACING_FRONT, so
        // comparing open camera ids with facing constants below holds.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // CAMERA_FACING_BACK is 0, so this opens camera id 0 to give it the off and torch flash
        // modes before the screen starts.
        Camera back = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(back.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        back.release();
        screen();
        // The viewer subscribes to each stream in the session and records every frame it renders.
        Peer viewer = peer().watch(app, session.openTokSessionId);

        // face to face: the front camera, its preview frames into the NV21 ring and on to the publisher
        Camera camera = openCamera();
        // Face to face, the front camera is the one opened.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cameras().getActiveCamera().getOpenCameraId());
        await(() -> "front".equals(ada().get("camera_type")), "the front camera in the state");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width * height luma bytes plus half as many chroma bytes: for
        // 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte is 81, so the first luma byte the viewer records identifies this frame.
        Arrays.fill(frame, (byte) 81);
        // the camera delivers its frames until the viewer, subscribed by then, shows one
        Camera filming = camera;
        // Each poll delivers the frame again until the viewer has one with the same pixel count
        // and a first Y byte of 81.
        await(() -> {
            shadowOf(filming).invokePreviewCallback(frame);
            return viewer.frames.stream().anyMatch(f -> f[0] * f[1] == size.width * size.height && f[2] == 81);
        }, "the frame at the viewer");

        // camera off and on again
        assertEquals("Camera off", menuLabel(R.id.camera_menu, CameraMenuItem.VIEW_DISABLE.viewId));
        choose(R.id.camera_menu, CameraMenuItem.VIEW_DISABLE.viewId);
        await(() -> Boolean.FALSE.equals(ada().get("camera_on")), "the camera off in the state");
        // The state changes first; some time passes before the camera's release is checked.
        pass(300);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Camera on", menuLabel(R.id.camera_menu, CameraMenuItem.VIEW_DISABLE.viewId));
        choose(R.id.camera_menu, CameraMenuItem.VIEW_DISABLE.viewId);
        await(() -> Boolean.TRUE.equals(ada().get("camera_on")), "the camera on in the state");
        // Turning the camera back on opens a new Camera object rather than reusing the released
        // one.
        assertNotSame(camera, openCamera());

        // receiving help: the back camera, its torch, then the switch to the front camera
        choose(R.id.mode_menu, ModeOption.RECEIVE_HELP.viewId);
        await(() -> adaId().equals(stateOf("role", "params").get("receiver")), "Ada receiving help");
        // Receiving help switches to camera id 0, the back camera, and the state reports "back".
        await(() -> cameras().getActiveCamera().getOpenCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK
                && "back".equals(ada().get("camera_type")), "the back camera");
        camera = openCamera();
        assertEquals("Torch on", menuLabel(R.id.main_menu, ActionBarOptionsMenu.OptionAction.FLASHLIGHT.viewId));
        choose(R.id.main_menu, ActionBarOptionsMenu.OptionAction.FLASHLIGHT.viewId);
        Camera torchCamera = camera;
        // The torch is checked through the camera's flash mode.
        await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(torchCamera.getParameters().getFlashMode()), "the torch");
        assertEquals("Torch off", menuLabel(R.id.main_menu, ActionBarOptionsMenu.OptionAction.FLASHLIGHT.viewId));
        choose(R.id.camera_menu, CameraMenuItem.VIEW_SWAP.viewId);
        await(() -> cameras().getActiveCamera().getOpenCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT,
                "the front camera");
        // Once on the front camera, the flashlight entry is no longer in the main menu.
        assertFalse(inMenu(R.id.main_menu, ActionBarOptionsMenu.OptionAction.FLASHLIGHT.viewId));

        // freeze: the camera takes a picture, which goes up as the session's frozen image
        camera = openCamera();
        choose(R.id.camera_menu, CameraMenuItem.VIEW_FREEZE.viewId);
        Camera frozen = camera;
        // The shadow camera keeps the JPEG callback passed to takePicture in a private field; once
        // it is set, the picture has been requested.
        await(() -> ReflectionHelpers.getField(frozen, "mJpegCallback") != null, "the picture taken");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A small solid-colour JPEG is handed to the callback as the picture.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Camera.PictureCallback taken = ReflectionHelpers.getField(frozen, "mJpegCallback");
        // The callback runs on the looper of the camera manager's own thread.
        new Handler(((HandlerThread) ReflectionHelpers.getField(cameras(), "cameraThread")).getLooper())
                .post(() -> taken.onPictureTaken(jpeg.toByteArray(), frozen));
        // The upload is done when the photo_resource parameters show use_photo as 3.
        await(() -> Integer.valueOf(3).equals(stateOf("role", "params", "photo_resource").get("use_photo")),
                "the frozen image uploaded");
        Map<String, Object> photo = stateOf("role", "params", "photo_resource");
        assertEquals(1, photo.get("use_mode"));
        assertEquals(adaId(), photo.get("use_photo_initiator"));
        List<Resource> resources = (List<Resource>) result(HLGssVideoManager.getInstance().getResources());
        assertEquals("hl://resource/" + resources.get(0).getId(), photo.get("photo_uri"));
    }
}
