/*
 * Receives call lifecycle events from the video session and turns them into the outcome of the
 * call promise held by HLClientBase and into callbacks on the app's HLClientDelegate. When the
 * session is ready and the promise is still pending, it fetches the user's permissions, loads them
 * into HLPermissions, then opens InCallActivity and resolves the promise with callInfo; a failed
 * lookup rejects it instead. End and failure events shut down the Galdr client, settle or report
 * the call, and set the promise to null so HLClient accepts a new call.
 */
package com.renvevex.lime.hlsdk.client;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.TaskStackBuilder;

import com.renvevex.libballyhooj.fermata.FermataClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.CallEventListener;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class HLCallDelegateImpl implements CallEventListener {

    /**
     * Null until setDelegate runs; each callback checks both the reference and its referent before
     * use.
     */
    private WeakReference<HLClientDelegate> delegateRef;
    private HLClientBase clientBase;

    public HLCallDelegateImpl(HLClientBase clientBase) {
        this.clientBase = clientBase;
    }

    @Override
    public void onCallEnded(CallFinishedEvent event) {
        clientBase.shutdownGaldrClient();
        // Clears the app-supplied back stack so the next call does not rebuild it.
        clientBase.getTaskStackIntents().clear();
        if(clientBase.getCallPromise() != null && clientBase.getCallPromise().isResolved()) {
            if(delegateRef != null && delegateRef.get() != null) {
                delegateRef.get().onCallEnded(clientBase.getCurrentCall(), event.getCallEndReason().toString());
            }
        } else if(clientBase.getCallPromise() != null && clientBase.getCallPromise().isPending()) {
            clientBase.getCallPromise().reject(new Exception(event.getCallEndReason().toString()));
        }
        // A null promise is what lets HLClient.startCall accept the next call.
        clientBase.setCallPromise(null);
    }

    @Override
    public void onCallFailed(String message) {
        clientBase.shutdownGaldrClient();
        if(clientBase.getCallPromise() != null && clientBase.getCallPromise().isPending()) clientBase.getCallPromise().reject(new Exception(message));
        if(delegateRef != null && delegateRef.get() != null) {
            delegateRef.get().onCallEnded(clientBase.getCurrentCall(), message);
        }
        clientBase.setCallPromise(null);
    }

    @Override
    public void onCallReady(String callId) {
        // No promise: the call was already rejected, ended or stopped.
        if(clientBase.getCallPromise() == null) {
            return;
        }
        if(clientBase.getCallPromise().isPending()) {
            // Load the user's permissions before opening the call screen
            FermataClient.getInstance()
                    .getUserPermissions(clientBase.getCurrentCall().getUserToken())
                    .addBlocks((List permissions) -> startCallWithPermissions(callId, permissions),
                            e -> rejectCall(e));
        } else {
            // A promise that is no longer pending only updates the Galdr state;
            // startInCallActivity then does nothing if the promise has already resolved.
            clientBase.getHLGaldrClient().getClientState().onCallReady();
            startInCallActivity(callId);
        }
    }

    /**
     * Earlier permissions are reset first so none carry over from a previous user; the raw list is
     * treated as strings.
     */
    private Object startCallWithPermissions(String callId, List permissions) throws Exception {
        HLPermissions.reset();
        for(String permission : (List<String>) permissions) {
            HLPermissions.enable(permission);
        }
        startInCallActivity(callId);
        return null;
    }

    /**
     * Acts only while the promise is pending; otherwise the error is just passed back.
     */
    private Object rejectCall(Throwable e) throws Exception {
        if(clientBase.getCallPromise() != null && clientBase.getCallPromise().isPending()) {
            clientBase.getCallPromise().reject(e);
            clientBase.shutdownGaldrClient();
            // No screen was opened, so the session is left without the CallFinishedEvent that
            // leaveVideoSessionFromApp posts for one.
            clientBase.gssVideoManager.leaveVideoSession(CallEndReason.UNKNOWN);
            clientBase.setCallPromise(null);
        }
        return e;
    }

    /**
     * Opens the call screen and then resolves the promise with callInfo carrying the call id. With
     * app-supplied intents, each one gets the call id and InCallActivity is pushed on top of them,
     * so back navigation leads through that stack; with none, it starts alone.
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an Activity.
     */
    private void startInCallActivity(String callId) {
        if(clientBase.getCallPromise() != null && !clientBase.getCallPromise().isResolved()) {
            Intent inCallIntent = new Intent(clientBase.getContext(), InCallActivity.class);
            inCallIntent.putExtra("autoEnableCamera", clientBase.getCurrentCall().getAutoEnableCamera());
            inCallIntent.putExtra("autoEnableMicrophone", clientBase.getCurrentCall().getAutoEnableMicrophone());
            inCallIntent.putExtra("call_id", callId);
            inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(clientBase.getContext());
            if(clientBase.getTaskStackIntents().size() > 0) {
                for(Intent intent : clientBase.getTaskStackIntents()) {
                    intent.putExtra("call_id", callId);
                    taskStackBuilder.addNextIntent(intent);
                }
                taskStackBuilder.addNextIntent(inCallIntent);
                taskStackBuilder.startActivities();
            } else {
                clientBase.getContext().startActivity(inCallIntent);
            }
            // callInfo is a Hashtable, so a null callId throws here before the promise resolves.
            clientBase.getCallInfo().put(HLClient.CALL_ID_KEY, callId);
            clientBase.getCallPromise().resolve(clientBase.getCallInfo());
        }
    }

    public void setDelegate(HLClientDelegate hlClientDelegate) {
        // Replaces any earlier delegate; passing null makes every callback skip.
        this.delegateRef = new WeakReference<>(hlClientDelegate);
    }

    @Override
    public void onInviteThirdParticipant() {
        if(delegateRef != null && delegateRef.get() != null) {
            delegateRef.get().onInviteThirdParticipant();
        }
    }

    @Override
    public void onScreenCaptured(Bitmap bitmap) {
        if(delegateRef != null && delegateRef.get() != null) {
            delegateRef.get().onScreenCaptured(clientBase.getCurrentCall(), bitmap);
        }
    }
}
