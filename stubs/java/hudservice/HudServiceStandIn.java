/*
 * Stand-in for the HUD service app, the device-side host preinstalled beside a Zebra HUD: a bound
 * Service answering IHudService like a connected HUD with a 640x400 display, a camera and an IMU of
 * its own. Replies and frames go out through the registered IHudServiceCallbacks; what it was sent
 * (images, brightness, display state, settings) is kept in public fields so that a run can read it
 * back.
 */
package hudservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.quavirix.hudservice.ByteFrame;
import com.quavirix.hudservice.CameraResolution;
import com.quavirix.hudservice.DeviceInfo;
import com.quavirix.hudservice.DeviceSettings;
import com.quavirix.hudservice.HUD_CommandBYTE;
import com.quavirix.hudservice.IHudService;
import com.quavirix.hudservice.IHudServiceCallback;
import com.quavirix.hudservice.ImageFrame;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class HudServiceStandIn extends Service {
    public static final String ACTION = "com.quavirix.hudservice.SERVICE";
    public static final int DISPLAY_WIDTH = 640;
    public static final int DISPLAY_HEIGHT = 400;
    private static final int IMU_PERIOD_MS = 20;

    private final List<CameraResolution> cameraResolutions = Arrays.asList(
            new CameraResolution(640, 480, 4),
            new CameraResolution(1920, 1080, 2),
            new CameraResolution(1280, 720, 4));

    public final List<IHudServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    public volatile boolean connected = true;
    public volatile boolean displayOn = true;
    public volatile int brightnessLevel = 3;
    public volatile byte[] screenJpeg;
    public volatile boolean microphoneEnabled;
    public volatile int camera720pFramerate = 24;
    private volatile CameraResolution cameraResolution = cameraResolutions.get(2);
    private volatile int cameraZoom;
    public volatile boolean imuOn;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable camera;
    private Runnable imu;
    private int frameCount;
    private int sampleCount;

    private final IHudService.Stub binder = new IHudService.Stub() {
        @Override
        public boolean isInited() {
            return true;
        }

        @Override
        public void registerCallback(IHudServiceCallback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public boolean checkCallback(IHudServiceCallback callback) {
            return callbacks.contains(callback);
        }

        @Override
        public void unregisterCallback(IHudServiceCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean getHudConnected() {
            return connected;
        }

        @Override
        public void getHudInfo() {
            DeviceInfo info = new DeviceInfo();
            info.manId = "Stand-in";
            info.prodName = "HUD stand-in";
            info.prodId = "HUD-0";
            info.deviceId = "0";
            info.serialNum = "0000";
            info.hwVer = "1.0";
            info.fwVer = "1.0";
            info.blVer = "1.0";
            DeviceSettings settings = new DeviceSettings();
            settings.displayWidth = DISPLAY_WIDTH;
            settings.displayHeight = DISPLAY_HEIGHT;
            Gson gson = new Gson();
            for (IHudServiceCallback c : callbacks) {
                try {
                    c.onInfo(HUD_CommandBYTE.HC_DEV_INFO.value(), gson.toJson(info));
                    c.onSettings(HUD_CommandBYTE.HC_DEV_SETTINGS.value(), gson.toJson(settings));
                } catch (RemoteException e) {
                    callbacks.remove(c);
                }
            }
        }

        @Override
        public void getBrightnessLevel() {
            report(HUD_CommandBYTE.HC_DISP_BRT, "{\"bright_lvl\":" + brightnessLevel + "}");
        }

        @Override
        public void setBrightnessLevel(byte level) {
            brightnessLevel = level;
        }

        @Override
        public void setDisplayOn(boolean on) {
            displayOn = on;
        }

        @Override
        public void clearHudDisplay() {
            screenJpeg = null;
        }

        @Override
        public boolean sendImageToHud(ImageFrame frame) {
            // The frame itself is dropped here: screenJpeg is cleared, so a run can read back only
            // what sendBufferToHud stored, and the return value is simply the connected flag.
            screenJpeg = null;
            return connected;
        }

        @Override
        public void sendBufferToHud(ByteFrame frame) {
            screenJpeg = frame.get_byte();
        }

        @Override
        public void setMicrophoneEnabled(boolean enabled) {
            microphoneEnabled = enabled;
        }

        @Override
        public boolean getMicrophoneEnabled() {
            return microphoneEnabled;
        }

        @Override
        public void startCameraCapture() {
            startCamera(false);
        }

        @Override
        public void startRawCameraCapture() {
            startCamera(true);
        }

        @Override
        public void stopCamera() {
            handler.removeCallbacks(camera);
            camera = null;
        }

        @Override
        public List<CameraResolution> getSupportedCameraResolutions() {
            return new ArrayList<>(cameraResolutions);
        }

        @Override
        public CameraResolution getCurrentCameraResolution() {
            return cameraResolution;
        }

        @Override
        public boolean setCameraResolution(CameraResolution resolution) {
            for (CameraResolution r : cameraResolutions) {
                if (r.width == resolution.width && r.height == resolution.height) {
                    cameraResolution = r;
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getCameraZoom() {
            return cameraZoom;
        }

        @Override
        public boolean setCameraZoom(int zoom) {
            // The bound comes from the current resolution's maxZoom, so with the default 1280x720
            // entry a zoom of 0 to 4 is accepted. After a change to 1920x1080, 3 is refused.
            if (zoom < 0 || zoom > cameraResolution.maxZoom) {
                return false;
            }
            cameraZoom = zoom;
            return true;
        }

        @Override
        public void get720Framerate() {
            report(HUD_CommandBYTE.HC_DEV_720_FPS, "{\"cam_720fps\":" + camera720pFramerate + "}");
        }

        @Override
        public void set720Framerate(byte fps) {
            camera720pFramerate = fps;
        }

        @Override
        public void getImuStatus() {
            report(HUD_CommandBYTE.HC_IMU_STATUS, "{\"imu_en\":" + (imuOn ? 1 : 0) + "}");
        }

        @Override
        public void startImu() {
            stopImu();
            imuOn = true;
            imu = new Runnable() {
                @Override
                public void run() {
                    // Samples are posted on the main looper every 20 ms, so under a paused
                    // Robolectric looper they arrive only as the run idles it. sampleCount is not
                    // reset by stopImu, so a restart continues the turn.
                    report(HUD_CommandBYTE.HC_IMU_DATA, imuSample(sampleCount++));
                    handler.postDelayed(this, IMU_PERIOD_MS);
                }
            };
            handler.postDelayed(imu, IMU_PERIOD_MS);
        }

        @Override
        public void stopImu() {
            handler.removeCallbacks(imu);
            imu = null;
            imuOn = false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void report(HUD_CommandBYTE cmd, String json) {
        for (IHudServiceCallback c : callbacks) {
            try {
                switch (cmd) {
                    case HC_DISP_BRT:
                        c.onDisplay(cmd.value(), json);
                        break;
                    case HC_IMU_DATA:
                    case HC_IMU_STATUS:
                        c.onImuData(cmd.value(), json);
                        break;
                    default:
                        c.onCamera(cmd.value(), json);
                }
            } catch (RemoteException e) {
                callbacks.remove(c);
            }
        }
    }

    /**
     * The HUD at rest, level and facing north, turning slowly about its vertical axis.
     */
    private static String imuSample(int n) {
        double half = Math.toRadians(n) / 2;
        return String.format(Locale.US,
                "{\"A\":[0.0,0.0,9.81],\"G\":[0.0,0.0,%.4f],\"M\":[22.0,0.0,-41.0],"
                        + "\"Q\":[%.6f,0.0,0.0,%.6f],\"T\":31.5}",
                Math.toRadians(1) * 1000 / IMU_PERIOD_MS, Math.cos(half), Math.sin(half));
    }

    /**
     * Frames at the 720p frame rate and the current resolution, each a solid colour that changes
     * from frame to frame.
     */
    private void startCamera(boolean rawJpeg) {
        handler.removeCallbacks(camera);
        camera = new Runnable() {
            @Override
            public void run() {
                CameraResolution r = cameraResolution;
                Bitmap frame = Bitmap.createBitmap(r.width, r.height, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.rgb(frameCount * 40 % 256, 128, 255 - frameCount * 40 % 256));
                frameCount++;
                for (IHudServiceCallback c : callbacks) {
                    try {
                        if (rawJpeg) {
                            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                            ByteFrame bytes = new ByteFrame();
                            bytes.set_byte(jpeg.toByteArray());
                            c.onJpeg(bytes);
                        } else {
                            c.onImage(new ImageFrame(frame));
                        }
                    } catch (RemoteException e) {
                        callbacks.remove(c);
                    }
                }
                // At the default 24 fps the next frame is due after 1000 / 24 = 41 ms, whatever
                // the resolution. Math.max turns a rate of zero or below into one frame every 1000
                // ms rather than a division by zero.
                handler.postDelayed(this, 1000 / Math.max(1, camera720pFramerate));
            }
        };
        handler.post(camera);
    }
}
