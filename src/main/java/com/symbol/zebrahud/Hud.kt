/*
 * Connects an app to a HUD through a bound Android service, keeps device state in companion fields
 * shared by every Hud instance, and turns rendered views into JPEG frames. init binds the service
 * and registers a broadcast receiver. onServiceConnected then stores the service interface and
 * posts a query to MyHandler, which applies brightness, requests info and framerate, and reports
 * the connection to the Listener. Service callbacks arrive on binder threads and are only
 * forwarded as handler messages keyed by command byte, so parsing and listener calls run on the
 * handler's thread. Frames go from sendHudView or sendJim to sendByteArray, which sends to the
 * device, caches the full frame and passes it to saveImage for file saving and HTTP upload.
 * Explicit mode (attachToContext) keeps the service in a global reference, while lifecycle mode
 * (onStart/onStop) binds per instance and must be called in pairs.
 */
package com.symbol.zebrahud

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.exifinterface.media.ExifInterface

import com.google.gson.Gson
import com.quavirix.hudservice.ByteFrame
import com.quavirix.hudservice.CameraResolution
import com.quavirix.hudservice.DeviceInfo
import com.quavirix.hudservice.DeviceSettings
import com.quavirix.hudservice.HUD_CommandBYTE
import com.quavirix.hudservice.IHudService
import com.quavirix.hudservice.IHudServiceCallback
import com.quavirix.hudservice.ImageFrame

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.CRC32

import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

internal const val TAG = "ZebraHud"

internal const val HUD_720P_FRAMERATE_DEFAULT = 15

internal const val HUD_BRIGHTNESS_INVALID = -1
internal const val HUD_BRIGHTNESS_25 = 0
internal const val HUD_BRIGHTNESS_50 = 1
internal const val HUD_BRIGHTNESS_75 = 2
internal const val HUD_BRIGHTNESS_100 = 3

internal const val SIX15_INTENT_SERVICE = "com.quavirix.hudservice.SERVICE"
internal const val SIX15_ACTION_USB_PERMISSION_NOT_GRANTED = "com.quavirix.usbservice.USB_PERMISSION_NOT_GRANTED"
internal const val SIX15_ACTION_USB_CONNECTED = "com.quavirix.usbservice.USB_CONNECTED"
internal const val SIX15_ACTION_USB_DISCONNECTED = "com.quavirix.usbservice.USB_DISCONNECTED"

internal val ALLOWED_BRANDS = arrayListOf("Zebra", "Symbol")

/**
 * Expects msg.obj to be a String, which is what the string-carrying service callbacks post; any
 * other object makes the cast throw. For example, a NUL byte before a JSON object and a trailing
 * CR LF are dropped, leaving just the JSON.
 */
internal fun getCleanString(msg: Message): String {
    val value = msg.obj as String

    // Replace all non-printable characters with nothing (ASCII value of decimal 32 = Space and 126 = Tilde)
    val valueClean = value.replace("[^\\x20-\\x7E]".toRegex(), "")

    return valueClean.trim()
}

class Hud {
    /**
     * State shared by all Hud instances in the process. Only brightness, contextRefCount and
     * globalUsbService are atomic; the other fields are plain and are written from both the
     * handler thread and caller threads.
     */
    companion object {
        /**
         * init sets this to true once the device brand matches, and nothing in this class sets it
         * back to false. View creation and sending stay disabled until it is true.
         */
        private var allowed = false
        private var explicitInit = false
        /**
         * CRC32 of the last image passed to saveImage, used to skip saving and uploading an
         * identical frame.
         */
        private var crcLastSaveImage = 0L

        /**
         * Last full, unscaled JPEG recorded by sendByteArray or sendCachedImage; setScale resends
         * it so new margins take effect.
         */
        private var jpegLastImage: ByteArray? = null

        // global HUD service connection used over many instances
        private val globalUsbService = AtomicReference<IHudService?>(null)

        // static variable used over many instances
        private var deviceInfo = DeviceInfo()
        /**
         * Brightness level 0..3 (HUD_BRIGHTNESS_25..HUD_BRIGHTNESS_100), starting at 2. The value
         * -1 marks it unknown and stops it from being reapplied on reconnect.
         */
        private var brightness = AtomicInteger(2)
        /**
         * True while the cached level should be pushed to the device on the next connect. It is
         * cleared when the device reports its own level and set again on disconnect.
         */
        private var brightnessReapply = true
        private var displayOn = true
        private var cameraOn = false
        /**
         * 0 means the framerate is not yet known for this connection; the HC_DEV_720_FPS branch
         * uses that to decide whether to force 15 fps.
         */
        private var camera720pFramerate = 0
        private var imuEnabled = false
        private var timestampLastImageSent = System.currentTimeMillis()

        /**
         * Theme resource of the host application, applied when inflating HUD layouts; 0 when the
         * package lookup fails.
         */
        private var idTheme = 0
        private var deviceSettings = DeviceSettings()

        private var scale = HudScale.HUD_SCALE_90
        /**
         * Padding per scale step, filled once from dimension resources; entries are indexed by
         * HudScale ordinal in updateScale.
         */
        private val scalingMargins = ArrayList<Point>()

        /**
         * Held weakly so the static field does not keep an Activity or its context alive;
         * contextRefCount counts users of the same context.
         */
        private var activeContext: WeakReference<Context?>? = null
        private val contextRefCount = AtomicInteger(0)

        private var activeView: WeakReference<View>? = null
    }

    /**
     * Receives parsed IMU samples; only startImu sets it, and only while the HUD is connected.
     */
    private var imuListener: ZebraHud.ImuListener? = null
    private var listener: Listener? = null
    private var listenerName: String = ""

    private val instanceUsbService = AtomicReference<IHudService?>(null) // used in "implicit" mode
    /**
     * onResume points this at the hud folder under the home directory; images are written only if
     * that folder already exists.
     */
    private var dirSaveImage = File("")
    private var hudCastConfig = HudCastConfig()

    // bound in init()
    private val usbConnection: ServiceConnection = object : ServiceConnection {
        // The callback is registered, and the service stored, only when the service reports
        // isInited. checkCallback confirms the registration and allows one retry.
        // hudQueryConnected then posts the asynchronous state query.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val s = IHudService.Stub.asInterface(service)
            if (null != s) {
                try {
                    if (s.isInited()) {
                        s.registerCallback(callback)
                        if (!s.checkCallback(callback)) {
                            // one more time
                            s.registerCallback(callback)
                        }
                        setUsbService(s)
                        hudQueryConnected()
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
        // Clears the stored interface in the slot chosen by the current mode and reports
        // disconnected; hudDisconnected also re-arms the brightness reapply.
        override fun onServiceDisconnected(name: ComponentName) {
            setUsbService(null)
            hudDisconnected()
        }
    }

    /**
     * Private message codes start at 4096 so they never overlap command-byte messages, whose what
     * comes from a Byte and lies in -128..127. MYMESSAGE and QUERY_HUD_CONNECTED share the value
     * 4096.
     */
    enum class Msg(val value: Int) {
        MYMESSAGE(4096),
        QUERY_HUD_CONNECTED(MYMESSAGE.value+0),
        NOTIFY_LISTENER(MYMESSAGE.value+1),
        HUDIMAGE_LISTENER(MYMESSAGE.value+2),
    }

    /**
     * Handler() takes the Looper of the thread that creates the Hud, so every message runs there.
     * The Hud is held weakly so queued messages do not keep it alive.
     */
    class MyHandler(hud: Hud) : Handler() {
        private val parent: WeakReference<Hud> = WeakReference(hud)
        override fun handleMessage(msg: Message) {
            if (null == msg) {
                return
            }
            super.handleMessage(msg)
            // The order matters. Brightness comes first, then the info and framerate requests,
            // whose replies return later as command-byte messages, and last the listener notice.
            if (Msg.QUERY_HUD_CONNECTED.value == msg.what) {
                try {
                    val isConnected = parent.get()?.getUsbService()?.hudConnected ?: false
                    if (isConnected) {
                        // After a reconnect the cached level is pushed again unless the device has
                        // since reported its own level. Otherwise the device is asked for its
                        // level, and the answer comes back as HC_DISP_BRT.
                        if (-1 != brightness.get() && brightnessReapply) {
                            parent.get()?.updateBrightness(brightness.get())
                        } else {
                            parent.get()?.getUsbService()?.getBrightnessLevel()
                        }
                        parent.get()?.getUsbService()?.getHudInfo()
                        // get camera default framerate
                        parent.get()?.cameraSetDefault720pFramerate()
                    }
                    // Posted even when disconnected, so the listener always gets a result, with
                    // arg1 set to 1 or 0.
                    this.obtainMessage(Msg.NOTIFY_LISTENER.value, if (isConnected) 1 else 0, 0).sendToTarget()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else if (Msg.NOTIFY_LISTENER.value == msg.what) {
                val isConnected = msg.arg1 > 0
                try {
                    // saving images or HudCast publishing also count as connected
                    val hasSaveImage = parent.get()?.isSaveImageOrHudCastEnabled() ?: false
                    // Equivalent to isConnected || hasSaveImage. For example, with no HUD present
                    // but an existing hud folder, the listener still gets true.
                    parent.get()?.listener?.onConnected(!(!isConnected && !hasSaveImage))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else if (Msg.HUDIMAGE_LISTENER.value == msg.what && null != msg.obj) {
                // Carries the copy made in postSendImage; empty arrays are not forwarded.
                val imageByteArray = msg.obj as ByteArray
                try {
                    if (imageByteArray.isNotEmpty()) {
                        parent.get()?.listener?.onImageUpdated(imageByteArray)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else { // continue
                // All other messages come from the service callbacks. The what value is turned
                // back into a byte for the lookup, and values not matched below reach the empty
                // else branch.
                when (HUD_CommandBYTE.forValue(msg.what.toByte())) {
                    HUD_CommandBYTE.HC_DEV_INFO -> {
                        val infoStr = getCleanString(msg)
                        // A parse failure returns from handleMessage and keeps the previous
                        // deviceInfo; the same applies to the settings, display and IMU status
                        // branches.
                        val info = try {
                            Gson().fromJson(infoStr, DeviceInfo::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }
                        deviceInfo = info
                    }
                    HUD_CommandBYTE.HC_DEV_SETTINGS -> {
                        val settingsStr = getCleanString(msg)
                        val settings = try {
                            Gson().fromJson(settingsStr, DeviceSettings::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }
                        deviceSettings = settings

                        // Reports the panel size to HudVirtualDisplay. When that call returns
                        // true, a new connection query is posted, which runs the
                        // QUERY_HUD_CONNECTED steps again.
                        try {
                            val c = parent.get()?.getActiveContext()
                            if (null != c && HudVirtualDisplay.notifyHudConnection(c, deviceSettings.displayWidth, deviceSettings.displayHeight)) {
                                parent.get()?.hudQueryConnected()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    HUD_CommandBYTE.HC_IMU_DATA -> {
                        val currentJson = getCleanString(msg)
                        try {
                            val gson = Gson()
                            // The sample reaches only an imuListener set through startImu; with no
                            // listener it is parsed and dropped.
                            val imuData = gson.fromJson(currentJson.trim(), ImuData::class.java)
                            parent.get()?.let {
                                it.imuListener?.onImuData(imuData)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    HUD_CommandBYTE.HC_DISP_BRT -> {
                        val jsonString = getCleanString(msg)

                        // Expects a JSON object with an integer bright_lvl; bad JSON or a missing
                        // key drops the message.
                        val bl = try {
                            JSONObject(jsonString).getInt("bright_lvl")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            return
                        }
                        try {
                            // Storing the device's level and clearing brightnessReapply makes the
                            // next reconnect ask the device instead of overwriting its setting.
                            // Both are skipped if the Hud has been collected.
                            parent.get()?.let {
                                brightness.set(bl)
                                brightnessReapply = false
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    HUD_CommandBYTE.HC_DISP_ON -> {
                        val dispOnJsonStr = getCleanString(msg)
                        val dispOn = try {
                            Gson().fromJson(dispOnJsonStr, DispOn::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }
                        displayOn = dispOn.displayOn
                    }
                    HUD_CommandBYTE.HC_IMU_STATUS -> {
                        val imuStateJsonStr = getCleanString(msg)
                        val imuStatus = try {
                            Gson().fromJson(imuStateJsonStr, ImuStatus::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }
                        imuEnabled = imuStatus.isImuEnabled
                    }
                    HUD_CommandBYTE.HC_IMAGE -> {
                        // msg.obj is the ImageFrame posted by onImage; only frames that carry a
                        // bitmap reach the listener.
                        val imageFrame = msg.obj as ImageFrame
                        try {
                            if (null != imageFrame.imageBitmap) {
                                parent.get()?.listener?.let { li ->
                                    li.onCameraImage(imageFrame.imageBitmap)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    HUD_CommandBYTE.HC_JPEG -> {
                        val byteFrame = msg.obj as ByteFrame
                        try {
                            if (null != byteFrame.get_byte()) {
                                parent.get()?.listener?.let { li ->
                                    li.onCameraImageRawJpeg(byteFrame.get_byte())
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    HUD_CommandBYTE.HC_DEV_720_FPS -> {
                        val json = getCleanString(msg)
                        val response = try {
                            Gson().fromJson(json, Camera720pFramerate::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }

                        // set default 15 fps when the framerate has not been set yet
                        val reportedFramerate = response.framerate
                        // Worked cases: cached 0 and the device says 30 means 15 is requested and
                        // the cache is left to cameraSet720pFramerate; cached 0 and the device
                        // says 15 caches 15; cached 15 and the device says 30 caches 30.
                        if (0 == camera720pFramerate && 15 != reportedFramerate) {
                            try {
                                parent.get()?.cameraSet720pFramerate(15)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            camera720pFramerate = response.framerate
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Returns false without registering or binding anything when Build.BRAND contains none of
     * ALLOWED_BRANDS. Otherwise it registers the receiver and returns true only when the service
     * action resolved to exactly one component and bindService was called. The connection itself
     * completes later in onServiceConnected.
     */
    fun init(context: Context, explicit: Boolean): Boolean {
        // A case-sensitive substring match, so any brand string that contains an allowed name
        // passes.
        for (brand in ALLOWED_BRANDS) {
            if (Build.BRAND.contains(brand)) {
                allowed = true
            }
        }
        if(!allowed) {
            return false
        }
        val appContext = context.applicationContext
        val packageInfo: PackageInfo? = try {
            appContext?.packageManager?.getPackageInfo(
                appContext.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // Theme id taken from the manifest's application entry; getHudViewBinding uses it to wrap
        // the display context.
        idTheme = packageInfo?.applicationInfo?.theme ?: 0
        val usbFilter = IntentFilter().apply {
            addAction("com.quavirix.usbservice.USB_CONNECTED")
            addAction("com.quavirix.usbservice.USB_DISCONNECTED")
            addAction("com.quavirix.usbservice.USB_PERMISSION_NOT_GRANTED")
        }
        // The receiver is registered even when binding fails afterwards, so deinit must run to
        // unregister it.
        context.registerReceiver(usbReceiver, usbFilter)
        // Decides whether setUsbService stores the service globally or on this instance.
        Hud.explicitInit = explicit

        val explicitIntent = createExplicitFromImplicitIntent(context)
        if (explicitIntent != null) {
            context.bindService(explicitIntent, usbConnection, Context.BIND_AUTO_CREATE)
            return true
        }
        return false
    }

    /**
     * Undoes init in this order: unregister the callback while the service is still reachable,
     * unbind, purge messages, then remove the receiver. Each step tolerates init not having got
     * that far. Only Msg-coded messages are purged, so queued command-byte messages still run.
     */
    fun deinit(context: Context) {
        getUsbService()?.let { s ->
            try {
                s.unregisterCallback(callback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            context.unbindService(usbConnection)
        } catch (e: IllegalArgumentException) {
            // init() did not bind the service
        }
        Msg.values().forEach { msgType ->
            handler.removeMessages(msgType.value)
        }
        try {
            context.unregisterReceiver(usbReceiver)
        } catch (e: IllegalArgumentException) {
            // init() was refused before registering it
        }
    }

    /**
     * Explicit mode: init runs with explicit set to true so the service lands in the shared global
     * slot, then this context is counted as active. The init result is ignored, so on a disallowed
     * device the listener is still set but nothing is bound.
     */
    fun attachToContext(context: Context, alistener: Listener) {
        init(context, true)
        updateActiveContext(context, true)
        this.listener = alistener
    }

    /**
     * Only the currently tracked context tears down the service. When showInterrupt is set, it
     * sends the interrupt screen before deinit, while sending still works. The reference count is
     * adjusted in every case.
     */
    fun detachFromContext(context: Context, showInterrupt: Boolean) {
        if (getActiveContext() == context) {
            if(showInterrupt) {
                hudScreenAppInterrupted(this)
            }
            deinit(context)
        }
        updateActiveContext(context, false)
        listener = null
    }

    /**
     * saving image files or publishing via hudcast config
     * does not need the HUD to be connected
     */
    private fun isSaveImageOrHudCastEnabled() : Boolean {
        return dirSaveImage.exists() || !hudCastConfig.url.isNullOrBlank()
    }

    /**
     * Worked example: context A is tracked with count 1; attaching A again gives 2, one detach
     * gives 1, and another gives 0, which drops the reference. A call for any other context
     * replaces the tracked one; with active set to false this leaves an empty reference and a
     * count of 0.
     */
    private fun updateActiveContext(context: Context, active: Boolean) : Int {
        if (getActiveContext() == context) {
            val count = if(active) contextRefCount.incrementAndGet() else contextRefCount.decrementAndGet()
            if (count <= 0) {
                activeContext = null
            }
        }
        else {
            activeContext = WeakReference(if(active) context else null)
            contextRefCount.set(if(active) 1 else 0)
        }
        return contextRefCount.get()
    }

    private fun getActiveContext(): Context? {
        return activeContext?.get()
    }

    // Activity lifecycle

    fun onStart(activity: Activity) {
        // In lifecycle mode every start runs init again, and a false result (disallowed brand or
        // no single service) skips counting the context. In explicit mode, attachToContext has
        // already done init.
        if (!explicitInit) {
            if(!init(activity, false)) {
                return
            }
        }
        val appContext = activity.applicationContext
        updateActiveContext(appContext, true)
    }

    fun onStop(activity: Activity, showInterrupt: Boolean) {
        val appContext = activity.applicationContext
        if (getActiveContext() == appContext) {
            // last reference going away: show the interrupt screen
            if (1 == contextRefCount.get() && showInterrupt) {
                hudScreenAppInterrupted(this)
            }
            updateActiveContext(appContext, false)
        }
        else {
            updateActiveContext(appContext, false)
        }
        // Lifecycle mode unbinds on every stop, pairing with the init in onStart.
        if (!explicitInit) {
            deinit(activity)
        }
    }

    /**
     * Sets this listener and refreshes the save and upload targets from the home directory. It
     * then posts the current connection state so the listener hears it right away.
     */
    fun onResume(activity: Activity, listener: Listener) {
        val appContext = activity.applicationContext
        this.listener = listener
        this.listenerName = appContext.toString()
        // update cached home dir/files
        val rootDir = FileUtil.getHomeDirectory(appContext)
        dirSaveImage = File(rootDir, "hud")
        // A URL that is already configured is kept. The file is read only while none is set, and a
        // read or parse failure falls back to an empty config.
        if (hudCastConfig.url.isNullOrBlank()) {
            val hudCastFile = File(rootDir, "hudcast.json")
            hudCastConfig = if (hudCastFile.exists()) {
                try {
                    val jsonStr = hudCastFile.readText()
                    Gson().fromJson(jsonStr, HudCastConfig::class.java)
                } catch (e: Exception) {
                    HudCastConfig()
                }
            } else {
                HudCastConfig()
            }
        }
        handler.obtainMessage(Msg.NOTIFY_LISTENER.value, if (isHudConnected()) 1 else 0, 0).sendToTarget()
    }

    /**
     * Acts only when a listener is set: it drops the listener and stops the IMU so no samples
     * arrive while paused.
     */
    fun onPause(activity: Activity) {
        val appContext = activity.applicationContext
        this.listener?.let {
            this.listener = null
            this.listenerName = ""
            stopImu()
        }
    }


    // started here handling of USB service, implicit or explicit intent instance service provider
    val callback: IHudServiceCallback = object : IHudServiceCallback.Stub() {
        override fun onCamera(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onAudio(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onPing(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onInfo(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onDebugTerminal(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onDisplay(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onSettings(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onImuData(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onData(b: Byte, test: String) {
            handler.obtainMessage(b.toInt(), test).sendToTarget()
        }

        override fun onImage(imageFrame: ImageFrame) {
            handler.obtainMessage(HUD_CommandBYTE.HC_IMAGE.value().toInt(), imageFrame).sendToTarget()
        }

        override fun onJpeg(byteFrame: ByteFrame) {
            handler.obtainMessage(HUD_CommandBYTE.HC_JPEG.value().toInt(), byteFrame).sendToTarget()
        }
    }

    // registered in init()
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // A connect broadcast triggers a fresh query; disconnect and permission refusal both
        // report disconnected.
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "com.quavirix.usbservice.USB_CONNECTED" -> {
                    hudQueryConnected()
                }
                "com.quavirix.usbservice.USB_DISCONNECTED",
                "com.quavirix.usbservice.USB_PERMISSION_NOT_GRANTED" -> {
                    hudDisconnected()
                }
            }
        }
    }

    // handler instantiated, only one here
    val handler = MyHandler(this)

    /**
     * Asks the service on every call; no stored service, or a RemoteException, counts as not
     * connected. Most device operations below check this first.
     */
    fun isHudConnected(): Boolean {
        return try {
            getUsbService()?.hudConnected ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        }
    }

    data class HudDeviceInfo(
        val manufacturer: String?,
        val modelName: String?,
        val modelId: String?,
        val deviceId: String?,
        val serialNumber: String?,
        val hardwareVersion: String?,
        val firmwareVersion: String?,
        val bootloaderVersion: String?,
        val displayWidth: Int?,
        val displayHeight: Int?
    )

    /**
     * Combines the cached info and settings into one JSON string; these are filled by the
     * HC_DEV_INFO and HC_DEV_SETTINGS replies. Before those replies arrive, the fields come from
     * default-constructed objects.
     */
    fun getDeviceInfo() : String {
        val json = Gson().toJson(
            HudDeviceInfo(
                deviceInfo.manId,
                deviceInfo.prodName,
                deviceInfo.prodId,
                deviceInfo.deviceId,
                deviceInfo.serialNum,
                deviceInfo.hwVer,
                deviceInfo.fwVer,
                deviceInfo.blVer,
                deviceSettings.displayWidth,
                deviceSettings.displayHeight
            )
        )
        return json
    }

    fun hudOn(enable: Boolean) {
        if (!isHudConnected()) {
            // the listener may have been notified "onConnected(true)" because of
            // saved images or HudCast, but the display needs a physical HUD
            return
        }
        // displayOn changes only after the call returns without a RemoteException, and turning the
        // display on resends the cached brightness.
        try {
            getUsbService()?.setDisplayOn(enable)
            displayOn = enable
        } catch (e: RemoteException) {
            e.printStackTrace()
            return
        }
        if (enable) {
            updateBrightness(brightness.get())
        }
    }

    fun isHudOn(): Boolean {
        return displayOn
    }

    fun clearHudDisplay() {
        activeView = null
        if (isHudConnected()) {
            try {
                getUsbService()?.clearHudDisplay()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Maps the level to the top of its band: a stored 2 returns 75, while -1 or any other value
     * returns 0.
     */
    fun getBrightness() : Int {
        return when (brightness.get()) {
            0 -> 25 // min
            1 -> 50 // low
            2 -> 75 // med
            3 -> 100 // max
            else -> 0
        }
    }

    /**
     * brightness setter
     *
     * @param percent: mapped to brightness levels 0..3
     *
     * @return: true on success, false if hud not connected
     */
    fun setBrightness(percent: Int) : Boolean {
        if (!isHudConnected()) {
            return false
        }
        // Bands: up to 25 gives 0, 26..50 gives 1, 51..75 gives 2, and above 75 gives 3. For
        // example, 60 sets level 2, which getBrightness then reports as 75. Negative input lands
        // in level 0.
        updateBrightness(
            if (percent <= 25) {
                0
            } else if (percent <= 50) {
                1
            } else if (percent <= 75) {
                2
            } else {
                3
            }
        )
        return true
    }

    fun getScale() : Int {
        return when (scale) {
            HudScale.HUD_SCALE_80 -> 80
            HudScale.HUD_SCALE_85 -> 85
            HudScale.HUD_SCALE_90 -> 90
            HudScale.HUD_SCALE_95 -> 95
            else -> 100
        }
    }

    /**
     * scale setter, resends the cached image with the new scale
     *
     * @param percent: mapped to the nearest scale not below it
     *
     * @return: always true
     */
    fun setScale(percent: Int) : Boolean {
        // For example, 87 selects HUD_SCALE_90 and anything above 95 selects HUD_SCALE_100;
        // getScale returns 90 and 100 for those.
        scale = when {
            (percent <= 80) -> {
                HudScale.HUD_SCALE_80
            }
            (percent <= 85) -> {
                HudScale.HUD_SCALE_85
            }
            (percent <= 90) -> {
                HudScale.HUD_SCALE_90
            }
            (percent <= 95) -> {
                HudScale.HUD_SCALE_95
            }
            else -> {
                HudScale.HUD_SCALE_100
            }
        }
        // Resends the last full frame so the new margins show at once; with no cached image this
        // does nothing.
        sendCachedImage(jpegLastImage)
        return true
    }

    /**
     * Fills the list once per process from the display context's dimension resources. If the 80
     * margin has a zero width or height, the list stays empty, no scale gets padding, and the next
     * call tries again.
     */
    private fun initScalingMargins(context: Context) {
        if (scalingMargins.isNotEmpty()) {
            return
        }
        val res: Resources = context.resources
        val width80 = Point(
            res.getDimensionPixelSize(R.dimen.hud_width80_margin),
            res.getDimensionPixelSize(R.dimen.hud_height80_margin)
        )
        if (0 != width80.x && 0 != width80.y) {
            scalingMargins.add(width80)
            scalingMargins.add(
                Point(
                    res.getDimensionPixelSize(R.dimen.hud_width85_margin),
                    res.getDimensionPixelSize(R.dimen.hud_height85_margin)
                )
            )
            scalingMargins.add(
                Point(
                    res.getDimensionPixelSize(R.dimen.hud_width90_margin),
                    res.getDimensionPixelSize(R.dimen.hud_height90_margin)
                )
            )
            scalingMargins.add(
                Point(
                    res.getDimensionPixelSize(R.dimen.hud_width95_margin),
                    res.getDimensionPixelSize(R.dimen.hud_height95_margin)
                )
            )
        }
    }

    /**
     * Does nothing when disconnected; the service decides the resulting state, which isMicOn reads
     * back.
     */
    fun micOn(enable: Boolean) {
        if (isHudConnected()) {
            try {
                getUsbService()?.setMicrophoneEnabled(enable)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun isMicOn() : Boolean {
        if (!isHudConnected()) {
            return false
        }
        try {
            getUsbService()?.microphoneEnabled?.let { b ->
                return b
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Reports the cached flag, but clears it first when the HUD is gone so a later reconnect does
     * not report a running camera.
     */
    fun isCameraOn() : Boolean {
        return if (!isHudConnected()) {
            cameraOn = false
            false
        } else cameraOn
    }

    fun cameraStartCapture(rawJpegMode: Boolean) {
        // cameraOn reflects whether the chosen start request returned without a RemoteException;
        // rawJpegMode picks the raw capture call.
        cameraOn = if (isHudConnected()) {
            try {
                if (rawJpegMode) {
                    getUsbService()?.startRawCameraCapture()
                } else {
                    getUsbService()?.startCameraCapture()
                }
                true
            } catch (e: RemoteException) {
                e.printStackTrace()
                false
            }
        } else {
            false
        }
    }

    fun cameraStopCapture() {
        if (isHudConnected()) {
            try {
                getUsbService()?.stopCamera()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // Cleared even when disconnected.
        cameraOn = false
    }

    private fun convertCameraResolutionFromInterface(res: ZebraHud.HudCameraResolution) : CameraResolution {
        return CameraResolution(res.width, res.height, res.maxZoom)
    }

    private fun convertCameraResolutionToInterface(res: CameraResolution) : ZebraHud.HudCameraResolution {
        val ret = ZebraHud.HudCameraResolution()
        ret.width = res.width
        ret.height = res.height
        ret.maxZoom = res.maxZoom
        return ret
    }

    /**
     * Removes duplicates, keeping the first occurrence, then sorts. For example, (1280,720,4),
     * (640,480,2), (1280,720,4) becomes (640,480,2), (1280,720,4).
     */
    private fun convertCameraResolutionList(list: List<CameraResolution>) : List<ZebraHud.HudCameraResolution> {

        val filteredList = ArrayList<ZebraHud.HudCameraResolution>()
        list.forEach { res ->
            // filter out duplicate resolutions
            val reso = filteredList.firstOrNull {
                (
                    it.width == res.width && it.height == res.height && it.maxZoom == res.maxZoom
                )
            }
            if (null == reso) {
                filteredList.add(convertCameraResolutionToInterface(res))
            }
        }
        if (filteredList.size > 1) {
            // A stable sort on width only, so entries with equal widths keep the order the service
            // listed them in.
            filteredList.sortBy { (it.width) }
        }
        return filteredList
    }

    fun cameraGetAllResolutions() : List<ZebraHud.HudCameraResolution> {
        if (!isHudConnected()) {
            return emptyList()
        }
        return try {
            // A null list from the service returns empty right away.
            val resolutions = getUsbService()?.supportedCameraResolutions ?: return emptyList()
            convertCameraResolutionList(resolutions)
        } catch (e: RemoteException) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun cameraGetCurrentResolution() : ZebraHud.HudCameraResolution? {
        if (!isHudConnected()) {
            return null
        }
        try {
            val reso = getUsbService()?.currentCameraResolution
            return convertCameraResolutionToInterface(reso ?: return null)
        } catch (e: RemoteException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Returns false when disconnected, when there is no service, or on a RemoteException. A
     * successful change also resets zoom to 0.
     */
    fun cameraSetCurrentResolution(res: ZebraHud.HudCameraResolution) : Boolean {
        if (!isHudConnected()) {
            return false
        }
        val setSuccess = try {
            getUsbService()?.setCameraResolution(
                convertCameraResolutionFromInterface(res)
            ) ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        }
        if (setSuccess) {
            cameraSetZoom(0)
        }
        return setSuccess
    }

    fun cameraGetZoom() : Int {
        if (!isHudConnected()) {
            return 0
        }
        try {
            return getUsbService()?.cameraZoom ?: 0
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        return 0
    }

    fun cameraSetZoom(zoom: Int) : Boolean {
        if (!isHudConnected()) {
            return false
        }
        try {
            return getUsbService()?.setCameraZoom(zoom) ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * get720Framerate only sends a request. Its reply arrives later as HC_DEV_720_FPS and updates
     * camera720pFramerate, so this returns the value cached before that reply, which is 0 right
     * after cameraSetDefault720pFramerate.
     */
    fun cameraGet720pFramerate() : Int {
        if (!isHudConnected()) {
            return 0
        }
        try {
            getUsbService()?.get720Framerate()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        return camera720pFramerate
    }

    /**
     * The request is sent without checking the connection, and the cache changes only for values
     * in ZebraHud.ListCamera720pFramerates. toByte keeps only the low 8 bits, so values above 127
     * wrap to negative.
     */
    fun cameraSet720pFramerate(framerate: Int) {
        try {
            getUsbService()?.set720Framerate(framerate.toByte())
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (ZebraHud.ListCamera720pFramerates.contains(framerate)) {
            camera720pFramerate = framerate
        }
    }

    /**
     * Runs on each connection query; clearing the cache sends the next HC_DEV_720_FPS reply
     * through the force-15 path.
     */
    private fun cameraSetDefault720pFramerate() {
        camera720pFramerate = 0
        cameraGet720pFramerate()
    }

    /**
     * Like the framerate getter, the real status arrives later as HC_IMU_STATUS, and this returns
     * the flag cached before that. The flag is forced to false when disconnected or when the call
     * fails.
     */
    fun getImuStatus() : Boolean {
        if (isHudConnected()) {
            try {
                getUsbService()?.getImuStatus()
            } catch (e: RemoteException) {
                e.printStackTrace()
                imuEnabled = false
                return false
            }
        } else {
            imuEnabled = false
            return false
        }
        return imuEnabled
    }

    /**
     * The listener is kept only when connected, not null, and startImu did not throw. In every
     * other case the listener is cleared and imuEnabled becomes false, so passing null stops
     * delivery locally without telling the device.
     */
    fun startImu(listener: ZebraHud.ImuListener?) {
        var newListener: ZebraHud.ImuListener? = null
        if (isHudConnected() && listener != null) {
            try {
                getUsbService()?.startImu()
                newListener = listener
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        this.imuListener = newListener
        imuEnabled = newListener != null
    }

    fun stopImu() {
        if (isHudConnected()) {
            try {
                getUsbService()?.stopImu()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        imuListener = null
        imuEnabled = false
    }

    fun showMessage(title: String?, message: String?) : ByteArray? {
        return hudScreenMessage(this, title, message)
    }

    /**
     * Inflates layoutId into the zebra_hud_margin container of a fresh hud_frame and returns the
     * frame root, not the inflated layout. sendHudView needs that root, because updateScale looks
     * for the margin container inside it.
     */
    fun createHudView(layoutId: Int) : View? {
        return getHudViewBinding()?.let {
            try {
                it.layoutInflater.inflate(layoutId, it.viewGroupRoot, it.attachToRoot)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            return it.hudScreen
        }
    }

    /**
     * Returns null when the brand check failed, no context is active, or hud_frame cannot be
     * inflated. Layouts are inflated against the virtual display's context wrapped in the app
     * theme.
     */
    fun getHudViewBinding() : ZebraHud.HudViewBinding? {
        if (!allowed) {
            return null
        }
        getActiveContext()?.let {
            val displayContext = HudVirtualDisplay.getDisplayContext(it)
            val layoutInflater = LayoutInflater.from(ContextThemeWrapper(displayContext, idTheme))
            val hudView = try {
                layoutInflater.inflate(R.layout.hud_frame, null, false)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
            initScalingMargins(displayContext)
            val toRoot = true
            return ZebraHud.HudViewBinding().apply {
                this.layoutInflater = layoutInflater
                this.viewGroupRoot = hudView.findViewById(R.id.zebra_hud_margin)
                this.attachToRoot = toRoot
                this.hudScreen = hudView
            }
        }
        return null
    }

    /**
     * Returns null when disallowed or when the view is null, and turns the display on if needed.
     * The view is rendered twice: once without padding, for caching, saving and the return value,
     * and once with the current scale's padding for the device. The view keeps the scaled padding
     * afterwards.
     */
    fun sendHudView(view: View?) : ByteArray? {
        if (allowed && null != view) {
            activeView = WeakReference(view)
            if (!isHudOn()) {
                hudOn(true)
            }
            // capture the full image without margins
            updateScale(view, null)
            val imageFull = HudVirtualDisplay.createJpegFromView(view)
            // capture again with the margins of the current scale, unless it is 100
            val imageScaled = if (HudScale.HUD_SCALE_100 == scale) imageFull else {
                updateScale(view, scale)
                HudVirtualDisplay.createJpegFromView(view)
            }
            // send scaled image, but caches full image
            return sendByteArray(imageFull,imageScaled)
        }
        return null
    }

    fun sendHudViewBinding(binding: ZebraHud.HudViewBinding?) : ByteArray? {
        return sendHudView(binding?.hudScreen)
    }

    /**
     * The ordinal lookup assumes HudScale declares its steps in the same order initScalingMargins
     * adds them. A null scale or an ordinal past the list gets zero padding, and a view without
     * zebra_hud_margin is left untouched.
     */
    private fun updateScale(view: View, scale: HudScale?) {
        val layout = view.findViewById<LinearLayout>(R.id.zebra_hud_margin)
        if (null != layout) {
            // evaluate margin
            if (null != scale && scale.ordinal < scalingMargins.size) {
                val point = scalingMargins[scale.ordinal]
                layout.setPadding(point.x, point.y, point.x, point.y);
            } else {
                layout.setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Needs at least one of jim, imageFilename, jimBase or jpegImage; directoryImages alone
     * returns null. hudDrawJim does the drawing and ends in sendHudView. Returns null when no
     * context is active.
     */
    fun sendJim(jim: String?, directoryImages: String?, imageFilename: String?, jimBase: String?, jpegImage: ByteArray?) : ByteArray? {
        if (!allowed) {
            return null
        }
        if ((jim.isNullOrBlank()) && (imageFilename.isNullOrBlank()) && (jimBase.isNullOrBlank()) && null == jpegImage) {
            return null
        }
        if (!isHudOn()) {
            hudOn(true)
        }
        getActiveContext()?.let { context ->
            val imageByteArray: ByteArray? = hudDrawJim(context, this, jim, directoryImages, imageFilename, jimBase, jpegImage)

            return imageByteArray
        }
        return null
    }

    fun sendBitmap(bitmap: Bitmap?) : ByteArray? {
        return hudScreenImage(this, bitmap)
    }

    /**
     * Draws the JPEG as a full-screen background through sendJim, so it is redrawn with the
     * current margins, then records it as the last image.
     */
    fun sendCachedImage(image: ByteArray?) {
        if(!allowed) {
            return
        }
        image?.let {
            sendJim(null, null, null, null, it)
            jpegLastImage = it
        }
    }

    /**
     * Skips views, scaling, caching, saving and listener notification; the service receives the
     * bitmap unchanged.
     */
    fun sendBitmapDirect(bitmap: Bitmap?) : Boolean {
        if (isHudConnected() && null != bitmap) {
            try {
                return getUsbService()?.sendImageToHud(ImageFrame(bitmap)) ?: false
            } catch (e: RemoteException) {
                e.printStackTrace()
                return false
            }
        }
        return false
    }

    /**
     * Sends the bytes unscaled through sendByteArray; with no scaled copy given, sendByteArray
     * skips saving, the listener notice and caching.
     */
    fun sendJpegDirect(jpeg: ByteArray?) : Boolean {
        return isHudConnected() && null != jpeg && null != sendByteArray(jpeg, null)
    }

    /**
     * Saves or uploads the frame unless it matches the last one. The listener then gets its own
     * copy through the handler, so the call runs on the handler's thread and does not share the
     * caller's array.
     */
    private fun postSendImage(imageBin: ByteArray) {
        System.currentTimeMillis().let { ts ->
            crcLastSaveImage = saveImage(crcLastSaveImage, imageBin, ts)
        }
        listener?.let {
            handler.obtainMessage(Msg.HUDIMAGE_LISTENER.value, Arrays.copyOf(imageBin, imageBin.size)).sendToTarget()
        }
    }

    /**
     * Returns bytesFull whether or not the HUD is connected, and null only for empty input. An
     * empty bytesScaled falls back to the full image for sending, while a null bytesScaled also
     * skips saving, notifying and caching.
     */
    private fun sendByteArray(bytesFull: ByteArray, bytesScaled: ByteArray?) : ByteArray? {
        if (bytesFull.isEmpty()) {
            return null
        }
        if (isHudConnected()) {
            System.currentTimeMillis().let { ts_send ->
                // send the scaled image if there is one, otherwise the full one
                val frameJpeg = ByteFrame()
                frameJpeg.set_byte(if(null == bytesScaled || bytesScaled.isEmpty()) bytesFull else bytesScaled)
                try {
                    getUsbService()?.sendBufferToHud(frameJpeg)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                timestampLastImageSent = ts_send
            }
        }
        // save and notify here
        if (null != bytesScaled) {
            postSendImage(bytesFull)
            jpegLastImage = bytesFull
        }
        return bytesFull
    }

    /**
     * @return:
     * - crc of the image
     * - crcLast, if the image is a duplicate or no filename could be generated
     */
    private fun saveImage(crcLast: Long, imageBin: ByteArray, ts: Long) : Long {
        // calculate checksum and compare with last
        //  if duplicate image, don't save nor publish it
        val crc = CRC32()
        // Example: the same frame passed twice gives the same CRC32 value, so the second call
        // returns crcLast and neither writes a file nor uploads.
        crc.update(imageBin)
        if (crc.value == crcLast) {
            return crcLast
        }
        // Names include milliseconds, so frames saved within the same second get different files;
        // the stream is opened without append, so a repeated name overwrites.
        val filename = FileUtil.generateTimestampFilename("yyyyMMdd'T'HHmmss.SSS'.jpg'", ts)
        if (filename.isNullOrBlank()) {
            return crcLast
        }
        // The folder is never created here; saving happens only when it already exists.
        if (dirSaveImage.exists()) {
            val imgFile = File(dirSaveImage, filename)
            var outputStream: FileOutputStream? = null
            try {
                outputStream = FileOutputStream(imgFile, false)
                outputStream.write(imageBin)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                outputStream?.close()
            }
            // Add some metadata
            try {
                // EXIF tags are written after the stream is closed; a failure here leaves the
                // plain JPEG in place.
                val exifInterface = ExifInterface(imgFile)
                val dateStr = FileUtil.formatDate("yyyy:MM:dd HH:mm:ss", ts)
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME,
                    dateStr
                )
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                    dateStr
                )
                exifInterface.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "Zebra HUD screen capture")
                exifInterface.saveAttributes()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!hudCastConfig.url.isNullOrBlank()) {
            // Each upload runs on its own new thread, so the caller is not held by the connect and
            // read timeouts. The body is a hand-built multipart form with one photo part and the
            // fixed boundary, and only a non-200 status is logged.
            thread(start=true) {
                var connection: HttpURLConnection? = null
                var wr: DataOutputStream? = null
                try {
                    val url = URL(hudCastConfig.url)
                    connection = url.openConnection() as HttpURLConnection
                    connection.readTimeout = 15000 // 0x3a98
                    connection.connectTimeout = 15000
                    connection.setRequestProperty("Content-Type", "multipart/form-data")
                    connection.useCaches = false
                    connection.doOutput = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Connection", "Keep-Alive")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=*****"
                    )
                    connection.setRequestProperty("Description", "Zebra HUD screen capture")
                    if (!hudCastConfig.uid.isNullOrBlank()) {
                        connection.setRequestProperty("UID", hudCastConfig.uid)
                    }
                    wr = DataOutputStream(connection.outputStream)
                    wr.writeBytes("--*****\r\n")
                    wr.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\"$filename\"\r\n\r\n")
                    wr.write(imageBin)
                    wr.writeBytes("\r\n")
                    wr.writeBytes("--*****--\r\n")
                    wr.flush()
                    wr.close()
                    wr = null
                    val responseStatusCode = connection.responseCode
                    if (responseStatusCode != HttpURLConnection.HTTP_OK) {
                        val responseStatusMessage = connection.responseMessage
                        Log.e("ZebraHud", "Failure ($responseStatusMessage)")
                    }
                } catch (e: Exception) {
                    // failure is ignored
                } finally {
                    wr?.close()
                    connection?.disconnect()
                }
            }
        }
        // The new CRC is returned even when there is neither a folder nor a URL, so later
        // duplicates are still skipped.
        return crc.value
    }


    // HUD service utils

    private fun createExplicitFromImplicitIntent(context: Context): Intent? {
        // implicit intent, converted to an explicit one with the resolved ComponentName
        val implicitIntent = Intent("com.quavirix.hudservice.SERVICE")
        // Binding a service needs an explicit intent on current Android versions, so the action is
        // resolved to one component. Zero or several matches return null, and init then returns
        // false.
        val packageManager: PackageManager? = context.packageManager
        // Retrieve all services that can match the given intent
        val resolveInfo = packageManager?.queryIntentServices(implicitIntent, 0) ?: return null
        // Get component info and create ComponentName
        return if (1 == resolveInfo.size) {
            val serviceInfo: ResolveInfo = resolveInfo[0]
            val packageName = serviceInfo.serviceInfo.packageName
            val className: String = serviceInfo.serviceInfo.name
            val component = ComponentName(packageName, className)
            // Create a new intent. Use the old one for extras and such reuse
            val explicitIntent = Intent(implicitIntent)
            // Set the component to be explicit
            explicitIntent.component = component
            explicitIntent
        }
        else {
            null
        }
    }

    /**
     * The global explicit-mode service takes priority over this instance's; the null check and the
     * returned value come from two separate reads.
     */
    private fun getUsbService(): IHudService? {
        return if (null != globalUsbService.get()) globalUsbService.get() else {
            instanceUsbService.get()
        }
    }

    /**
     * The mode at the time of the call picks the slot, and onServiceDisconnected clears the slot
     * chosen by the mode at that later time.
     */
    private fun setUsbService(service: IHudService?) {
        if (explicitInit) {
            globalUsbService.set(service)
        } else {
            instanceUsbService.set(service)
        }
    }


    // HUD service, which is exposed via the handler
    fun hudQueryConnected() {
        // a simple message because onServiceConnected may be called more than once
        if (!handler.hasMessages(Msg.QUERY_HUD_CONNECTED.value)) {
            handler.obtainMessage(Msg.QUERY_HUD_CONNECTED.value).sendToTarget()
        }
    }

    /**
     * Re-arms brightness reapply unless the level is unknown (-1), then reports disconnected. The
     * listener can still get true if saving or upload is configured.
     */
    fun hudDisconnected() {
        if (-1 != brightness.get()) {
            brightnessReapply = true
        }
        handler.obtainMessage(Msg.NOTIFY_LISTENER.value, 0, 0).sendToTarget()
    }

    /**
     * Caches the level whenever no RemoteException is thrown, which includes the case where no
     * service is stored.
     */
    private fun updateBrightness(bl: Int) {
        try {
            getUsbService()?.setBrightnessLevel(bl.toByte())
            brightness.set(bl)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Every method is called from MyHandler, on the thread that created the Hud.
     */
    interface Listener {
        // image interfaces
        fun onImageUpdated(newImage: ByteArray)
        fun onCameraImage(newImage: Bitmap)
        fun onCameraImageRawJpeg(newImage: ByteArray)
        // connection interfaces
        fun onConnected(isConnected: Boolean)
    }
}
