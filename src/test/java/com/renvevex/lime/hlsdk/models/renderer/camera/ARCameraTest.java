/*
 * Shows what ARCamera does when ARCore's install service cannot be bound. The camera reports
 * itself unsupported, and a following open, freeze and tear-down leave it closed, not frozen and
 * without a frame. The callback records no calls.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.ar.core.ArCoreApk;
import com.renvevex.lime.hlsdk.Peer;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.torvator.camera.HLCameraCallback;
import com.torvator.camera.HLCameraSetup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** K2: the AR camera on a phone without ARCore (no Google Play Services for AR, no ARCore native library). */
@RunWith(RobolectricTestRunner.class)
public class ARCameraTest {

    @Test
    public void k2_withoutArCoreThePhoneIsNotArCapableAndTheArCameraIsUnsupportedAndNeverOpens() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every call on the callback would be recorded here; the test ends expecting the list
        // empty.
        List<Object[]> heard = new CopyOnWriteArrayList<>();
        HLCameraCallback callback = Peer.recorder(HLCameraCallback.class, heard);
        HandlerThread cameraThread = new HandlerThread("camera");
        cameraThread.start();
        // Camera work goes to its own thread's handler, while the second handler targets the main
        // looper.
        ARCamera camera = new ARCamera(callback, new Handler(cameraThread.getLooper()), new Handler(Looper.getMainLooper()));

        // the camera manager's question, which needs the app's ARCore meta-data: without Google
        // Play Services for AR the phone is not AR-capable
        shadowOf(activity.getApplication()).declareActionUnbindable(
                "com.google.android.play.core.install.BIND_INSTALL_SERVICE");
        // Confirms that the unbindable install service already makes ARCore unavailable, before
        // ARCamera itself is tested.
        assertFalse(ArCoreApk.getInstance().checkAvailability(activity).isSupported());

        camera.setup(activity);
        assertFalse(camera.isSupported());
        camera.openCamera(new HLCameraSetup(HLCameraCallback.AR_CAMERA_ID, CallProfile.HDD));
        camera.freeze();
        camera.tearDown();
        // The sleep gives the camera thread time to work through its queue. Idling the main looper
        // then runs anything posted back before the state is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isCameraOpen());
        assertEquals(FrozenState.NOT_FROZEN, camera.getFrozenState());
        assertNull(camera.getCurrentFrame());
        assertEquals(List.of(), heard);
        // quitSafely stops the camera thread once messages already due have been handled.
        cameraThread.quitSafely();
    }
}
