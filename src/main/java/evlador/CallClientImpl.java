/*
 * Forwards the three HLClientDelegate callbacks from the Java SDK to private native methods that
 * the Mono runtime binds to a managed implementation. The static initializer registers the method
 * table before any instance exists. The constructor then activates the managed peer, and each
 * callback override passes its arguments through unchanged. The refList field holds objects the
 * runtime attaches, so they stay reachable from Java for as long as this peer is.
 */
package evlador;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClientDelegate;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class CallClientImpl implements IGCUserPeer, HLClientDelegate {
    /**
     * Newline-separated table with one entry per native method: its name, JNI signature, handler
     * getter, and the invoker type and assembly that supply it. A renamed or re-signed native
     * method must be changed here too.
     */
    public static final String __md_methods = "n_onCallEnded:(Lcom/renvevex/lime/hlsdk/client/HLCall;Ljava/lang/String;)V:GetOnCallEnded_Lcom_renvevex_lime_hlsdk_client_HLCall_Ljava_lang_String_Handler:TorvaTor.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\nn_onInviteThirdParticipant:()V:GetOnInviteThirdParticipantHandler:TorvaTor.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\nn_onScreenCaptured:(Lcom/renvevex/lime/hlsdk/client/HLCall;Landroid/graphics/Bitmap;)V:GetOnScreenCaptured_Lcom_renvevex_lime_hlsdk_client_HLCall_Landroid_graphics_Bitmap_Handler:TorvaTor.SDK.Android.Binding.IHLClientDelegateInvoker, HLSDK.Android.Binding.Core\n";
    private ArrayList refList;

    private native void n_onCallEnded(HLCall hLCall, String str);

    private native void n_onInviteThirdParticipant();

    private native void n_onScreenCaptured(HLCall hLCall, Bitmap bitmap);

    // Registers the native method bindings with the Mono runtime.
    static {
        mono.android.Runtime.register("TorvaTor.SDK.Android.CallClientImpl, HLSDK.Android", CallClientImpl.class, __md_methods);
    }

    public CallClientImpl() {
        // Only an exact CallClientImpl activates here; a subclass instance skips this call because
        // the check compares the exact runtime class.
        if (getClass() == CallClientImpl.class) {
            TypeManager.Activate("TorvaTor.SDK.Android.CallClientImpl, HLSDK.Android", "", this, new Object[0]);
        }
    }

    @Override
    public void onCallEnded(HLCall hLCall, String str) {
        n_onCallEnded(hLCall, str);
    }

    @Override
    public void onInviteThirdParticipant() {
        n_onInviteThirdParticipant();
    }

    @Override
    public void onScreenCaptured(HLCall hLCall, Bitmap bitmap) {
        n_onScreenCaptured(hLCall, bitmap);
    }

    @Override
    public void monodroidAddReference(Object obj) {
        if (this.refList == null) {
            this.refList = new ArrayList();
        }
        this.refList.add(obj);
    }

    @Override
    public void monodroidClearReferences() {
        ArrayList arrayList = this.refList;
        if (arrayList != null) {
            arrayList.clear();
        }
    }
}
