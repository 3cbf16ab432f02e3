package com.symbol.zebrahud;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * This is the interface to the HUD Service. Call init to setup the Service, and call
 * attachToContext from the Android Activity. Note that deinit should be called prior to the
 * closing of the parent Application.
 * <p>
 * Any time the Service becomes connected or disconnected, the provided EventListener will be
 * notified.
 * <p>
 * All methods returning byte[] will typically contain a JIM representing the request made.
 */
public class ZebraHud {

  /**
   * HUD display brightness increment/decrement step value
   */
  public static int BrightnessStepValue = 25;

  /**
   * HUD display zoom scale increment/decrement step value
   */
  public static int ScaleStepValue = 5;

  /**
   * List of supported 720p camera framerates.
   */
  public static int[] ListCamera720pFramerates = {10, 12, 15, 18, 20, 22, 24};

  /**
   * Primary HUD class
   */
  private final Hud hud = new Hud();

  /**
   * Reference to the EventListener passed to attachToContext / onResume
   */
  private EventListener eventListener = null;

  /**
   * HUD Event Listener (internal)
   */
  private final Hud.Listener hudListener = new Hud.Listener() {

    // Each callback reads eventListener when the event arrives, so whichever listener
    // attachToContext or onResume set last receives it.
    @Override
    public void onConnected(boolean connected) {
      // Events that arrive before any listener is set, or after null was passed, are dropped
      // rather than queued.
      if (eventListener == null) {
        return;
      }
      // The primitive flag is boxed to the Boolean that EventListener declares.
      eventListener.onConnected(connected);
    }

    @Override
    public void onImageUpdated(byte[] image) {
      if (eventListener == null) {
        return;
      }
      eventListener.onImageUpdated(image);
    }

    @Override
    public void onCameraImage(Bitmap bitmap) {
      if (eventListener == null) {
        return;
      }
      eventListener.onCameraImage(bitmap);
    }

    @Override
    public void onCameraImageRawJpeg(byte[] imageJpeg) {
      if (eventListener == null) {
        return;
      }
      eventListener.onCameraImageRawJpeg(imageJpeg);
    }

  };


  /**
   * Subscriber API Interface
   */
  public interface EventListener {
    /**
     * Notified whenever the HUD becomes connected or disconnected.
     */
    void onConnected(Boolean connected);

    /**
     * Notified after an image has been uploaded to the HUD from the cache
     *
     * @param gsonBytes Cached JSON/JIM image.
     */
    void onImageUpdated(byte[] gsonBytes);

    /**
     * Notified whenever a camera image is sent to this client, which was requested using
     * {@code startCameraCapture()}.
     *
     * @param bitmap Bitmap of the image received
     */
    void onCameraImage(Bitmap bitmap);

    /**
     * Notified whenever a camera image is sent to this client, which was requested using
     * {@code startCameraCaptureRawJpeg()}.
     *
     * @param bytes Raw JPEG data received
     */
    void onCameraImageRawJpeg(byte[] bytes);
  }

  /**
   * Camera Resolution (Width, Height, Maximum Zoom Level)
   */
  public static class HudCameraResolution {
    public int width;
    public int height;
    public int maxZoom;
  }

  /**
   * Holds the views and inflater used to build a HUD screen.
   */
  public static class HudViewBinding {
    /**
     * Obtained from getHudViewBinding, filled in by the caller, then passed back to
     * showHudViewBinding.
     */
    public boolean attachToRoot;
    public View hudScreen;
    public LayoutInflater layoutInflater;
    public ViewGroup viewGroupRoot;
  }

  /**
   * ImuListener is used to receive IMU samples from the HUD service.
   */
  public interface ImuListener {
    /**
     * Notified whenever new sensor data is received, after starting IMU using
     * {@code startImu(ImuListener)}
     *
     * @param imuData parsed sample.
     */
    void onImuData(ImuData imuData);
  }

  /**
   * Initialize the Service library.
   */
  public void init(Application application) {
    hud.init(application, true);
  }

  /**
   * Deinitialize the Service library.
   */
  public void deinit(Application application) {
    hud.deinit(application);
  }

  /**
   * Attach the HUD to the given context.
   *
   * @param context       {@code this}
   * @param eventListener Class implementing HUD interface, to be notified of incoming events
   */
  public void attachToContext(Context context, EventListener eventListener) {
    // Set before hud.attachToContext so that a callback fired while attaching already finds the
    // listener.
    this.eventListener = eventListener;
    hud.attachToContext(context, hudListener);
  }

  /**
   * Detach the HUD from the given context.
   *
   * @param context      {@code this}
   * @param closeAllLibs Close all library resources instead of just HUD
   */
  public void detachFromContext(Context context, Boolean closeAllLibs) {
    // This does not clear eventListener; only attachToContext and onResume change it.
    hud.detachFromContext(context, closeAllLibs);
  }

  /**
   * Call this from Activity's {@code onStart} method.
   *
   * @param context {@code this}
   */
  public void onStart(Activity context) {
    hud.onStart(context);
  }

  /**
   * Call this from Activity's {@code onStop} method.
   *
   * @param context       {@code this}
   * @param isConfigChage Is called result of a configuration change?
   */
  public void onStop(Activity context, Boolean isConfigChage) {
    hud.onStop(context, isConfigChage);
  }

  /**
   * Call this from Activity's {@code onResume} method.
   *
   * @param context       {@code this}
   * @param eventListener Class implementing HUD interface, to be notified of incoming events
   */
  public void onResume(Activity context, EventListener eventListener) {
    // Replaces the listener given to attachToContext. It is set before hud.onResume for the same
    // reason.
    this.eventListener = eventListener;
    hud.onResume(context, hudListener);
  }

  /**
   * Call this from Activity's {@code onPause} method.
   *
   * @param context {@code this}
   */
  public void onPause(Activity context) {
    hud.onPause(context);
  }

  /**
   * This method returns the version of this service interface.
   *
   * @return The service version string.
   */
  public String getServiceVersion() {
    // A fixed value for this interface, not read from the device; use getDeviceInfo for the
    // attached HUD.
    return "2.0";
  }

  /**
   * This method is used to return device information about the attached HUD.
   *
   * @return The string describing the attached HUD.
   */
  public String getDeviceInfo() {
    return hud.getDeviceInfo();
  }

  /**
   * Check connected status of HUD
   *
   * @return If connected: TRUE  / If disconnected: FALSE
   */
  public boolean isConnected() {
    return hud.isHudConnected();
  }

  /**
   * Sends message to HUD to update status of the display visibility.
   *
   * @param turnOn ON: TRUE / OFF: FALSE
   */
  public void setDisplayOn(boolean turnOn) {
    hud.hudOn(turnOn);
  }

  /**
   * Determine if the HUD display is turned on
   *
   * @return Display is off: FALSE  / Display is on: TRUE
   */
  public boolean isDisplayOn() {
    return hud.isHudOn();
  }

  /**
   * Sends message to HUD to clear the display.
   */
  public void clearDisplay() {
    hud.clearHudDisplay();
  }

  /**
   * Sends HUD a new brightness
   *
   * @param brightness Set brightness absolutely
   */
  public void setBrightness(int brightness) {
    // Sets an absolute value; stepping by BrightnessStepValue is left to the caller.
    hud.setBrightness(brightness);
  }

  /**
   * Request the brightness of the HUD
   *
   * @return Current brightness
   */
  public int getBrightness() {
    return hud.getBrightness();
  }

  /**
   * Sets new scale of the HUD display
   *
   * @param scale New scale value
   */
  public void setScale(int scale) {
    // Absolute value; stepping by ScaleStepValue is left to the caller.
    hud.setScale(scale);
  }

  /**
   * Request the zoom scale level
   *
   * @return Current scale value
   */
  public int getScale() {
    return hud.getScale();
  }


  /**
   * Basic method to display up to 2 lines of text on the HUD.
   *
   * @param line1 Line of text to send to HUD
   * @param line2 Line of text to send to HUD
   * @return JIM of image sent to HUD
   */
  public byte[] showMessage(String line1, String line2) {

    return hud.showMessage(line1, line2);

  }

  /**
   * Renders an image/bitmap to the HUD, overwriting any previous image
   *
   * @param bitmap Image to send to the HUD
   * @return JIM of image sent to HUD
   */
  public byte[] showImage(Bitmap bitmap) {

    return hud.sendBitmap(bitmap);

  }

  /**
   * Sends a JIM String to the HUD.
   *
   * @param json JSON/JIM image to send to the HUD
   * @return JSON/JIM that was actually sent to the HUD
   */
  public byte[] showJim(String json) {

    // All three showJim overloads share one sendJim call and pass null for whatever a variant
    // doesn't use. Here that is the three text fields and the blob.
    return hud.sendJim(json, null, null, null, null);

  }

  /**
   * Sends a GSON image to the HUD by placing the image within a preexisting JIM.
   *
   * @param json     JSON/JIM image to send to the HUD
   * @param gsonBlob Image data to send to the HUD
   * @return JSON/JIM that was actually sent to the HUD
   */
  public byte[] showJim(String json, byte[] gsonBlob) {

    // Only the blob is supplied; the three text fields stay null.
    return hud.sendJim(json, null, null, null, gsonBlob);

  }

  /**
   * Sends a formatted screen to the HUD, which is a pre-formatted JIM with a few text fields
   * available for updating.
   *
   * @param json            JSON/JIM image to send to the HUD
   * @param txtCallback     Callback text
   * @param txtCaller       Caller text
   * @param txtChannelClean Channel text
   * @return JSON/JIM that was actually sent to the HUD
   */
  public byte[] showJim(String json, String txtCallback, String txtCaller, String txtChannelClean) {

    // Only the text fields are supplied; the blob stays null.
    return hud.sendJim(json, txtCallback, txtCaller, txtChannelClean, null);

  }

  /**
   * This method will send an image to the HUD directly, without saving it for restoring on
   * reconnection.
   *
   * @param image Image to send directly to the HUD
   * @return If bitmap was sent to the HUD: TRUE / Otherwise: FALSE
   */
  public boolean showBitmapDirect(Bitmap image) {

    // Unlike showImage, this returns a send result instead of a JIM, and the image is not kept for
    // restoring after reconnection.
    return hud.sendBitmapDirect(image);

  }

  /**
   * This method will send an image to the HUD directly, without saving it for restoring on
   * reconnection.
   *
   * @param jpeg Raw JPEG data to send directly to the HUD
   * @return If JPEG was sent to the HUD: TRUE / Otherwise: FALSE
   */
  public boolean showJpegDirect(byte[] jpeg) {

    return hud.sendJpegDirect(jpeg);

  }

  /**
   * Converts a layout resource into a usable object
   *
   * @param resId Resource id number for the layout
   * @return View Object
   */
  public View createHudView(int resId) {

    return hud.createHudView(resId);

  }

  /**
   * Converts a view object into a JIM then sends it to the HUD to display it.
   *
   * @param view layout for the content area
   * @return JSON/JIM that was sent to the HUD
   */
  public byte[] showHudView(View view) {

    return hud.sendHudView(view);

  }

  /**
   * Get the object to bind the view data to.
   *
   * @return Binding object
   */
  public HudViewBinding getHudViewBinding() {
    return hud.getHudViewBinding();
  }

  /**
   * Convert the binding content to a JIM and send it to the HUD to display.
   *
   * @param binding bind a hud view to - see method "getHudViewBinding()"
   * @return JSON/JIM that was sent to the HUD
   */
  public byte[] showHudViewBinding(HudViewBinding binding) {

    return hud.sendHudViewBinding(binding);

  }

  /**
   * Restores a previously sent image on the HUD.
   *
   * @param jsonBlob JSON/JIM that is parsed for the last rendered image by the service.
   */
  public void showCachedImage(byte[] jsonBlob) {

    hud.sendCachedImage(jsonBlob);

  }

  /**
   * Sets the microphone state
   *
   * @param enable OFF = FALSE  / ON = TRUE
   */
  public void setMicrophoneEnabled(boolean enable) {
    hud.micOn(enable);
  }

  /**
   * Returns the current mic status
   *
   * @return OFF = FALSE  / ON = TRUE
   */
  public boolean getMicrophoneEnabled() {

    return hud.isMicOn();

  }

  /**
   * Returns whether the camera is enabled.
   *
   * @return OFF = FALSE / ON = TRUE
   */
  public boolean getCameraEnabled() {

    return hud.isCameraOn();

  }

  /**
   * Starts camera capture; images are delivered as bitmaps via onCameraImage.
   */
  public void startCameraCapture() {
    // false selects Bitmap delivery through onCameraImage.
    hud.cameraStartCapture(false);
  }

  /**
   * Starts camera capture; images are delivered as raw JPEG via onCameraImageRawJpeg.
   */
  public void startCameraCaptureRawJpeg() {
    // true selects raw JPEG delivery through onCameraImageRawJpeg instead of decoded bitmaps.
    hud.cameraStartCapture(true);
  }

  /**
   * Stops camera capture.
   */
  public void stopCameraCapture() {
    hud.cameraStopCapture();
  }

  /**
   * This method will return the list of supported camera resolutions.
   *
   * @return List of HudCameraResolution
   */
  public List<HudCameraResolution> getCameraAllResolutions() {
    return hud.cameraGetAllResolutions();
  }

  /**
   * This method will return the current camera resolution.
   *
   * @return Constructed resolution object
   */
  public HudCameraResolution getCameraCurrentResolution() {
    return hud.cameraGetCurrentResolution();
  }

  /**
   * Allows the user to set the current resolution
   *
   * @param resolution Camera resolution width & height
   * @return Invalid resolution: FALSE  / Successfully updated HUD: TRUE
   */
  public Boolean setCameraCurrentResolution(HudCameraResolution resolution) {
    // A null resolution is rejected here, returning false without contacting the HUD.
    if (resolution == null) {
      return false;
    }
    return hud.cameraSetCurrentResolution(resolution);
  }

  /**
   * Method to grab camera zoom
   *
   * @return Current camera zoom
   */
  public int getCameraZoom() {
    return hud.cameraGetZoom();
  }

  /**
   * Sets the camera zoom.
   *
   * @param value Zoom value
   * @return Zoom was accepted: TRUE  / Otherwise: FALSE
   */
  public boolean setCameraZoom(int value) {
    return hud.cameraSetZoom(value);
  }

  /**
   * The framerate (fps) used for 720p camera capture.
   *
   * @return Framerate thats currently being used
   */
  public int getCamera720pFramerate() {
    return hud.cameraGet720pFramerate();
  }

  /**
   * Sets the framerate to use for 720p camera capture
   *
   * @param framerate Desired framerate, see ListCamera720pFramerates
   */
  public void setCamera720pFramerate(int framerate) {
    // The value is passed through unchecked; nothing here compares it against
    // ListCamera720pFramerates.
    hud.cameraSet720pFramerate(framerate);
  }


  /**
   * @return Retrieve the IMU sample collection state
   */
  public boolean getImuStatus() {
    return hud.getImuStatus();
  }

  /**
   * Starts IMU sampling. Each sample arrives as ImuData on imuListener, which is separate from the
   * EventListener; getImuStatus reports whether collection is running.
   */
  public void startImu(ImuListener imuListener) {
    hud.startImu(imuListener);
  }

  /**
   * Stops the sampling begun by startImu.
   */
  public void stopImu() {
    hud.stopImu();
  }

}
