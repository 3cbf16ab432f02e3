/*
 * Publishes, through LiveData, whether a phone call is in progress on the device. start registers
 * for phone state broadcasts and stop unregisters them. attach posts the current audio mode as the
 * initial value, and detach posts false. Every update uses postValue, so callers can be on any
 * thread and observers get the value on the main thread.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import timber.log.Timber;

/**
 * Tells the video call whether a phone call is connected on the device, so the call's microphone
 * can stay off meanwhile. start/stop follow the phone state broadcasts; attach/detach publish the
 * current state and clear it.
 */
public class OpenTokConnector {

    private final Context context;
    /**
     * Starts as false until a broadcast or attach supplies a value.
     */
    private final MutableLiveData<Boolean> connectedState = new MutableLiveData<>(false);
    private boolean listening;

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Timber.d("phone state %s", state);
            // Only OFFHOOK counts as connected; RINGING, IDLE or a missing extra post false.
            connectedState.postValue(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state));
        }
    };

    public OpenTokConnector(Context context, OpenTokSessionManager sessionManager) {
        this.context = context;
    }

    /**
     * listening prevents a second registration. It also keeps stop from unregistering a receiver
     * that was never registered, which Context would reject with an exception.
     */
    public synchronized void start() {
        if (!listening) {
            context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            listening = true;
        }
    }

    public synchronized void stop() {
        if (listening) {
            context.unregisterReceiver(phoneStateReceiver);
            listening = false;
        }
    }

    public void attach() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager is treated as no call.
        connectedState.postValue(audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL);
    }

    public void detach() {
        connectedState.postValue(false);
    }

    public LiveData<Boolean> getConnectedState() {
        return connectedState;
    }
}
