/*
 * Process-wide singleton that starts and stops calls. startCall validates the datacenter, records
 * the API key and optional in-call service, and refuses a new call while a call promise exists or
 * the video session is active. Otherwise it creates the call promise, starts the Galdr client, and
 * once the user info update succeeds gives the video manager the context, session data and
 * delegate and points the Fermata client at the datacenter's host. HLCallDelegateImpl later
 * settles the returned promise when the session is ready or ends, and stopCurrentCall settles it
 * from the app side.
 */
package com.renvevex.lime.hlsdk.client;

import android.content.Context;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.fermata.FermataClient;
import com.renvevex.lime.hlsdk.HLEventBusIndex;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.InCallService;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

public class HLClient extends HLClientBase {

    private static HLClient instance;

    private HLClient() {
        try {
            EventBus.builder().addIndex(new HLEventBusIndex()).installDefaultEventBus();
        } catch (EventBusException e) {
            Timber.w("EventBus was in use before the SDK started; it finds handlers by reflection");
        }
        this.gssVideoManager = HLGssVideoManager.getInstance();
        this.fermataClient = FermataClient.getInstance();
        this.galdrClient = new HLGaldrClient();
        // The delegate gets this client so it can read and clear callPromise, currentCall and
        // callInfo.
        this.delegateImpl = new HLCallDelegateImpl(this);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized HLClient getInstance() {
        if(instance == null) {
            instance = new HLClient();
        }
        return instance;
    }

    /**
     * Host and port come from shared preferences, falling back to the datacenter's ballyhoo_host
     * and the bundled port resource. The datacenter must be a key of ENVIRONMENT_CONFIG, which
     * startCall checks first. The auth token and WAITING_FOR_VIDEO state are set before
     * updateUserInfo, whose deferred is returned.
     */
    public Deferred startUpClients(Context context, HLCall call, String datacenter) {
        String galdrBaseUrl = SharedPrefsUtil.Companion.readSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, Environment.ENVIRONMENT_CONFIG.get(datacenter).get("ballyhoo_host"));
        int galdrPort = SharedPrefsUtil.Companion.readSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, context.getResources().getInteger(R.integer.ballyhoo_host_port));
        galdrClient.startUp(context, galdrBaseUrl, galdrPort, call.getTorvatorAPIKey());
        galdrClient.getCurrentUser().setAuthToken(call.getUserToken());
        galdrClient.setClientState(HLGaldrClientState.States.WAITING_FOR_VIDEO.getState());

        return galdrClient.updateUserInfo(galdrClient.getCurrentUser());
    }

    public void setHLClientDelegate(HLClientDelegate hlClientDelegate) {
        this.delegateImpl.setDelegate(hlClientDelegate);
    }

    @Override
    public Promise startCall(HLCall call, Context context) {
        return startCall(call, context, null);
    }

    @Override
    public Promise startCall(HLCall call, Context context, Class<? extends InCallService> inCallServiceClass) {
        return startCall(call, context, inCallServiceClass, Environment.DEFAULT_DATACENTER);
    }

    @Override
    public Promise startCall(HLCall call, Context context, Class<? extends InCallService> inCallServiceClass, Environment.DataCenter dataCenter) {
        // 1. Datacenter: check to see if it is valid
        String datacenter = dataCenter.getLabel();
        // An unknown datacenter returns a rejected promise before any other state changes.
        if(Environment.ENVIRONMENT_CONFIG.containsKey(datacenter)) {
            SharedPrefsUtil.Companion.saveSharedSetting(context, "hl_data_center", datacenter);
        } else {
            return rejectedPromise("Invalid data center specified");
        }

        // 2. API Key
        setTorvaTorApiKey(call.getTorvatorAPIKey());

        // 3. In-call Service
        if(inCallServiceClass != null) {
            setInCallService(inCallServiceClass);
        }

        // 4. Check if we are currently in a call
        if(callPromise == null && !gssVideoManager.isActive()) {
            contextRef = new WeakReference<>(context);
            this.currentCall = call;
            // Set before startup begins, so a second startCall made during startup is refused.
            this.callPromise = new DeferredObject<>();
            startUpClients(context, call, datacenter)
                    .addBlocks(result -> applyCallSettings(call, datacenter, result),
                            e -> failCall(e));
            return callPromise.promise();
        } else {
            return rejectedPromise("Call in progress.");
        }
    }

    /**
     * callInfo is cleared here so a previous call id is not returned with the new call; the
     * startup result passes through unchanged.
     */
    private Object applyCallSettings(HLCall call, String datacenter, Object result) throws Exception {
        gssVideoManager.setContext(contextRef.get());
        gssVideoManager.setSessionData(currentCall, delegateImpl);
        fermataClient.setApiKey(call.getTorvatorAPIKey());
        fermataClient.setHost(Environment.ENVIRONMENT_CONFIG.get(datacenter).get("fermata_host"));
        callInfo.clear();
        return result;
    }

    /**
     * Rejects the caller's promise and clears it so startCall can be tried again.
     */
    private Object failCall(Throwable e) throws Exception {
        callPromise.reject(e);
        callPromise = null;
        return e;
    }

    /**
     * Galdr is always shut down, even when there is no call. If leaving the session throws,
     * callPromise stays set and its message is returned as the rejection.
     */
    public Promise stopCurrentCall() {
        shutdownGaldrClient();
        String errorMessage = "Start a call first!";
        if(callPromise != null) {
            if(callPromise.isPending()) {
                // A call still starting is rejected with LOCAL_HUNGUP before the session is left.
                callPromise.reject(new Exception(CallEndReason.LOCAL_HUNGUP.toString()));
            }

            try {
                if(gssVideoManager.isActive()) {
                    gssVideoManager.leaveVideoSessionFromApp(CallEndReason.LOCAL_HUNGUP);
                }
                callPromise = null;
                return resolvedPromise();
            } catch(Exception e) {
                errorMessage = e.getMessage();
            }
        }

        // Reached with "Start a call first!" when there is no promise, or with the exception
        // message when leaving failed.
        return rejectedPromise(errorMessage);
    }
}
