package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;

import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLClientDelegate;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.squareup.picasso.PicassoProvider;
import com.symbol.zebrahud.ZebraHud;

import hudservice.HudServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import standin.FermataStandin;
import standin.GaldrStandin;
import standin.GssStandin;

/**
 * The app's start (README "Start"): what the managed app does to hold a call, on a phone that
 * Robolectric plays, against the servers' stand-ins on loopback; then the HUD shows a message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    /** The protocol libraries' connection log (java.util.logging) kept to warnings. */
    private static final Logger PROTOCOL_LOG = Logger.getLogger("com.renvevex");

    @Test
    public void start() throws Exception {
        PROTOCOL_LOG.setLevel(Level.WARNING);
        Application app = RuntimeEnvironment.getApplication();

        // What a phone has and Robolectric's lacks: an id, a back camera with a flash, a microphone,
        // the permissions granted, the content providers started and the in-call service bound as
        // Android binds it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH,
                PackageManager.FEATURE_MICROPHONE}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(PicassoProvider.class);
        DefaultInCallService inCallService = Robolectric.setupService(DefaultInCallService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DefaultInCallService.class),
                inCallService.onBind(new Intent(app, DefaultInCallService.class)));

        // The servers: Galdr and GSS on free ports, Fermata where the SDK's fixed host points
        // (the JVM's hosts file maps it to loopback; its https URL implies port 443).
        GaldrStandin galdr = new GaldrStandin();
        galdr.start();
        GssStandin gss = new GssStandin();
        gss.start();
        FermataStandin fermata = new FermataStandin();
        fermata.start(443);
        GssStandin.Session session = gss.createSession();
        String userToken = galdr.issueToken(60 * 60 * 1000);
        fermata.permissions.put(userToken, List.of("can_invite_contact", "screen_capture"));

        // The setting that points the SDK at this machine's Galdr server.
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "localhost");
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, galdr.getPort());

        HLClientDelegate delegate = new HLClientDelegate() {
            @Override
            public void onInviteThirdParticipant() {
                System.out.println("delegate: invite a third participant");
            }

            @Override
            public void onCallEnded(HLCall call, String reason) {
                System.out.println("delegate: call ended, " + reason);
            }

            @Override
            public void onScreenCaptured(HLCall call, Bitmap imageCaptured) {
                System.out.println("delegate: screen captured");
            }
        };
        HLClient.getInstance().setHLClientDelegate(delegate);

        Object[] result = new Object[1];
        HLClient.getInstance()
                .startCall(new HLCall(session.id, session.token, userToken, gss.getUrl(), "example-api-key",
                        "Ada", "", true, true), app)
                .then(callInfo -> result[0] = callInfo)
                .fail(error -> result[0] = error);
        await(() -> result[0] != null, "the call's result");
        System.out.println("startCall: " + result[0]);

        // The SDK started the in-call screen in a new task; Robolectric opens it. The first frame
        // shows the waiting overlay, which face to face fades once the session's state is applied.
        Intent inCall = shadowOf(app).getNextStartedActivity();
        ActivityController<InCallActivity> screen =
                Robolectric.buildActivity(InCallActivity.class, inCall).create().start().postCreate(null).visible();
        screenshot(screen.get(), "start-waiting.png");
        screen.resume().topActivityResumed(true);

        gss.addParticipant(session, "Bob", "device-bob");
        HLGssVideoManager video = HLGssVideoManager.getInstance();
        await(() -> video.getParticipants().size() == 2
                && !video.getLocalParticipant().getOpenTokStreamId().isEmpty(), "Bob and Ada's video");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(screen.get(), "start-call.png");

        // The HUD: the HUD service app answers on a Zebra device; the SDK shows a message on it.
        ShadowBuild.setBrand("Zebra");
        HudServiceStandIn hudService = Robolectric.setupService(HudServiceStandIn.class);
        ComponentName hudName = new ComponentName("com.quavirix.hudservice", HudServiceStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(hudName);
        shadowOf(app.getPackageManager()).addIntentFilterForService(hudName, new IntentFilter(HudServiceStandIn.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(hudName,
                hudService.onBind(new Intent(HudServiceStandIn.ACTION)));
        ZebraHud hud = new ZebraHud();
        hud.init(app);
        hud.attachToContext(screen.get(), new ZebraHud.EventListener() {
            @Override
            public void onConnected(Boolean isConnected) {
                System.out.println("HUD connected: " + isConnected);
            }

            @Override
            public void onImageUpdated(byte[] image) {
            }

            @Override
            public void onCameraImage(Bitmap bitmap) {
            }

            @Override
            public void onCameraImageRawJpeg(byte[] jpeg) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        byte[] jpeg = hud.showMessage("In call", "with Bob");
        save(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), "start-hud.png");
        hud.detachFromContext(screen.get(), false);
        hud.deinit(app);

        HLClient.getInstance().stopCurrentCall();
        screen.pause().stop().destroy();
        galdr.stop();
        gss.stop();
        fermata.stop();
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The screen as drawn in software, a PNG under target/. */
    private static void screenshot(Activity activity, String name) throws Exception {
        android.view.View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
