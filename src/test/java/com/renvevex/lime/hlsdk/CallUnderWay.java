package com.renvevex.lime.hlsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLClientDelegate;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import standin.FermataStandin;
import standin.GaldrStandin;
import standin.GssStandin;

/**
 * Base of the tests that need a call under way, as the start (example/StartExample) holds one, on
 * the start's phone (360x640 dp at xhdpi). Before each test the phone that Robolectric plays gets
 * what a phone has (a device id, a back camera with a flash, a microphone, the permissions,
 * Picasso's provider, the in-call service bound), the Galdr, GSS and Fermata stand-ins start on
 * loopback (Fermata on port 443, the host of the SDK's Environment mapped to loopback by the tests'
 * JVM hosts file) and the SDK is pointed at them. After it the call ends, the screen is destroyed,
 * the stand-ins stop and the SDK's singletons and the default EventBus are dropped, so the next
 * test starts from a fresh SDK.
 *
 * <pre>
 * callUnderWay()        all of the below: a call started, its screen open and Bob joined
 * startCall()           HLClient.startCall for the stand-in session (user "Ada"): its promise
 * openInCallScreen()    builds and resumes the InCallActivity that the SDK started
 * join("Bob")           a second participant joins the session; waits until the SDK shows it
 * peer("Carol")         another participant joins on a GSS connection of its own (a {@link Peer})
 * settle(promise)       waits for a promise: its result, or its failure
 * await(deferred)       waits for a deferred: its result, or its failure; result(deferred) fails on a failure
 * await(condition, ..)  runs the main looper until condition holds
 * settled()             waits until Ada's screen is up to date with the session, before a menu opens
 * tap(view), press(view) a user's tap on a shown, clickable view (then the screen settles, or not)
 * </pre>
 * {@link #delegate} is the app's HLClientDelegate and records what it hears. The peers leave after the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class CallUnderWay {
    protected Application app;
    protected GaldrStandin galdr;
    protected GssStandin gss;
    protected FermataStandin fermata;
    protected GssStandin.Session session;
    /** Ada's Galdr auth token, valid for an hour; Fermata grants it {@link #PERMISSIONS}. */
    protected String userToken;
    protected DefaultInCallService inCallService;
    protected ActivityController<InCallActivity> screen;
    protected final Delegate delegate = new Delegate();
    protected final List<Peer> peers = new CopyOnWriteArrayList<>();

    protected static final List<String> PERMISSIONS = List.of("can_invite_contact", "screen_capture");

    /** The app's delegate: what each callback was called with. */
    public static class Delegate implements HLClientDelegate {
        public final List<String> endings = new CopyOnWriteArrayList<>();
        public final List<Bitmap> captures = new CopyOnWriteArrayList<>();
        public int invites;

        @Override
        public void onInviteThirdParticipant() {
            invites++;
        }

        @Override
        public void onCallEnded(HLCall call, String reason) {
            endings.add(reason);
        }

        @Override
        public void onScreenCaptured(HLCall call, Bitmap imageCaptured) {
            captures.add(imageCaptured);
        }
    }

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-ada");
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_MICROPHONE}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(PicassoProvider.class);
        inCallService = Robolectric.setupService(DefaultInCallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DefaultInCallService.class),
                inCallService.onBind(new Intent(app, DefaultInCallService.class)));

        galdr = new GaldrStandin();
        galdr.start();
        gss = new GssStandin();
        gss.start();
        fermata = new FermataStandin();
        fermata.start(443);
        session = gss.createSession();
        userToken = galdr.issueToken(60 * 60 * 1000);
        fermata.permissions.put(userToken, PERMISSIONS);
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "localhost");
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, galdr.getPort());
        HLClient.getInstance().setHLClientDelegate(delegate);
    }

    @After
    public void endCall() {
        for (Peer peer : peers) {
            peer.leave();
        }
        HLClient.getInstance().stopCurrentCall();
        if (screen != null && !screen.get().isDestroyed()) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        galdr.stop();
        gss.stop();
        fermata.stop();
        for (Class<?> singleton : new Class<?>[] {HLClient.class, HLGssVideoManager.class, ThemeManager.class,
                Foreground.class, TelestrationManager.class, BufferManager.class, RenderModel.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // HLClient installs a new default bus (with its index) when it is made again
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    protected HLCall newCall(String userToken) {
        return new HLCall(session.id, session.token, userToken, gss.getUrl(), "api-key", "Ada", "", true, true);
    }

    protected Promise startCall() {
        return HLClient.getInstance().startCall(newCall(userToken), app);
    }

    /** Takes the activity that the SDK started (in a new task) and runs it up to resumed. */
    protected InCallActivity openInCallScreen() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null, "the in-call screen");
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** A participant without a connection of its own joins the session, as seen by the SDK. */
    protected GssStandin.Participant join(String name) throws Exception {
        int before = HLGssVideoManager.getInstance().getParticipants().size();
        GssStandin.Participant participant = gss.addParticipant(session, name, "device-" + name);
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() > before, name + " joining");
        return participant;
    }

    /** Another participant's device, which leaves after the test. */
    protected Peer peer() {
        Peer peer = new Peer();
        peers.add(peer);
        return peer;
    }

    /** Another participant on a GSS connection of its own (the device "device-" + name), joined under that name. */
    protected Peer peer(String name) throws Exception {
        return peer().connect(gss, session, "device-" + name).join(name);
    }

    protected InCallActivity callUnderWay() throws Exception {
        settle(startCall());
        InCallActivity activity = openInCallScreen();
        join("Bob");
        return activity;
    }

    /**
     * Waits until Ada's stream is in the session's state and her SDK has taken in every change of
     * the state, then lets the screen settle: a change of the state, a stream or a participant
     * closes the menu open at that moment, as it would under a user's finger.
     */
    protected void settled() throws InterruptedException {
        await(() -> {
            HLGssVideoManager video = HLGssVideoManager.getInstance();
            String stream = video.getLocalParticipant() == null ? null : video.getLocalParticipant().getOpenTokStreamId();
            return stream != null && !stream.isEmpty() && video.stateChangeQueue != null
                    && ReflectionHelpers.getField(video.stateChangeQueue, "revision").equals(
                            ReflectionHelpers.getField(session, "revision"));
        }, "Ada's screen up to date");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected static String adaId() {
        return HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId();
    }

    /** The node of the session's state at that path. */
    protected Map<String, Object> stateOf(String... path) {
        Object node = session.getState();
        for (String key : path) {
            node = ((Map<?, ?>) node).get(key);
        }
        return (Map<String, Object>) node;
    }

    /** The first view under root, root included, that matches. */
    protected static View find(View root, Predicate<View> matches) {
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view as a finger does: only a shown, clickable one; then the screen settles. */
    protected static void tap(View view) {
        press(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A tap, the screen caught at once. */
    protected static void press(View view) {
        assertNotNull(view);
        assertTrue(view + " shown", view.isShown());
        assertTrue(view + " clickable", view.isClickable());
        view.performClick();
    }

    /** The popout menu on the screen. */
    protected View popout() {
        return screen.get().findViewById(R.id.popout_menu_view_group);
    }

    /** The promise's result, or its failure. */
    protected static Object settle(Promise promise) throws InterruptedException {
        Object[] outcome = new Object[1];
        promise.then(result -> outcome[0] = result).fail(failure -> outcome[0] = failure);
        await(() -> outcome[0] != null, "the promise settled");
        return outcome[0];
    }

    /** The deferred's result, or its failure. */
    public static Object await(Deferred deferred) throws InterruptedException {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        deferred.addBlocks(value -> outcome.complete(value), error -> outcome.complete(error));
        await(outcome::isDone, "the reply");
        return outcome.getNow(null);
    }

    /** The deferred's result; its failure fails the test. */
    public static Object result(Deferred deferred) throws Exception {
        Object outcome = await(deferred);
        if (outcome instanceof Throwable) {
            throw new ExecutionException((Throwable) outcome);
        }
        return outcome;
    }

    /** The future's value, once it is done. */
    public static <T> T await(Future<T> future) throws Exception {
        await(future::isDone, "the reply");
        return future.get();
    }

    /** Runs the main looper with its clock running, 60 ms a turn, until condition holds. */
    protected static void awaitPlaying(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(20);
        }
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
