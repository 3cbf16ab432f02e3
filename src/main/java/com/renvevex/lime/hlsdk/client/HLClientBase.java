/*
 * Shared state and helpers behind the call client: the video manager, Fermata and Galdr clients,
 * the current call, the promise returned from startCall, the callInfo map that promise resolves
 * with, and a weak reference to the starting context. The fields are public and are read and reset
 * by HLCallDelegateImpl as well as by the subclass; a non-null callPromise marks a call in
 * progress. It also supplies already-settled promises, the in-call service class with a default,
 * and connection status changes posted on the default EventBus.
 */
package com.renvevex.lime.hlsdk.client;

import android.content.Context;
import android.content.Intent;

import com.renvevex.libballyhooj.fermata.FermataClient;
import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.lime.hlsdk.services.InCallService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

public abstract class HLClientBase {

    /**
     * Key under which callInfo holds the call id once the call screen opens.
     */
    public static final String CALL_ID_KEY = "HLCallInfoCallID";

    private String apiKey;
    /**
     * Activities placed below InCallActivity when it opens; empty means it opens alone. Cleared
     * when a call ends.
     */
    private List<Intent> taskStackIntents = new ArrayList<>();

    public HLGssVideoManager gssVideoManager;
    public FermataClient fermataClient;
    public HLGaldrClient galdrClient;
    /**
     * Null means no call in progress; set to null again on end, failure, rejection or stop.
     */
    public DeferredObject<Map<String, Object>, Throwable, Void> callPromise;
    public HLCall currentCall;
    /**
     * A Hashtable, so it is synchronized and rejects null keys and values.
     */
    public Map<String, Object> callInfo = new Hashtable<>();
    /**
     * Held weakly, so getContext returns null once the context is collected; set only when
     * HLClient.startCall accepts a call.
     */
    public WeakReference<Context> contextRef;
    public HLCallDelegateImpl delegateImpl;
    public HLConnectionStatus connectionStatus = HLConnectionStatus.CONNECTING;

    private Class inCallServiceClass;
    @SuppressWarnings("unused")
    private String unusedText = "";

    /**
     * Resolves with the shared callInfo map itself, so later changes to it are visible to the
     * receiver.
     */
    public Promise resolvedPromise() {
        return new DeferredObject<>().resolve(callInfo).promise();
    }

    public Promise rejectedPromise(String message) {
        // The message is wrapped in a new Exception as the rejection value.
        return new DeferredObject<Map<String, Object>, Throwable, Void>().reject(new Exception(message)).promise();
    }

    public abstract Promise startCall(HLCall call, Context context);
    public abstract Promise startCall(HLCall call, Context context, Class<? extends InCallService> inCallServiceClass);
    public abstract Promise startCall(HLCall call, Context context, Class<? extends InCallService> inCallServiceClass, Environment.DataCenter dataCenter);

    public void setCallPromise(DeferredObject<Map<String, Object>, Throwable, Void> callPromise) {
        this.callPromise = callPromise;
    }

    public Map<String, Object> getCallInfo() {
        return callInfo;
    }

    public Context getContext() {
        return contextRef.get();
    }

    public DeferredObject<Map<String, Object>, Throwable, Void> getCallPromise() {
        return callPromise;
    }

    public HLCall getCurrentCall() {
        return currentCall;
    }

    public List<Intent> getTaskStackIntents() {
        return taskStackIntents;
    }

    public void shutdownGaldrClient() {
        this.galdrClient.shutdown();
    }

    public UserInterface getCurrentUser() {
        return galdrClient.getCurrentUser();
    }

    /**
     * Reads the video manager singleton directly; HLClient sets gssVideoManager to that same
     * singleton.
     */
    public String getHLCallId() {
        return HLGssVideoManager.getInstance().getCallId();
    }

    public HLGaldrClient getHLGaldrClient() {
        return this.galdrClient;
    }

    public String getTorvaTorApiKey() {
        return this.apiKey;
    }

    public void setTorvaTorApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setInCallService(Class<? extends InCallService> inCallServiceClass) {
        Timber.d("setInCallService");
        this.inCallServiceClass = inCallServiceClass;
    }

    public Class getInCallService() {
        Timber.d("getInCallService");
        if(this.inCallServiceClass == null) {
            return DefaultInCallService.class;
        } else {
            return this.inCallServiceClass;
        }
    }

    public void setHLConnectionStatus(HLConnectionStatus status){
        // The event is posted only when the status changes, but the status is stored either way.
        if(connectionStatus != status) {
            EventBus.getDefault().post(new HLFullClientConnection(status));
        }
        connectionStatus = status;
    }

    public void setTaskStackIntents(ArrayList<Intent> taskStackIntents) {
        // The list is kept, not copied, so the clear at call end empties the caller's own list.
        this.taskStackIntents = taskStackIntents;
    }

    public void setTheme(HLTheme theme) {
        ThemeManager.getInstance().setHLTheme(theme);
    }
}
