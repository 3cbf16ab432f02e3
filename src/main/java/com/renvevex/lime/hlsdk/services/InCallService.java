/*
 * Bound Android service that stays in the foreground while a call is active and gives the in-call
 * screen a binder for hang-up. Binding starts the foreground notification, and the activity then
 * registers itself through setInCallActivity. A HANGUP intent from the notification ends the call
 * through that activity and stops the service. Subclasses supply onCallEnded and onScreenCaptured.
 */
package com.renvevex.lime.hlsdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLClientDelegate;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.CallNotifications;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public abstract class InCallService extends Service implements HLClientDelegate {

    private final InCallServiceBinder binder = new InCallServiceBinder();

    public InCallService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Notification notification = CallNotifications.createActiveCallNotification(this);
        // 4 is the notification id passed with the foreground notification.
        startForeground(4, notification);
        return binder;
    }

    @Override
    public abstract void onCallEnded(HLCall call, String explanation);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public abstract void onScreenCaptured(HLCall call, Bitmap image);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");
        // Only the hang-up action does anything; other actions and null intents just return.
        if (intent != null && TextUtils.equals(intent.getAction(), "com.renvevex.lime.HANGUP")) {
            HLClient.getInstance().getHLGaldrClient().sendUserLogEvent(LogLevel.INFO, "user touched hang up in call from notification.");
            binder.hangUp();
            stopSelf();
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public class InCallServiceBinder extends Binder {

        /**
         * Held weakly so the binder does not keep the activity alive; hangUp does nothing once the
         * referenced activity is gone.
         */
        public WeakReference<InCallActivity> activityRef;

        public void hangUp() {
            if (activityRef.get() != null) {
                activityRef.get().endCall(CallEndReason.LOCAL_HUNGUP, false);
            }
        }

        public InCallService getService() {
            return InCallService.this;
        }

        public void setInCallActivity(InCallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
