/*
 * Exercises ZebraHud against HudServiceStandIn, which plugIn registers with the package manager
 * and binds, so the SDK's bind reaches it. Most tests call connect, which runs init, then
 * attachToContext, then a looper idle, before driving one area: connection and USB broadcasts,
 * brand refusal, drawn screens, display settings, camera, microphone, IMU, archiving and casting,
 * and JIM parsing. Events records each listener callback in a list, so assertions can read the
 * latest one or count them. Some tests reach into Hud's statics by reflection, because the SDK
 * keeps its brand check, mode and active view there across tests.
 */
package com.symbol.zebrahud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import hudservice.HudServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mono.com.symbol.zebrahud.ZebraHud_EventListenerImplementor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** H1-H7: the HUD SDK through ZebraHud, bound to the HUD service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZebraHudTest {
    /**
     * Broadcast actions the SDK reacts to; tests send them by hand to plug and unplug the HUD.
     */
    private static final String USB_CONNECTED = "com.quavirix.usbservice.USB_CONNECTED";
    private static final String USB_DISCONNECTED = "com.quavirix.usbservice.USB_DISCONNECTED";

    private Application app;
    private Activity activity;
    private HudServiceStandIn hudService;
    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh ZebraHud and
     * Events.
     */
    private final ZebraHud zebraHud = new ZebraHud();
    private final Events events = new Events();

    /**
     * Callbacks are appended in arrival order, so the last element of connected is the current
     * state and images holds each screen in the order it was sent.
     */
    static class Events implements ZebraHud.EventListener {
        final List<Boolean> connected = new ArrayList<>();
        final List<byte[]> images = new ArrayList<>();
        final List<Bitmap> cameraImages = new ArrayList<>();
        final List<byte[]> cameraJpegs = new ArrayList<>();

        @Override
        public void onConnected(Boolean isConnected) {
            connected.add(isConnected);
        }

        @Override
        public void onImageUpdated(byte[] image) {
            images.add(image);
        }

        @Override
        public void onCameraImage(Bitmap bitmap) {
            cameraImages.add(bitmap);
        }

        @Override
        public void onCameraImageRawJpeg(byte[] jpeg) {
            cameraJpegs.add(jpeg);
        }
    }

    @Before
    public void setUp() {
        // Set before any connect, because init checks the device brand.
        ShadowBuild.setBrand("Zebra");
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        hudService = plugIn(app);
    }

    /** The HUD service app installed and bound as Android binds it: its stand-in. */
    public static HudServiceStandIn plugIn(Application app) {
        // setupService runs the service through its creation lifecycle, so its onBind can hand out
        // a working binder.
        HudServiceStandIn hudService = Robolectric.setupService(HudServiceStandIn.class);
        ComponentName name = new ComponentName("com.quavirix.hudservice", HudServiceStandIn.class.getName());
        Intent bind = new Intent(HudServiceStandIn.ACTION);
        // The component and an intent filter for ACTION let the SDK's lookup of the service
        // through the package manager resolve.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(HudServiceStandIn.ACTION));
        // Robolectric does not bind services on its own; this maps the bind intent, with the
        // component set, to the binder that onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(name), name,
                hudService.onBind(bind));
        return hudService;
    }

    /**
     * init must come before attach, and idleFor(0) runs the tasks already queued on the main
     * looper, so binding and the first onConnected land before any assertion.
     */
    private void connect() {
        zebraHud.init(app);
        zebraHud.attachToContext(activity, events);
        idleFor(0);
    }

    /**
     * Moves the main looper's clock forward by ms and runs each task due by then; 0 runs only the
     * tasks already due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * inJustDecodeBounds reads only the width and height; the assertion also requires the JPEG
     * start-of-image marker 0xFF 0xD8 in the first two bytes.
     */
    private static BitmapFactory.Options jpegSize(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {jpeg[0], jpeg[1]});
        return options;
    }

    private static void assertHudSized(byte[] jpeg) {
        BitmapFactory.Options size = jpegSize(jpeg);
        assertEquals(HudServiceStandIn.DISPLAY_WIDTH, size.outWidth);
        assertEquals(HudServiceStandIn.DISPLAY_HEIGHT, size.outHeight);
    }

    /**
     * A pixel counts when each of red, green and blue is within 40 of the colour, which absorbs
     * JPEG compression error; for that reason callers ask for about 90% of an area rather than all
     * of it.
     */
    private static int pixelsOf(byte[] jpeg, int color) {
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Looks only at direct children and returns the first instance of type, or null when there is
     * none.
     */
    private static <T extends View> T find(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    /** The view's edges sit at these percents of its parent's width and height. */
    private static void assertLaidOutIn(View view, int left, int top, int right, int bottom) {
        View parent = (View) view.getParent();
        // The tolerance of 1 pixel covers rounding; for example, left 5 on a 640-wide parent
        // expects 32.
        assertEquals(parent.getWidth() * left / 100f, view.getLeft(), 1);
        assertEquals(parent.getHeight() * top / 100f, view.getTop(), 1);
        assertEquals(parent.getWidth() * right / 100f, view.getRight(), 1);
        assertEquals(parent.getHeight() * bottom / 100f, view.getBottom(), 1);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * A single callback registers on attach. The false and true events follow the broadcasts, with
     * the service flag set to match each one. After detach and deinit, no events arrive and no
     * callbacks remain registered.
     */
    @Test
    public void h1_sessionConnectsFollowsTheUsbBroadcastsAndDetaches() {
        connect();
        assertTrue(zebraHud.isConnected());
        assertEquals(Boolean.TRUE, events.connected.get(events.connected.size() - 1));
        assertEquals(1, hudService.callbacks.size());

        hudService.connected = false;
        app.sendBroadcast(new Intent(USB_DISCONNECTED));
        idleFor(0);
        assertEquals(Boolean.FALSE, events.connected.get(events.connected.size() - 1));
        hudService.connected = true;
        app.sendBroadcast(new Intent(USB_CONNECTED));
        idleFor(0);
        assertEquals(Boolean.TRUE, events.connected.get(events.connected.size() - 1));

        zebraHud.detachFromContext(activity, false);
        zebraHud.deinit(app);
        // The count is taken before the last broadcast; an unchanged size shows that the receiver
        // was unregistered.
        int heard = events.connected.size();
        app.sendBroadcast(new Intent(USB_DISCONNECTED));
        idleFor(0);
        assertEquals(heard, events.connected.size());
        assertTrue(hudService.callbacks.isEmpty());
    }

    /**
     * This listener forwards onConnected to a native method that nothing binds here, so the idle
     * that delivers the event throws UnsatisfiedLinkError naming n_onConnected.
     */
    @Test
    public void m1_theManagedAppsListenerHearsTheConnectionThroughItsNative() {
        zebraHud.init(app);
        zebraHud.attachToContext(activity, new ZebraHud_EventListenerImplementor());

        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, () -> idleFor(0));
        assertTrue(error.getMessage().contains("n_onConnected"));
        zebraHud.detachFromContext(activity, false);
        zebraHud.deinit(app);
    }

    /**
     * With allowed reset and another brand reported, init refuses: nothing registers with the
     * service, showMessage returns null and no screen is sent.
     */
    @Test
    public void h1_initRefusesADeviceOfAnotherBrand() {
        // a new process has seen no allowed brand yet
        ReflectionHelpers.setStaticField(Hud.class, "allowed", false);
        ShadowBuild.setBrand("Motorola");

        connect();

        assertTrue(hudService.callbacks.isEmpty());
        assertNull(zebraHud.showMessage("Not", "shown"));
        assertNull(hudService.screenJpeg);
        zebraHud.detachFromContext(activity, true);
        zebraHud.deinit(app);
    }

    /**
     * Each show call returns the JPEG it sent, sized to the HUD display, and the service keeps the
     * last one in screenJpeg; a show also turns the display on.
     */
    @Test
    public void h2_messageImageAndJimReachTheHudAsJpegsOfItsSize() {
        connect();

        byte[] message = zebraHud.showMessage("Call", "from Alice");
        assertHudSized(message);
        assertHudSized(hudService.screenJpeg);
        assertTrue(hudService.displayOn);

        byte[] image = zebraHud.showImage(solid(60, 40, Color.RED));
        // At least 90% of the 60x40 image, that is 2160 pixels, must survive scaling and
        // compression as red.
        assertTrue(pixelsOf(image, Color.RED) >= 60 * 40 * 9 / 10);
        assertTrue(pixelsOf(hudService.screenJpeg, Color.RED) >= 60 * 40 * 9 / 10);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(50, 30, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each widget's position is left, top, width and height in percent, so the text at
        // [5,5,40,20] spans 5 to 45 across and 5 to 25 down, as checked below.
        String jim = "{\"showFrame\":true,\"frameColor\":\"#202020\",\"widgets\":["
                + "{\"type\":\"TEXT\",\"data\":\"Alice\",\"position\":[5,5,40,20],\"colorBack\":\"#00ff00\",\"bold\":true},"
                + "{\"type\":\"IMAGE\",\"data\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
                + "\",\"position\":[55,50,40,40],\"imageScale\":\"FIT_XY\"}]}";
        // Cleared so that the checks after showJim prove the call sent a new screen.
        hudService.screenJpeg = null;
        byte[] screen = zebraHud.showJim(jim);
        assertHudSized(screen);
        // each widget is laid out in its box (percent of the JIM's layout) and drawn
        View frame = ReflectionHelpers.<WeakReference<View>>getStaticField(Hud.class, "activeView").get();
        ViewGroup constraint = frame.findViewById(R.id.constraint);
        assertLaidOutIn(find(constraint, TextView.class), 5, 5, 45, 25);
        assertLaidOutIn(find(constraint, ImageView.class), 55, 50, 95, 90);
        // Half of the text box's area on a 640x400 screen: 256 * 80 / 2 = 10240 green pixels; the
        // half leaves room for the text drawn over the background.
        assertTrue(pixelsOf(screen, Color.GREEN) >= 640 * 40 / 100 * 400 * 20 / 100 / 2);
        assertTrue(pixelsOf(screen, Color.BLUE) >= 50 * 30 * 9 / 10);
        assertTrue(pixelsOf(hudService.screenJpeg, Color.BLUE) >= 50 * 30 * 9 / 10);

        hudService.screenJpeg = null;
        // A JIM that does not parse returns null and sends nothing.
        assertNull(zebraHud.showJim("not a JIM"));
        assertNull(hudService.screenJpeg);

        idleFor(0);
        // Three images reached onImageUpdated once the looper ran: the message, the image and the
        // JIM; the failed JIM added none.
        assertEquals(3, events.images.size());
        assertArrayEquals(screen, events.images.get(2));
    }

    /**
     * Brightness maps a percent to a service level and reads back a different percent: 60 gives
     * level 2 and reads 75, while 10 gives level 0 and reads 25.
     */
    @Test
    public void h3_displaySettingsChangeAndReadBack() {
        connect();

        zebraHud.setBrightness(60);
        assertEquals(2, hudService.brightnessLevel);
        assertEquals(75, zebraHud.getBrightness());
        zebraHud.setBrightness(10);
        assertEquals(0, hudService.brightnessLevel);
        assertEquals(25, zebraHud.getBrightness());

        zebraHud.showMessage("Scale", null);
        hudService.screenJpeg = null;
        // 82 is stored as 85, and changing the scale sends the last shown screen again, which is
        // why screenJpeg is set again.
        zebraHud.setScale(82);
        assertEquals(85, zebraHud.getScale());
        assertHudSized(hudService.screenJpeg);

        zebraHud.setDisplayOn(false);
        assertFalse(hudService.displayOn);
        assertFalse(zebraHud.isDisplayOn());
        // Showing a message turns a display that was switched off back on.
        zebraHud.showMessage("Wake", "up");
        assertTrue(hudService.displayOn);
        assertTrue(zebraHud.isDisplayOn());

        // getDeviceInfo returns JSON whose model and display size match what the service reports.
        JsonObject info = JsonParser.parseString(zebraHud.getDeviceInfo()).getAsJsonObject();
        assertEquals("HUD stand-in", info.get("modelName").getAsString());
        assertEquals(HudServiceStandIn.DISPLAY_WIDTH, info.get("displayWidth").getAsInt());
        assertEquals(HudServiceStandIn.DISPLAY_HEIGHT, info.get("displayHeight").getAsInt());
    }

    /**
     * The 720p framerate starts at 15, and a value that is set reaches the service. Frames arrive
     * at 1280x720 while capture runs and stop after stopCameraCapture; a further idle that adds
     * none shows this.
     */
    @Test
    public void h4_cameraDeliversBitmapsAndRawJpegsAndTakesItsSettings() {
        connect();
        assertEquals(15, hudService.camera720pFramerate);
        assertEquals(15, zebraHud.getCamera720pFramerate());
        zebraHud.setCamera720pFramerate(20);
        assertEquals(20, hudService.camera720pFramerate);
        assertEquals(20, zebraHud.getCamera720pFramerate());

        zebraHud.startCameraCapture();
        assertTrue(zebraHud.getCameraEnabled());
        idleFor(200);
        zebraHud.stopCameraCapture();
        int frames = events.cameraImages.size();
        assertTrue(frames >= 2);
        assertEquals(1280, events.cameraImages.get(0).getWidth());
        assertEquals(720, events.cameraImages.get(0).getHeight());
        idleFor(200);
        assertEquals(frames, events.cameraImages.size());

        // There are three resolutions ordered 640, 1280 and 1920 wide. After choosing the 640 one
        // (480 high), zoom reads 0 although 3 was accepted, and a zoom of 5 is rejected.
        List<ZebraHud.HudCameraResolution> all = zebraHud.getCameraAllResolutions();
        assertEquals(3, all.size());
        assertEquals(640, all.get(0).width);
        assertEquals(1280, all.get(1).width);
        assertEquals(1920, all.get(2).width);
        assertTrue(zebraHud.setCameraZoom(3));
        assertTrue(zebraHud.setCameraCurrentResolution(all.get(0)));
        assertEquals(480, zebraHud.getCameraCurrentResolution().height);
        assertEquals(0, zebraHud.getCameraZoom());
        assertFalse(zebraHud.setCameraZoom(5));

        // Raw capture goes to onCameraImageRawJpeg at the chosen 640 width and leaves the bitmap
        // count unchanged.
        zebraHud.startCameraCaptureRawJpeg();
        idleFor(100);
        zebraHud.stopCameraCapture();
        assertFalse(events.cameraJpegs.isEmpty());
        assertEquals(640, jpegSize(events.cameraJpegs.get(0)).outWidth);
        assertEquals(frames, events.cameraImages.size());
    }

    @Test
    public void h5_microphoneToggles() {
        connect();
        zebraHud.setMicrophoneEnabled(true);
        assertTrue(hudService.microphoneEnabled);
        assertTrue(zebraHud.getMicrophoneEnabled());
        zebraHud.setMicrophoneEnabled(false);
        assertFalse(hudService.microphoneEnabled);
        assertFalse(zebraHud.getMicrophoneEnabled());
    }

    /**
     * Samples reach the listener through the looper, and 100 ms yields at least four. The first
     * sample's a has 9.81 as its third value, and its q has four values.
     */
    @Test
    public void h6_imuSamplesReachTheListenerUntilStopped() {
        connect();
        List<ImuData> samples = new ArrayList<>();
        zebraHud.startImu(samples::add);
        idleFor(100);
        assertTrue(zebraHud.getImuStatus());
        idleFor(0);
        assertTrue(samples.size() >= 4);
        assertEquals(9.81, samples.get(0).getA().get(2), 1e-9);
        assertEquals(4, samples.get(0).getQ().size());

        // After stopImu, a further 100 ms adds no samples, and the service reports its IMU off.
        zebraHud.stopImu();
        int count = samples.size();
        idleFor(100);
        assertEquals(count, samples.size());
        assertFalse(hudService.imuOn);
        assertFalse(zebraHud.getImuStatus());
    }

    /**
     * The hud folder under the home directory must exist, and hudcast.json must give a uid and a
     * url. A shown image is then saved once as a timestamped JPEG with an EXIF description and
     * posted as multipart form data with a UID header.
     */
    @Test
    public void h7_newImagesAreArchivedUnderHomeHudAndCastToTheConfiguredUrl() throws Exception {
        File home = FileUtil.INSTANCE.getHomeDirectory(app);
        File archive = new File(home, "hud");
        assertTrue(archive.mkdirs());
        CountDownLatch cast = new CountDownLatch(1);
        List<String> received = new ArrayList<>();
        // Port 0 lets the system pick a free loopback port; the handler records the UID header and
        // the body, answers 200 with no body and releases the latch.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cast", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("UID"));
            // ISO-8859-1 maps each byte to one char, so the JPEG's binary start can be compared as
            // text.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            cast.countDown();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/cast";
            Files.writeString(new File(home, "hudcast.json").toPath(), "{\"uid\":\"hud-7\",\"url\":\"" + url + "\"}");
            connect();
            zebraHud.onResume(activity, events);

            Bitmap green = solid(64, 32, Color.GREEN);
            // Showing the same bitmap twice leaves a single archived file, so an unchanged image
            // is not saved again.
            zebraHud.showImage(green);
            zebraHud.showImage(green);

            File[] saved = archive.listFiles();
            assertEquals(1, saved.length);
            // The expected name is eight digits, T, six digits, a dot, three digits, then .jpg.
            assertTrue(saved[0].getName().matches("\\d{8}T\\d{6}\\.\\d{3}\\.jpg"));
            assertEquals("Zebra HUD screen capture",
                    new ExifInterface(saved[0]).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
            // The handler runs on the HTTP server's own thread, so the latch waits up to 10
            // seconds for the upload to arrive.
            assertTrue(cast.await(10, TimeUnit.SECONDS));
            assertEquals("hud-7", received.get(0));
            // The body opens with the ***** boundary, then a photo part named after the archived
            // file, then the JPEG start-of-image bytes.
            assertTrue(received.get(1).startsWith("--*****\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                    + saved[0].getName() + "\"\r\n\r\n\u00ff\u00d8"));
            assertTrue(received.get(1).endsWith("\r\n--*****--\r\n"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * createScreenData merges a base screen, so showFrame comes from the base. Widgets are ordered
     * by sort and the invisible one is dropped. Widgets with the same edges share guidelines: the
     * centred widget at 50,50 sized 20x10 covers the same box as the one at 40,45 sized 20x10, so
     * both use guideline indexes 0 to 3. The full-screen widget uses none, shown as -1.
     */
    @Test
    public void jimWidgetsShareGuidelinesAndHiddenOnesAreDropped() {
        ScreenData base = ScreenDataKt.createScreenData("{\"showFrame\":true}", null);
        ScreenData screen = ScreenDataKt.createScreenData("{\"widgets\":["
                + "{\"sort\":2,\"data\":\"by edges\",\"position\":[40,45,20,10]},"
                + "{\"sort\":3,\"visible\":false,\"data\":\"hidden\",\"position\":[5,5,5,5]},"
                + "{\"sort\":1,\"data\":\"by centre\",\"positionPoint\":[50,50,20,10]},"
                + "{\"sort\":4,\"data\":\"whole screen\",\"position\":[0,0,100,100]}]}", base);

        assertEquals(Boolean.TRUE, screen.getShowFrame());
        assertEquals(4, screen.getListGuidelines().size());
        List<ScreenData.WidgetParsed> widgets = screen.getListWidgets();
        assertEquals(3, widgets.size());
        assertEquals("by centre", widgets.get(0).getWidget().getData());
        // Copying the first widget with the second's widget and the indexes 0, 1, 2, 3 equals the
        // second, so the two differ only in their widget.
        assertEquals(widgets.get(0).copy(widgets.get(1).getWidget(), 0, 1, 2, 3), widgets.get(1));
        assertEquals(0.4f, screen.getListGuidelines().get(widgets.get(1).getGindexLeft()).getFraction(), 1e-6f);
        assertEquals(-1, widgets.get(2).getGindexLeft());
        assertEquals(-1, widgets.get(2).getGindexBottom());
    }
}
