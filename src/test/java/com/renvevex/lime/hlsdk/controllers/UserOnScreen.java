package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * A call under way driven as its user drives the screen: taps on the action bar and its popout
 * menus, strokes on the input frame, time passing for the screen's animations and timers. Bob can
 * be a {@link Peer} with a GSS connection of his own, so that he acts and observes.
 */
public abstract class UserOnScreen extends CallUnderWay {
    protected InCallActivity screenActivity;

    /** The app's own file provider, which the system would start from the manifest; it keeps no earlier test's folders. */
    @Before
    public void startFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".hl.fileprovider";
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** The call started and its screen open, with Bob joined on a connection of his own. */
    protected Peer callWithBob() throws Exception {
        settle(startCall());
        screenActivity = openInCallScreen();
        Peer bob = peer("Bob");
        await(() -> HLGssVideoManager.getInstance().getParticipantFromId(bob.id()) != null, "Bob joining");
        pass(1000);
        return bob;
    }

    protected InCallActivity screen() throws Exception {
        screenActivity = callUnderWay();
        pass(1000);
        return screenActivity;
    }

    /** Lets time pass on the screen (its animations, delayed posts) and for the replies from loopback. */
    protected static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    protected CameraManager cameras() {
        return ReflectionHelpers.getField(screen.get(), "cameraHandler");
    }

    /** The android.hardware.Camera that the active HLCamera holds open. */
    protected Camera openCamera() throws InterruptedException {
        await(() -> cameras().getActiveCamera().isCameraOpen()
                && ReflectionHelpers.getField(cameras().getActiveCamera(), "camera") != null, "an open camera");
        return ReflectionHelpers.getField(cameras().getActiveCamera(), "camera");
    }

    protected void tap(int viewId) throws InterruptedException {
        press(screenActivity.findViewById(viewId));
        pass(300);
    }

    /** Opens the action bar item's popout menu and taps its entry. */
    protected void choose(int actionBarItem, int entryViewId) throws InterruptedException {
        settled();
        tap(actionBarItem);
        tapEntry(entryViewId);
    }

    /** Taps an entry of the popout menu on screen: one that a finger can hit, as wide and high as its 24 dp icon at least. */
    protected void tapEntry(int entryViewId) throws InterruptedException {
        View entry = popout().findViewById(entryViewId);
        assertNotNull("no such entry in the menu", entry);
        float icon = 24 * entry.getResources().getDisplayMetrics().density;
        assertTrue(entry + " too small for a finger", entry.getWidth() >= icon && entry.getHeight() >= icon);
        press(entry);
        pass(300);
    }

    /** Whether the action bar item is shown and its popout menu holds the entry. */
    protected boolean inMenu(int actionBarItem, int entryViewId) throws InterruptedException {
        settled();
        if (!screenActivity.findViewById(actionBarItem).isShown()) {
            return false;
        }
        tap(actionBarItem);
        boolean shown = popout().findViewById(entryViewId) != null;
        tap(actionBarItem);
        return shown;
    }

    /** One finger drawn across the input frame, a point every 350 ms: slowly enough to draw rather than tap. */
    protected void stroke(float... xy) throws InterruptedException {
        View input = screenActivity.findViewById(R.id.input_frame);
        long down = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            input.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    xy[i], xy[i + 1], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        input.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        pass(1000);
    }
}
