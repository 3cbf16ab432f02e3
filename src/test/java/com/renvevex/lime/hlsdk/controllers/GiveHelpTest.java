package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.views.actionbar.CameraActionBar.CameraMenuItem;
import com.renvevex.lime.hlsdk.views.actionbar.ModeMenuView.ModeOption;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** S4 as the helper: the lighting check of the helper's camera, give help on photo from the gallery and the camera. */
public class GiveHelpTest extends UserOnScreen {

    /** A photo as a gallery or camera app leaves it (written by the JVM: Robolectric's Bitmap writes no JPEG). */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private Map<String, Object> photo() {
        return stateOf("role", "params", "photo_resource");
    }

    /** Give help on photo, then the image source picked in the dialog; its request to the other app. */
    private ShadowActivity.IntentForResult pickSource(int item) throws InterruptedException {
        choose(R.id.camera_menu, CameraMenuItem.VIEW_GHOP.viewId);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = sources.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, item, item);
        pass(300);
        return shadowOf(screenActivity).getNextStartedActivityForResult();
    }

    /** Bob, receiving help, takes the photo as a receiver does: claims it, fetches it, shows it. */
    private byte[] bobShowsThePhoto(Peer bob) throws Exception {
        await(() -> Integer.valueOf(2).equals(photo().get("use_photo")), "the photo uploaded");
        String uri = (String) photo().get("photo_uri");
        bob.update("role/params/photo_resource/use_photo", StateOperation.UPDATE, 3);
        byte[] jpeg = bob.resource(uri.substring(uri.lastIndexOf('/') + 1)).readAllBytes();
        bob.update("role/params/photo_resource/use_photo", StateOperation.UPDATE, 4);
        await(() -> Integer.valueOf(5).equals(photo().get("use_photo")), "the photo shown");
        return jpeg;
    }

    /** Waits for the photo of that size in the ring the screen draws photos from. */
    private static void awaitPhotoShown(int width, int height) throws InterruptedException {
        await(() -> {
            BufferHandle shown = BufferManager.getInstance().getArgbRing().getReadBuffer(0);
            boolean sized = shown != null && shown.getBuffer().getWidth() == width
                    && shown.getBuffer().getHeight() == height;
            if (shown != null) {
                shown.release();
            }
            return sized;
        }, "the photo on the screen");
    }

    @Test
    public void s4_theHelpersLightingCheckThenGiveHelpOnPhotoFromTheGalleryAndFromTheCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Peer bob = callWithBob();

        // giving help: the camera is off while it checks the lighting on ten frames; a dark
        // background (Robolectric's JPEG decoder gives black pixels) turns it back on
        choose(R.id.mode_menu, ModeOption.GIVE_HELP.viewId);
        await(() -> adaId().equals(stateOf("role", "params").get("helper")), "Ada giving help");
        await(() -> cameras().getActiveCamera().getOpenCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK,
                "the back camera");
        Camera camera = openCamera();
        await(() -> Boolean.FALSE.equals(stateOf("participants", adaId()).get("camera_on")), "the camera off");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        await(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return Boolean.TRUE.equals(stateOf("participants", adaId()).get("camera_on"));
        }, "the camera on after the check");

        // the other camera is checked again; lit frames (judged by the analyzer itself here) ask
        // whether to send the receiver's video only, and that answer leaves the camera off
        choose(R.id.camera_menu, CameraMenuItem.VIEW_SWAP.viewId);
        await(() -> Boolean.FALSE.equals(stateOf("participants", adaId()).get("camera_on")), "the second check");
        Bitmap lit = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        lit.eraseColor(0xffc0c0c0);
        LightingAnalyzerThread analyzer = ReflectionHelpers.getField(
                ReflectionHelpers.getField(cameras(), "cameraCheckManager"), "imageProcessor");
        await(() -> {
            if (!analyzer.isBusy()) {
                analyzer.analyze(lit);
            }
            return screenActivity.getSupportFragmentManager().findFragmentByTag("automatic_giver_camera") != null;
        }, "the lighting question");
        DialogFragment question = (DialogFragment) screenActivity.getSupportFragmentManager()
                .findFragmentByTag("automatic_giver_camera");
        tap(question.getDialog().findViewById(R.id.receiver_only_container));
        pass(500);
        assertNull(screenActivity.getSupportFragmentManager().findFragmentByTag("automatic_giver_camera"));
        assertEquals(false, stateOf("participants", adaId()).get("camera_on"));

        // a photo from the gallery
        ShadowActivity.IntentForResult gallery = pickSource(0);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        File galleryFile = new File(app.getFilesDir(), "gallery.jpg");
        writeJpeg(galleryFile, 80, 60);
        shadowOf(screenActivity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(galleryFile)));
        await(() -> Integer.valueOf(2).equals(photo().get("use_mode")), "give help on photo");
        assertEquals(adaId(), photo().get("use_photo_initiator"));
        byte[] fetched = bobShowsThePhoto(bob);
        assertEquals(80, BitmapFactory.decodeByteArray(fetched, 0, fetched.length).getWidth());
        awaitPhotoShown(80, 60);
        StateRenderData rendered = HLGssVideoManager.getInstance().getStateRenderData();
        assertTrue(rendered.isPhotoMode());
        assertEquals(adaId(), rendered.getHelper().getId());
        assertEquals(bob.id(), rendered.getReceiver().getId());

        // a photo from the camera app, into the file the screen named
        ShadowActivity.IntentForResult capture = pickSource(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(BitmapUtils.getInstance().getTempImageFile(app).getName(),
                ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        writeJpeg(BitmapUtils.getInstance().getTempImageFile(app), 64, 48);
        shadowOf(screenActivity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        bobShowsThePhoto(bob);
        awaitPhotoShown(64, 48);
    }
}
