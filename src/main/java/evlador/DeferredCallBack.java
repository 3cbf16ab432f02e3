/*
 * Adapts jdeferred2 done and fail callbacks to a managed handler. Both onDone and onFail hand the
 * promise result or failure value, as a plain Object, to a native method bound through the Mono
 * runtime. Registration in the static initializer happens before construction, where the managed
 * peer is activated.
 */
package evlador;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;

public class DeferredCallBack implements IGCUserPeer, DoneCallback, FailCallback {
    public static final String __md_methods = "n_onDone:(Ljava/lang/Object;)V:GetOnDone_Ljava_lang_Object_Handler:TorvaTor.SDK.Android.JDeferred2.IDoneCallbackInvoker, HLSDK.Android.Binding.Core\nn_onFail:(Ljava/lang/Object;)V:GetOnFail_Ljava_lang_Object_Handler:TorvaTor.SDK.Android.JDeferred2.IFailCallbackInvoker, HLSDK.Android.Binding.Core\n";
    private ArrayList refList;

    private native void n_onDone(Object obj);

    private native void n_onFail(Object obj);

    // Registers the native method bindings with the Mono runtime.
    static {
        mono.android.Runtime.register("TorvaTor.SDK.Android.DeferredCallBack, HLSDK.Android", DeferredCallBack.class, __md_methods);
    }

    public DeferredCallBack() {
        // Skipped for subclasses, since the check compares the exact runtime class.
        if (getClass() == DeferredCallBack.class) {
            TypeManager.Activate("TorvaTor.SDK.Android.DeferredCallBack, HLSDK.Android", "", this, new Object[0]);
        }
    }

    @Override
    public void onDone(Object obj) {
        n_onDone(obj);
    }

    @Override
    public void onFail(Object obj) {
        n_onFail(obj);
    }

    @Override
    public void monodroidAddReference(Object obj) {
        // The list is created on first use, and the clear below leaves it in place, so a peer with
        // no added references holds no list at all.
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
